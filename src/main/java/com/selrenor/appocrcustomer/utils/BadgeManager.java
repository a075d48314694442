package com.selrenor.appocrcustomer.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Shows a count on the app's launcher icon through the common launcher badge broadcast.
 */
public class BadgeManager {

    public static void setBadge(Context context, int count) {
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
