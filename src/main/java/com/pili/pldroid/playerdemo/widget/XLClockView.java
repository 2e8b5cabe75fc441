/*
 * Text view showing the current time as HH:mm:ss, refreshed once a second while attached.
 * onAttachedToWindow schedules setTime, which redraws the text and re-posts itself.
 * onDetachedFromWindow removes it.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.text.SimpleDateFormat;
import java.util.Date;

public class XLClockView extends AppCompatTextView {

    Runnable setTime = new Runnable() {
        @Override
        public void run() {
            onTimeChange();
            // Re-posting from inside run keeps the one-second loop going until removeCallbacks
            // stops it.
            postDelayed(this, 1000);
        }
    };

    public long getTime() {
        return new Date().getTime();
    }

    private SimpleDateFormat simpleDateFormat;

    private void onTimeChange() {
        setText(simpleDateFormat.format(getTime()));
    }

    public XLClockView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor adds the dark shadow and fills the text at once; with the
        // three-argument one, the text stays empty until the first tick, a second after attach.
        setShadowLayer(1, 1, 1, Color.parseColor("#e6000000"));
        simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        onTimeChange();

    }

    public XLClockView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(setTime, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(setTime);
    }
}
