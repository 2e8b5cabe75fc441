/*
 * Callback that receives the new scroll offsets and the previous ones.
 */
package com.pili.pldroid.playerdemo.widget;

public interface OnScrollChangedListener {
    void onScrollChanged(int x, int y, int oldx, int oldy);
}
