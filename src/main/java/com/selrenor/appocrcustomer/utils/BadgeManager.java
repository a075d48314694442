package com.selrenor.appocrcustomer.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Shows a count on the app's launcher icon through the common launcher badge broadcast. The
 * count is also kept in the "badge" preferences under "count".
 */
public class BadgeManager {

    private static final String PREFERENCES = "badge";
    private static final String KEY_COUNT = "count";

    public static void setBadge(Context context, int count) {
        context.getSharedPreferences(context.getPackageName() + "." + PREFERENCES, Context.MODE_PRIVATE)
                .edit().putInt(KEY_COUNT, count).apply();

        // Launchers that support badges read the count for the app's launcher activity.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launcher == null || launcher.getComponent() == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getComponent().getClassName());
        context.sendBroadcast(intent);
    }

    public static void clearBadge(Context context) {
        setBadge(context, 0);
    }
}
