/*
 * Presenter contract that binds to a view of type V and later releases it.
 */
package com.selrenor.appocrcustomer.screens;

public interface BasePresenter<V> {

    void attachView(V view);

    void detachView();
}
