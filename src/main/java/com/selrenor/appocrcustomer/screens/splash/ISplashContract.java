/*
 * Splash contract: the view adds nothing beyond BaseView, and the presenter adds initTask for the
 * startup work.
 */
package com.selrenor.appocrcustomer.screens.splash;

import com.selrenor.appocrcustomer.screens.BasePresenter;
import com.selrenor.appocrcustomer.screens.BaseView;

public interface ISplashContract {
    interface View extends BaseView {
    }

    interface Presenter extends BasePresenter<View> {
        void initTask();
    }
}
