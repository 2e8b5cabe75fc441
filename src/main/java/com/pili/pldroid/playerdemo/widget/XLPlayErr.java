/*
 * Playback-error panel inflated from layout_play_err. Each time it is made visible, it runs a
 * 10-second countdown, showing the seconds left in text_reduce_time, then calls
 * TimeoutCallback.onTimeout. setVisibility cancels the running timer on every call, so showing it
 * again restarts the count and hiding stops it before the callback. Detaching from the window
 * cancels it too.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xl.tvlive.R;

public class XLPlayErr extends RelativeLayout {

    TimeoutCallback timeoutCallback;

    public void setTimeoutCallback(TimeoutCallback timeoutCallback) {
        this.timeoutCallback = timeoutCallback;
    }

    /**
     * onTick replaces the {0} placeholder with the seconds left before the HTML is rendered.
     */
    private String text = "系统将在<font color='#FF9800'>{0}</font>秒后自动切换下一频道";

    public XLPlayErr(Context context) {
        super(context);
        init();
    }

    public XLPlayErr(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private TextView textView;

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_play_err, this);
        textView = findViewById(R.id.text_reduce_time);
    }

    @Override
    public void setVisibility(int visibility) {
        countDownTimer.cancel();
        if (visibility == VISIBLE) {
            countDownTimer.start();
        }
        super.setVisibility(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        countDownTimer.cancel();
    }

    CountDownTimer countDownTimer = new CountDownTimer(10 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Truncates to whole seconds, e.g. 9,990 ms left shows 9.
            int time = (int) (millisUntilFinished / 1000);
            textView.setText(Html.fromHtml(text.replace("{0}", time + "")));
        }

        @Override
        public void onFinish() {
            if (timeoutCallback != null) {
                timeoutCallback.onTimeout();
            }
        }
    };

    public interface TimeoutCallback {
        void onTimeout();
    }

}
