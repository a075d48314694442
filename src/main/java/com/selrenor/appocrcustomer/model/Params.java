/*
 * String key constants grouped under a nested EXTRAS class, so every component that uses them
 * refers to the same key text.
 */
package com.selrenor.appocrcustomer.model;

public class Params {

    public class EXTRAS {
        public static final String SHOULD_REVIEW = "should_review";
        public static final String REVIEW_STATE = "review_state";
        public static final String DATA = "yoleogas.data";
    }
}
