/*
 * Hosts RemoteHelpFragment under the shared header, with a back action and a "new" action that
 * opens the fragment's question dialog. In onResume the Firebase message listeners are enabled; in
 * onPause they are disabled and a refresh is flagged, unless openingActivity is set. On the next
 * resume the flag triggers a reload of states and of the fragment's remote questions.
 */
package com.selrenor.appocrcustomer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrenor.appocrcustomer.asynctasks.RefreshStatesInBackground;
import com.selrenor.appocrcustomer.fcm.MyFirebaseMessagingService;

public class RemoteHelpActivity extends FragmentActivity {

    private boolean needToRefresh = false;
    /**
     * When true, onPause keeps the listeners enabled and flags no refresh; onResume clears it.
     */
    private boolean openingActivity = false;
    private RemoteHelpFragment remoteHelpFragment;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Plays the enter animation; onBackPressed plays the reverse one.
            overridePendingTransition(R.anim.left_in, R.anim.left_out);

            setContentView(R.layout.main);

            addContentFragment();

            setTitle();
        }
        catch (Exception e) {
            e.printStackTrace();
            // A failure anywhere in the setup closes the activity instead of leaving a partly
            // built screen.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MyFirebaseMessagingService.enableListeners();
        refreshIfNeeded();

        App.googleAnalyticsScreen("Remote Help");

        openingActivity = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (!openingActivity) {
            MyFirebaseMessagingService.disableListeners();
            markToRefresh();
        }

    }

    private void markToRefresh() {
        needToRefresh = true;
    }

    /**
     * The first resume after creation does not refresh because nothing has flagged it yet. The
     * flag is cleared even when the refresh throws, so a failed refresh is not retried until the
     * next pause.
     */
    private void refreshIfNeeded() {
        if (needToRefresh) {
            try {
                RefreshStatesInBackground.refreshStates();
                remoteHelpFragment.refreshRemoteQuestions();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        needToRefresh = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    private void addContentFragment() {
        remoteHelpFragment = new RemoteHelpFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, remoteHelpFragment).commit();
    }

    private void setTitle() {
        TextView title = findViewById(R.id.HeaderTitle);
        title.setText(getString(R.string.remote_help_title));

        TextView back = findViewById(R.id.HeaderBack);
        // The back label is blanked, but its layout is still made visible below so that it can be
        // tapped.
        back.setText("");

        TextView next = findViewById(R.id.HeaderNext);
        next.setText(getString(R.string.remote_help_new));

        LinearLayout btBack = findViewById(R.id.HeaderBackLayout);
        btBack.setVisibility(View.VISIBLE);

        LinearLayout btNext = findViewById(R.id.HeaderNextLayout);
        btNext.setVisibility(View.VISIBLE);
    }

    public void goBack(View view) {
        onBackPressed();
    }

    public void goNext(View view) {
        // Delegates the header's "new" action to the fragment created in addContentFragment.
        remoteHelpFragment.newQuestionDialog();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

}
