package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Shows the current upload or download rate as text, refreshed once every count seconds while
 * attached to a window.
 */
public class NetSeepView extends AppCompatTextView {

    private SpeedType type = SpeedType.DOWN;
    /**
     * Baselines are taken at construction, so the first reading covers all traffic since the view
     * was created, not just the last second.
     */
    private long total_tdata = TrafficStats.getTotalTxBytes();
    private long total_rdata = TrafficStats.getTotalRxBytes();
    private int count = 1;// define unit of time
    private String seep = "0B/s";
    /**
     * Values above 1024 are shown in whole K: 3500 gives "3K/s", while exactly 1024 still shows
     * "1024B/s".
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 > 1024) {
                seep = msg.arg1 / 1024 + "K/s";
            } else {
                seep = msg.arg1 + "B/s";
            }
            setText(seep);
        }
    };
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // The next tick is queued before the speed is read, so the period stays count seconds
            // however long the reading takes.
            mHandler.postDelayed(mRunnable, count * 1000);
            Message msg = mHandler.obtainMessage();
            msg.arg1 = getNetSpeed();
            mHandler.sendMessage(msg);
        }
    };

    public NetSeepView(Context context) {
        super(context);
        setText(seep);
    }

    public NetSeepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(seep);
        setShadowLayer(1f, 1f, 1f, Color.parseColor("#e6000000"));
    }

    /**
     * 得到上传速度或者下载速度
     *
     * @return 网络速度 byte/s
     */
    private int getNetSpeed() {
        // Each call moves the baseline forward, so every reading is the delta since the previous
        // call, divided by count to give bytes per second.
        // The counter is read once, so bytes arriving during the call fall into the next reading.
        long traffics_data;
        if (type == SpeedType.UP) {
            long total = TrafficStats.getTotalTxBytes();
            traffics_data = total - total_tdata;
            total_tdata = total;
        } else {
            long total = TrafficStats.getTotalRxBytes();
            traffics_data = total - total_rdata;
            total_rdata = total;
        }
        return (int) (traffics_data / count);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }

    public void start() {
        // A chain already ticking is replaced, not joined by a second one.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 0);
    }

    public void start(SpeedType type) {
        setType(type);
        start();
    }

    public void stop() {
        mHandler.removeCallbacks(mRunnable);
    }

    public void setType(SpeedType type) {
        this.type = type;
    }

    public enum SpeedType {
        UP, DOWN
    }
}
