package com.weather.today.forecast.channel.base;

/**
 * Holds the view attached to a presenter.
 */
public abstract class BasePresenter<V extends MvpView> {

    private V view;

    public void attachView(V mvpView) {
        view = mvpView;
    }

    public void detachView() {
    	view = null;
    }

    public V getView() {
        return view;
    }
}
