/*
 * Runs a background per-digit confidence lookup for the splash screen and stores the result.
 * initTask launches the task with a shared callback. When the task reports a non-null response,
 * the review flag is saved through the review manager and the confidence array goes into the
 * RepositoryParams singleton. A null response leaves both stores untouched.
 */
package com.selrenor.appocrcustomer.screens.splash;

import android.content.Context;

import com.selrenor.appocrcustomer.asynctasks.GetConfidencePerDigitInBackground;
import com.selrenor.appocrcustomer.data.RepositoryParams;
import com.selrenor.appocrcustomer.executor.ManagerReview;

public class SplashPresenter implements ISplashContract.Presenter {
    private RepositoryParams repositoryParams;

    private final ManagerReview managerReview;

    private ISplashContract.View view;

    public SplashPresenter(Context context, ManagerReview managerReview) {
        this.managerReview = managerReview;
        repositoryParams = RepositoryParams.getInstance(context);
    }

    @Override
    public void attachView(ISplashContract.View view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void initTask() {
        new GetConfidencePerDigitInBackground(callback).execute();
    }

    private GetConfidencePerDigitInBackground.OnGetConfidencePerDigitListener callback = new GetConfidencePerDigitInBackground.OnGetConfidencePerDigitListener() {

        public void onGetConfidencePerDigitFinished(ResponseSplash responseSplash) {
            if (responseSplash != null) {
                managerReview.save(responseSplash.isShouldReview());
                repositoryParams.setConfidenceArray(responseSplash.getConfidencePerDigit());
            }
        }
    };
}
