/*
 * Shows the splash screen with the app version, then opens the next screen one second after the
 * camera permission is known to be granted. onCreate attaches a SplashPresenter and starts its
 * background task whatever the permission outcome. If permission is refused, a toast is shown and
 * the splash stays open with no timer running.
 */
package com.selrenor.appocrcustomer.screens.splash;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;
import android.widget.Toast;

import com.selrenor.appocrcustomer.HermesActivity;
import com.selrenor.appocrcustomer.MainActivity;
import com.selrenor.appocrcustomer.R;
import com.selrenor.appocrcustomer.UserGuideActivity;
import com.selrenor.appocrcustomer.executor.ReviewManager;
import com.selrenor.appocrcustomer.model.DataModel;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity implements ISplashContract.View {

    private ISplashContract.Presenter presenter;
    /**
     * Delay in milliseconds passed to Timer.schedule before leaving the splash.
     */
    private static final int DELAY_SPLASH = 1000;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the camera request.
     */
    private static final int MY_PERMISSIONS_REQUEST = 10000;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ReviewManager reviewManager = new ReviewManager(getApplicationContext());

        this.presenter = new SplashPresenter(getApplicationContext(), reviewManager);
        this.presenter.attachView(this);

        setContentView(R.layout.splash);

        setupLabelVersion();

        // Starts the delay only when permission is already held; otherwise the permission callback
        // starts it later.
        if (weHavePermission())
            startTimer();

        presenter.initTask();

    }



    /**
     * Writes "v" plus the package versionName into the name label; any failure is printed and
     * leaves the label unchanged.
     */
    private void setupLabelVersion() {
        try {
            TextView app_name = findViewById(R.id.SplashAppNameTextView);
            String version = "v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            app_name.setText(version);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns true when CAMERA is granted; otherwise starts the asynchronous request and returns
     * false, with the answer arriving in onRequestPermissionsResult.
     */
    private boolean weHavePermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST);
            return false;
        } else {
            return true;
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                startTimer();

            } else {
                Toast.makeText(SplashActivity.this, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
            }
            return;
        }

    }

    /**
     * The task runs on the Timer's own thread after DELAY_SPLASH milliseconds, so proceedNextStep
     * is called off the main thread.
     */
    private void startTimer() {
        TimerTask splashTask = new TimerTask() {
            @Override
            public void run() {
                proceedNextStep();
            }
        };

        Timer t = new Timer();
        t.schedule(splashTask, DELAY_SPLASH);
    }

    private void proceedNextStep() {

        Intent nextScreen;

        // The user guide takes priority over Hermes mode; MainActivity is the fallback when
        // neither DataModel flag is set.
        if (DataModel.getInstance().getShowUserGuideDialog())
            nextScreen = new Intent(SplashActivity.this, UserGuideActivity.class);
        else if (DataModel.getInstance().getHermesModeActive())
            nextScreen = new Intent(SplashActivity.this, HermesActivity.class);
        else
            nextScreen = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(nextScreen);
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish();

    }

    @Override
    public Context getContext() {
        return this;
    }
}
