/*
 * Empty marker type bounding BasePresenter's view parameter; it declares no methods.
 */
package com.ev.vision.view;

public interface BaseView {
}
