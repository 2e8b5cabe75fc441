package com.pili.pldroid.playerdemo.media.ext.listener;

import android.view.MotionEvent;

/**
 * Taps and long presses on the video area.
 */
public interface OnControlPanelVisibilityChangeListener {
    void onTab(MotionEvent e);

    void onLongPress(MotionEvent e);
}
