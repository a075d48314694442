/*
 * Carries per-digit confidence values and a review flag from the background task to the splash
 * presenter.
 */
package com.selrenor.appocrcustomer.screens.splash;

public class ResponseSplash {
    private float[] confidencePerDigit;
    private boolean shouldReview;

    /**
     * Stores the array reference as given, so later changes by the caller show through the getter.
     */
    public ResponseSplash(float[] confidencePerDigit, boolean shouldReview) {
        this.confidencePerDigit = confidencePerDigit;
        this.shouldReview = shouldReview;
    }

    public float[] getConfidencePerDigit() {
        return confidencePerDigit;
    }

    public boolean isShouldReview() {
        return shouldReview;
    }
}
