/*
 * Stores the review flag as the boolean "should_review" in the private "yoleogas.data" preferences
 * file, which ReviewStateManager shares under its own key.
 */
package com.selrenor.appocrcustomer.executor;

import android.content.Context;
import android.content.SharedPreferences;

public class ReviewManager implements ManagerReview {

    private final SharedPreferences prefs;

    public ReviewManager(Context context) {
        prefs = context.getSharedPreferences("yoleogas.data", Context.MODE_PRIVATE);
    }

    @Override
    public void save(boolean shouldReview) {
        prefs.edit().putBoolean("should_review", shouldReview).apply();
    }

    @Override
    public boolean get() {
        // Before any save has happened, this reports true.
        return prefs.getBoolean("should_review", true);
    }
}
