/*
 * Stores the review state as the int "review_state" in the private "yoleogas.data" preferences
 * file, which ReviewManager shares under its own boolean key.
 */
package com.selrenor.appocrcustomer.executor;

import android.content.Context;
import android.content.SharedPreferences;

public class ReviewStateManager implements ManagerReviewState {

    private final SharedPreferences prefs;

    public ReviewStateManager(Context context) {
        prefs = context.getSharedPreferences("yoleogas.data", Context.MODE_PRIVATE);
    }

    @Override
    public void save(int reviewState) {
        // apply() commits to memory at once and writes to disk asynchronously, so get() sees the
        // new value immediately.
        prefs.edit().putInt("review_state", reviewState).apply();
    }

    @Override
    public int get() {
        // Before any save has happened, this returns 1.
        return prefs.getInt("review_state", 1);
    }
}
