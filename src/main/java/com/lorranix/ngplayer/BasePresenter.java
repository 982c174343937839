/*
 * Holds the view weakly, so getView yields null before attachView, after detachView, or once the
 * view is collected.
 */
package com.lorranix.ngplayer;

import java.lang.ref.WeakReference;

public abstract class BasePresenter<V> {
    private WeakReference<V> view;

    protected V getView() {
        return view == null ? null : view.get();
    }

    public void attachView(V view) {
        this.view = new WeakReference<>(view);
    }


    public void detachView() {
        view = null;
    }

}
