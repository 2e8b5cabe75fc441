/*
 * A single-line marquee text view that shows a notice fetched from the server and switches its own
 * visibility on timers. It always reports itself focused and ignores focus loss, so the marquee
 * keeps scrolling without real focus. init shows the cached notice at once and calls getNotice. A
 * good reply shows the new text, starts the show/hide cycle after a minute and schedules a refetch
 * two hours later; any other reply or a failure retries after 30 seconds. getNotice calls release
 * first, so timers from an earlier round never run alongside the new ones.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.selmenia.library.http.android.MMHttpCallbackAdapter;
import com.selmenia.library.http.android.MMHttpClient;
import com.selmenia.library.toolkit.TextUtil;
import com.pili.pldroid.playerdemo.AppContext;
import com.pili.pldroid.playerdemo.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeTextView extends AppCompatTextView {
    public NoticeTextView(Context context) {
        this(context, null);
    }

    public NoticeTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setFocusable(true);
        // A repeat limit of -1 keeps the marquee scrolling forever.
        setMarqueeRepeatLimit(-1);
        setFocusableInTouchMode(true);
    }

    /**
     * A marquee only scrolls while the view has focus, so reporting focus at all times keeps it
     * moving.
     */
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Only a gain of focus reaches the base class, so losing focus never stops the marquee.
        if (gainFocus) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing window focus is dropped for the same reason.
        if (hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

    /**
     * 重新获取公告
     */
    private Runnable getShowNoticeRunnable = new Runnable() {
        @Override
        public void run() {
            getNotice();
        }
    };

    /**
     * 定时切换公告文本框的显示与隐藏
     */
    private Runnable showNoticeRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            // The delay follows the state just set: a visible notice stays up 60 s and a hidden
            // one stays gone 5 min. On success the view is made visible, this runs 60 s later and
            // hides it, then shows it again 5 min after that, and so on.
            postDelayed(this, getVisibility() == View.VISIBLE ? 60 * 1000 : 5 * 60 * 1000);
        }
    };

    String defaultContent = "欢迎使用银河直播";

    public void getNotice() {
        release();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("lan", AppUtils.isCN(getContext()) ? "cn" : "en");
            // If building the body throws, the request still goes out with whatever fields were
            // already put.
            jsonObject.put("dcode", AppUtils.getSerialNo(getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MMHttpClient.post(getContext(), AppContext.API_URL + "/api/device/notice/syn", jsonObject, new MMHttpCallbackAdapter() {
            @Override
            public void onSuccess(String content, JSONObject result) {
                // A reply only counts if success is 1 and a data object is present; anything else
                // falls through to the 30 s retry.
                if (result != null && result.optInt("success") == 1 && result.optJSONObject("data") != null) {
                    String notice = result.optJSONObject("data").optString("content");
                    // An empty notice is shown as the default text and never saved, so the cached
                    // notice from an earlier success stays in the config.
                    if (!TextUtil.checkIsEmpty(notice)) {
                        AppContext.config.save("notice", notice);
                    } else {
                        notice = defaultContent;
                    }
                    setText(notice);
                    setVisibility(VISIBLE);
                    postDelayed(showNoticeRunnable, 60 * 1000);
                    postDelayed(getShowNoticeRunnable, 2 * 60 * 60 * 1000);
                } else {
                    postDelayed(getShowNoticeRunnable, 30 * 1000);
                }
            }

            @Override
            public void onFailure(String content, int statusCode, Exception e) {
                postDelayed(getShowNoticeRunnable, 30 * 1000);
            }
        });

    }

    public void init() {
        // The notice saved by the last successful fetch shows at once, before the request returns.
        String oldNotice = AppContext.config.getString("notice", defaultContent);
        setText(oldNotice);
        setVisibility(VISIBLE);
        getNotice();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    private void release() {
        removeCallbacks(getShowNoticeRunnable);
        removeCallbacks(showNoticeRunnable);
    }
}
