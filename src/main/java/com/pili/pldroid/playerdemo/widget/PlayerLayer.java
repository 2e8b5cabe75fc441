/*
 * Auto-hiding player control overlay. Showing it through setVisibility(VISIBLE) stamps
 * lastShowTime, moves focus to sb_play (or clicks menu_id_lines when sb_play is disabled) and
 * starts hideRunnable. hideRunnable polls and hides the layer once 5 seconds pass with no newer
 * stamp. Touches seen by onInterceptTouchEvent and keys passing through dispatchKeyEvent refresh
 * the stamp, so user activity keeps it open. Hiding cancels the poll and clears menu_play_set.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.xl.tvlive.R;

public class PlayerLayer  extends RelativeLayout {
    /**
     * Epoch milliseconds of the last show or user input; hideRunnable measures idle time against
     * it.
     */
    private long lastShowTime;


    public PlayerLayer(Context context) {
        super(context);
        init();
    }

    public PlayerLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (getVisibility() == VISIBLE) {
                    setVisibility(GONE);
                }
                // Returns true even when already hidden, so every touch reaching the layer itself
                // is consumed.
                return true;
            }
        });
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        lastShowTime = System.currentTimeMillis();
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setVisibility(int visibility) {

        // Only a visible overlay can hold focus.
        setFocusable(visibility == VISIBLE);
        MenuPlaySet menu_play_set = findViewById(R.id.menu_play_set);
        if (visibility == VISIBLE) {
            lastShowTime = System.currentTimeMillis();
            // post runs the check on the next loop pass; since elapsed time is then near zero, it
            // reschedules itself at 3-second steps.
            post(hideRunnable);
            if (findViewById(R.id.sb_play).isEnabled()) {
                findViewById(R.id.sb_play).requestFocus();
            } else {
                findViewById(R.id.menu_id_lines).performClick();
            }
        } else {
            removeCallbacks(hideRunnable);
            menu_play_set.clear();
        }
        super.setVisibility(visibility);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (getVisibility() == VISIBLE) {
                setVisibility(GONE);
            } else {
                findViewById(R.id.tv_program_orders).performClick();
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            findViewById(R.id.tv_program_orders).performClick();
        }
        // The key still goes to super whichever branch ran above.
        return super.onKeyDown(keyCode, event);
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (getVisibility() == VISIBLE) {
                // Example: shown at t=0, checks run near 0 s, 3 s and 6 s, and the 6 s check hides
                // it; a key at 4 s makes the 6 s check see 2 s and the 9 s check hide it, so
                // hiding lands 5 to 8 seconds after the last activity.
                if (System.currentTimeMillis() - lastShowTime >= 5000) {
                    setVisibility(GONE);
                } else {
                    postDelayed(this, 3000);
                }
            }
        }
    };


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        lastShowTime = System.currentTimeMillis();
        return super.dispatchKeyEvent(event);
    }


    @Override
    public View focusSearch(View focused, int direction) {
        // Uses this layout as the search root, so directional focus moves only among its own
        // descendants.
        return FocusFinder.getInstance().findNextFocus(this, focused,
                direction);
    }
}
