/*
 * Minimal view contract that exposes the Android Context a presenter can use.
 */
package com.selrenor.appocrcustomer.screens;

import android.content.Context;

public interface BaseView {
    Context getContext();
}
