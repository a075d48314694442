/*
 * Hosts ReadCounterDataFragment under a header with back and cancel buttons, and reports the
 * outcome to its caller with one of three result codes. Setup in onCreate is wrapped so that any
 * exception while inflating the layout, adding the fragment or filling the header prints the trace
 * and closes the screen. Notification listeners are on only while the screen is resumed. Pausing
 * marks the data as stale, and the next resume starts a background state refresh and clears the
 * mark. Back gives RESULT_FIRST_USER, the header's next button gives RESULT_CANCELED, and
 * finishSuccess gives RESULT_OK.
 */
package com.selrenor.appocrcustomer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenor.appocrcustomer.asynctasks.RefreshStatesInBackground;
import com.selrenor.appocrcustomer.fcm.MyFirebaseMessagingService;

public class ReadCounterDataActivity extends FragmentActivity {

    private ReadCounterDataFragment readCounterDataFragment;

    /**
     * False at creation, so the first onResume skips the refresh; only a resume after a pause
     * triggers one.
     */
    private boolean needToRefresh = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Called before the content is set so the fade animations apply as this screen enters.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            setContentView(R.layout.main);
            addContentFragment();
            setTitle();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listen for notifications
        MyFirebaseMessagingService.enableListeners();
        refreshIfNeeded();
        App.googleAnalyticsScreen("Send Reading");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyFirebaseMessagingService.disableListeners();
        markToRefresh();
    }

    @Override
    public void onBackPressed() {
        // The fail result is set before super.onBackPressed also finishes the activity, so the
        // caller receives RESULT_FIRST_USER; the transition call afterwards fades the screen out.
        finishFail();
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // Refreshing functions
    /**
     * Set marker to refresh module data when screen is visible
     */
    private void markToRefresh() {
        needToRefresh = true;
    }

    /**
     * Refresh module data if the screen was marked to refresh
     */
    private void refreshIfNeeded() {
        if (needToRefresh) {
            try {
                // A failed refresh is only printed; the flag is still cleared below, so nothing
                // retries until the next pause marks it again.
                RefreshStatesInBackground.refreshStates();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        needToRefresh = false;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Design functions
    private void addContentFragment() {
        readCounterDataFragment = new ReadCounterDataFragment();
        // replace swaps out whatever fragment content_frame holds; commit schedules the
        // transaction rather than running it immediately.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, readCounterDataFragment)
                .commit();
    }

    /**
     * Reuses the shared header: the next slot is relabelled as cancel, and both the back and next
     * layouts are made visible.
     */
    private void setTitle() {
        ((TextView) findViewById(R.id.HeaderTitle)).setText(getString(R.string.read_counter_data_title));
        ((TextView) findViewById(R.id.HeaderBack)).setText(getString(R.string.read_counter_data_back));
        ((TextView) findViewById(R.id.HeaderNext)).setText(getString(R.string.cancel));
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.HeaderBackLayout);
        LinearLayout cancelLayout = (LinearLayout) findViewById(R.id.HeaderNextLayout);
        cancelLayout.setVisibility(View.VISIBLE);
        backLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Has the View-parameter signature of a layout click handler, and goes through onBackPressed
     * so the header back button gives the same fail result as the system back key.
     */
    public void goBack(View view) {
        onBackPressed();
    }

    /**
     * The header's next slot acts as cancel here, giving RESULT_CANCELED rather than advancing.
     */
    public void goNext(View view) {
        finishCancel();
    }
    //////////////////////////////////////////////////////////////////////////////////////////////
    // End of Design functions

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Finish functions
    public void finishSuccess() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void finishFail() {
        // RESULT_FIRST_USER serves as the failure code, keeping it distinct from RESULT_CANCELED
        // for the caller.
        setResult(Activity.RESULT_FIRST_USER);
        finish();
    }

    public void finishCancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    //////////////////////////////////////////////////////////////////////////////////////////////
    // End of Finish functions
}
