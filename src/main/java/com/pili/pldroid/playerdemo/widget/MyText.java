/*
 * AppCompatTextView whose isFocused always answers true, whether or not the view actually holds
 * focus.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class MyText extends AppCompatTextView {
    public MyText(Context context) {
        super(context);
    }

    public MyText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * Real focus handling is unchanged; only callers of isFocused see true.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
