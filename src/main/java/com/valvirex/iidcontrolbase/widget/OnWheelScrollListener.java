package com.valvirex.iidcontrolbase.widget;

/**
 * Told when the user starts and stops scrolling a WheelView.
 */
public interface OnWheelScrollListener {

    /**
     * Called when the user starts dragging the wheel.
     *
     * @param wheel the wheel being scrolled
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * Called when the wheel has come to rest on an item after being scrolled; getCurrentItem gives
     * that item.
     *
     * @param wheel the wheel that was scrolled
     */
    void onScrollingFinished(WheelView wheel);
}
