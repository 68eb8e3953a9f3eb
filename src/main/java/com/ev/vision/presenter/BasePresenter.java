/*
 * Base for presenters: holds the attached view and a Handler that posts work to the main thread.
 */
package com.ev.vision.presenter;

import android.os.Handler;
import android.os.Looper;

import com.ev.vision.view.BaseView;

public abstract class BasePresenter<T extends BaseView> {

    public T view;

    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public BasePresenter(T t) {
        this.view = t;
    }

}
