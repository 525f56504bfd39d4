/*
 * Callback told when a WheelView's scrolling starts and when it finishes.
 */
package com.ralrero.practice.ui;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
