/*
 * Drives an IjkVideoView and the controls around it as a remote-friendly channel player. It looks
 * up its views in the activity or in a given layout and wires the player callbacks. It then plays
 * the channels (ProgramChild) of a Program, each by channel index and by a source index into that
 * channel's URL list. play and every channel, source and number switcher end in autoPlay. Player
 * info events reach statusChange, which toggles the loading indicator and play icons. Errors reach
 * handleError, which first cycles decoders (isRetryAll) and then sources (autoChangeSource). The
 * shared fields curProgram, curChildIndex and curProgramChild are set by play and changed by the
 * switchers. Key presses are debounced by ClickThread workers whose callbacks hop back to the UI
 * thread. Vertical drags on the video box change music volume on the right half of the screen and
 * window brightness on the left.
 */
package com.pili.pldroid.playerdemo.media.ext;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selmenia.library.toolkit.DateUtil;
import com.selmenia.library.toolkit.NetUtil;
import com.selmenia.library.toolkit.UIKit;
import com.pili.pldroid.playerdemo.AppContext;
import com.pili.pldroid.playerdemo.IjkVideoViewActivity;
import com.pili.pldroid.playerdemo.bean.PlayURL;
import com.pili.pldroid.playerdemo.bean.Program;
import com.pili.pldroid.playerdemo.bean.ProgramChild;
import com.pili.pldroid.playerdemo.media.IRenderView;
import com.pili.pldroid.playerdemo.media.IjkVideoView;
import com.pili.pldroid.playerdemo.media.ext.listener.OnControlPanelVisibilityChangeListener;
import com.pili.pldroid.playerdemo.media.ext.listener.OnShowThumbnailListener;
import com.pili.pldroid.playerdemo.utils.ClickThread;
import com.pili.pldroid.playerdemo.widget.MenuPlaySet;
import com.pili.pldroid.playerdemo.widget.PlayInfo;
import com.pili.pldroid.playerdemo.widget.PlayerLayer;
import com.pili.pldroid.playerdemo.widget.XLPlayErr;
import com.xl.tvlive.R;

import java.util.HashMap;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlayerView {
    private static final String TAG = PlayerView.class.getSimpleName();
    /**
     * Used only for STREAM_MUSIC volume reads and writes in onVolumeSlide.
     */
    private final AudioManager audioManager;
    /**
     * Upper bound of STREAM_MUSIC volume, read once; onVolumeSlide scales drag percentages by it.
     */
    private final int mMaxVolume;
    /**
     * Read once in the constructor; a drag starting right of half this width controls volume,
     * otherwise brightness.
     */
    private final int screenWidthPixels;
    /**
     * Touch target for the gesture detector set up in the constructor.
     */
    private final View rl_box;
    /**
     * Debounce worker for source switching. While its isCiickRun flag is set, a new press only
     * refreshes lastClickTime instead of starting another thread.
     */
    ClickThread clickThreadLeftRight;
    /**
     * Debounce worker for channel up/down, reused the same way as clickThreadLeftRight.
     */
    ClickThread clickThreadUpDown;
    /**
     * Debounce worker for typed channel numbers; resetChangeNumber clears its isCiickRun so the
     * next digit starts a fresh thread.
     */
    ClickThread changeNumberThread;
    /**
     * Remembers which channel (pid) an automatic source cycle started on and at which source index
     * (sourceIndexErr), so autoChangeSource can stop after wrapping back to it.
     */
    Retry retry;
    /**
     * True while the seek bar is being moved by the user; updateProgress skips its periodic
     * setProgress then, so the drag is not overwritten.
     */
    boolean isFromUser;
    private Activity mActivity;
    private Context mContext;
    private IjkVideoView videoView;
    private TextView tv_start_time;
    private TextView tv_end_time;
    private PlayerLayer rl_toolbar;
    private SeekBar sb_play;
    private ImageView ib_play;
    private ImageView iv_play;
    private TextView tv_program_name;
    private TextView tv_program_number;
    private MenuPlaySet menu_play_set;
    private XLPlayErr xlPlayErr;
    private PlayInfo playInfo;
    /**
     * Current program whose channel list the switchers index into; set only by play.
     */
    private Program curProgram;
    private ProgramChild curProgramChild;
    private long duration;
    /**
     * Zero-based index of curProgramChild in curProgram's channel list; saved by autoPlay as part
     * of "cur_play".
     */
    private int curChildIndex;
    /**
     * Last URL handed to the player with a non-empty source; autoPlay keeps it when the newly
     * picked URL is null or empty.
     */
    private PlayURL currentUrl;
    private ConnectCallback connectCallback;
    private LinearLayout ll_networkErr;

    /**
     * Passing null makes every view lookup go through the activity's decor view.
     */
    public PlayerView(Activity activity) {
        this(activity, null);
        videoView.getmRenderView();
    }

    /**
     * Returns null when the layout has no video view, otherwise the video view's current render
     * view.
     */
    public IRenderView getReaderView() {
        if (videoView == null) {
            return null;
        }
        return videoView.getmRenderView();
    }

    /**
     * Only records the value; setSpeed is what also applies it to the player.
     */
    public void setPlaySeed(float playSeed) {
        this.playSeed = playSeed;
    }

    public float getPlaySeed() {
        return playSeed;
    }

    /**
     * 更新播放状态图标
     */
    private void setPlayStatu(boolean isPlay) {
        // The icon update runs 150 ms later on ib_play's message queue, so callers that read
        // isPlaying right after start or pause see the settled state drawn. ib_play is only hidden
        // here when playing; showing it is left to the callers.
        ib_play.postDelayed(new Runnable() {
            @Override
            public void run() {
                iv_play.setImageResource(isPlay ? R.drawable.icon_puase_bg : R.drawable.icon_play_bg);
                ib_play.setImageResource(isPlay ? R.drawable.icons_pause : R.drawable.icons_play);
                if (isPlay) {
                    ib_play.setVisibility(View.GONE);
                }
            }
        }, 150);
    }

    /**
     * Self-rescheduling loop, posted by showControner, that moves the seek bar to the playback
     * position every 1000 ms. A position outside 0..duration (for example -1) hides the controls
     * instead.
     */
    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            if (sb_play.isEnabled()) {
                if (!isFromUser && videoView.isPlaying()) {
                    int position = videoView.getCurrentPosition();
                    if (position >= 0 && position <= videoView.getDuration()) {
                        sb_play.setProgress(position);
                    } else {
                        showControner(false);
                    }
                }
                // Rescheduled only while sb_play is enabled, so showControner(false) disabling it
                // ends the loop on the following tick.
                sb_play.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Remaining decoder switches before errors move on to another source. With three decode types
     * it starts at 2, so each decoder gets one try. resetDecodeCount refills it.
     */
    private int decodeCount = IjkVideoView.decodeTypes.size() - 1;

    /**
     * Always runs on the UI thread because player callbacks may arrive elsewhere. With internet,
     * an error code of Integer.MIN_VALUE first walks through the other decoders and changes source
     * only once isRetryAll reports them exhausted. Any other code changes source at once. Without
     * internet the network error panel is shown instead.
     */
    private void handleError(final int frameworkErr, final int implErr) {
        AppContext.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (NetUtil.hasInternet(mContext)) {
                    switch (frameworkErr) {
                        case Integer.MIN_VALUE:
                            UIKit.eLog("\u64ad\u653e\u6e90\u51fa\u9519\uff0c\u5c1d\u8bd5\u66f4\u6362\u89e3\u7801\u91cd\u8fde");
                            if (isRetryAll()) {
                                autoChangeSource();
                            }
                            break;
                        default:
                            autoChangeSource();
                            break;
                    }
                } else {
                    showNetErr(false);
                    UIKit.toastShort("\u7f51\u7edc\u672a\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc");
                }
            }
        });
    }

    /**
     * Computes the next source with wrap-around to decide whether to stop. For example, with 3
     * URLs and an error at source 0: retry records 0 and changeSource(false) plays 1. An error at
     * 1 leads to 2, and an error at 2 wraps to 0. That equals sourceIndexErr, so the error panel
     * is shown instead of looping forever.
     */
    private void autoChangeSource() {
        int source = curProgramChild.getScoure();

        source++;

        if (source >= curProgramChild.getUrls().size()) {
            source = 0;
        }
        // A single URL, or wrapping back to the source this channel's cycle began on, means every
        // source has failed once.
        if (curProgramChild.getUrls().size() == 1 || (retry != null
                && retry.pid == curProgramChild.id
                && source == retry.sourceIndexErr)) {
            if (xlPlayErr != null && xlPlayErr.getVisibility() == View.VISIBLE) {
                xlPlayErr.setVisibility(View.GONE);
            }
            xlPlayErr.setVisibility(View.VISIBLE);
        } else {
            // Same channel as the recorded cycle: keep its starting point and only note the
            // current index; a different channel starts a new cycle from its current source.
            if (retry != null && retry.pid == curProgramChild.getId()) {
                retry.sourceIndex = curProgramChild.getScoure();
            } else {
                retry = new Retry();
                retry.pid = curProgramChild.getId();
                retry.sourceIndexErr = curProgramChild.getScoure();
                retry.sourceIndex = curProgramChild.getScoure();
            }
            // changeSource(false) advances the stored index by one with wrap-around, matching the
            // index computed above, and plays it after the debounce.
            changeSource(false);
        }
    }

    /**
     * While budget remains, it consumes one unit, switches to the next decode type (wrapping past
     * the last to 0) and replays, returning false. For example, three types, current type 2 and
     * budget 2 gives type 0 and budget 1. It returns true once the budget is 0.
     */
    private boolean isRetryAll() {
        UIKit.dLog("decodeType=:>" + decodeCount);
        if (decodeCount > 0) {
            decodeCount--;
            int decodeType = videoView.getDecodeType() + 1;
            if (decodeType > IjkVideoView.decodeTypes.size() - 1) {
                decodeType = 0;
            }
            videoView.decodeType(decodeType);
            videoView.replay();
            return false;
        }
        return true;
    }

    /**
     * Per-channel record of an automatic source cycle used by autoChangeSource.
     */
    private class Retry {
        int pid;
        int sourceIndexErr;
        int sourceIndex;
    }

    /**
     * Optional external listener, called after statusChange for every info event.
     */
    private IMediaPlayer.OnInfoListener onInfoListener;
    /**
     * Cycled 0, 90, 270, 0 by the no-argument setPlayerRotation.
     */
    private int rotation = 0;

    /**
     * 注意点1：如果不设置，默认就是4
     */
    private int currentShowType = IRenderView.AR_16_9_FIT_PARENT;
    /**
     * -1 means no volume gesture is in progress; onVolumeSlide captures the starting volume on the
     * first move and endGesture resets it.
     */
    private int volume = -1;
    /**
     * -1 means no brightness gesture is in progress; the first slide captures the window
     * brightness as the baseline.
     */
    private float brightness = -1;
    private int autoConnectTime = 5000;
    private boolean isErrorStop = true;
    private boolean isAutoReConnect = true;
    private OnControlPanelVisibilityChangeListener onControlPanelVisibilityChangeListener;
    private OnShowThumbnailListener mOnShowThumbnailListener;
    /**
     * The lines menu replays the current channel with its current source index, without the
     * channel-change UI updates. The speed menu passes a Float, and the toast depends on whether
     * setSpeed accepted it.
     */
    private MenuPlaySet.OnMenuClickCallback onMenuClickCallback = new MenuPlaySet.OnMenuClickCallback() {

        @Override
        public void onClick(int menuId, Object data) {
            switch (menuId) {
                case R.id.menu_id_lines:
                    autoPlay(curProgramChild, false);
                    break;
                case R.id.menu_id_play_mode:
                    UIKit.toastShort((String) data);
                    break;
                case R.id.menu_id_play_speed:
                    if (setSpeed((Float) data)) {
                        UIKit.toastShort("\u5df2\u8bbe\u7f6e\u5f53\u524d\u64ad\u653e\u500d\u901f\u4e3a" + data + "X");
                    } else {
                        UIKit.toastShort("\u5f53\u524d\u64ad\u653e\u5668\u4e0d\u652f\u6301\u6b64\u8bbe\u7f6e\uff0c\u8bf7\u5207\u6362\u64ad\u653e\u89e3\u7801\u540e\u91cd\u8bd5");
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Field initializers declared further down (numberMaps, mHandler, playSeed, number) run before
     * this body, so numberMaps can be filled here. The key-code-to-digit table is what
     * changeProgramByNumber accepts.
     */
    public PlayerView(Activity activity, View decodeLayout) {
        this.mActivity = activity;
        this.mContext = activity;
        numberMaps.put(KeyEvent.KEYCODE_0, 0);
        numberMaps.put(KeyEvent.KEYCODE_1, 1);
        numberMaps.put(KeyEvent.KEYCODE_2, 2);
        numberMaps.put(KeyEvent.KEYCODE_3, 3);
        numberMaps.put(KeyEvent.KEYCODE_4, 4);
        numberMaps.put(KeyEvent.KEYCODE_5, 5);
        numberMaps.put(KeyEvent.KEYCODE_6, 6);
        numberMaps.put(KeyEvent.KEYCODE_7, 7);
        numberMaps.put(KeyEvent.KEYCODE_8, 8);
        numberMaps.put(KeyEvent.KEYCODE_9, 9);
        screenWidthPixels = mContext.getResources().getDisplayMetrics().widthPixels;

        this.audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // With no decodeLayout every control is looked up in the activity; with one, in it.
        View root;
        if (decodeLayout == null) {
            this.query = new LayoutQuery(mActivity);
            root = mActivity.getWindow().getDecorView();
        } else {
            this.query = new LayoutQuery(mActivity, decodeLayout);
            root = decodeLayout;
        }
        // All controls come from the same root that query wraps, so later query.id lookups and
        // these fields refer to one layout.
        rl_box = root.findViewById(R.id.app_video_box);
        videoView = root.findViewById(R.id.video_view);
        ll_networkErr = root.findViewById(R.id.ll_networkErr);
        tv_start_time = root.findViewById(R.id.tv_start_time);
        tv_end_time = root.findViewById(R.id.tv_end_time);
        rl_toolbar = root.findViewById(R.id.rl_toolbar);
        sb_play = root.findViewById(R.id.sb_play);
        // Kept disabled until a prepared stream reports a positive duration; updateProgress and
        // the buffer callback do nothing while it is disabled.
        sb_play.setEnabled(false);

        ib_play = root.findViewById(R.id.ib_play);
        iv_play = root.findViewById(R.id.iv_play);
        tv_program_name = root.findViewById(R.id.tv_program_name);
        tv_program_number = root.findViewById(R.id.tv_program_number);
        menu_play_set = root.findViewById(R.id.menu_play_set);
        playInfo = root.findViewById(R.id.ll_play_info);

        xlPlayErr = root.findViewById(R.id.player_err);
        // When the error panel reports a timeout, playback moves on to the next channel (index +
        // 1).
        xlPlayErr.setTimeoutCallback(new XLPlayErr.TimeoutCallback() {
            @Override
            public void onTimeout() {
                changeProgram(false);
            }
        });
        menu_play_set.setOnMenuClickCallback(onMenuClickCallback);
        // Tints only the thumb; SRC_ATOP keeps its shape and recolours its pixels.
        sb_play.getThumb().setColorFilter(mContext.getResources().getColor(R.color.orange), PorterDuff.Mode.SRC_ATOP);
        sb_play.invalidate();
        if (videoView != null) {
            // Buffered arrives as a percentage and is scaled to the seek bar's millisecond range.
            // For example, 40 on a 600000 ms stream gives a secondary progress of 240000.
            videoView.setBufferCallback(new IjkVideoView.BufferCallback() {
                @Override
                public void onBufferUpdate(int buffered) {
                    if (sb_play.isEnabled()) {
                        double rate = buffered * 1.0 / 100;
                        sb_play.setSecondaryProgress((int) (rate * videoView.getDuration()));
                    }
                }
            });
            // Replaces any error listener with the decoder/source fallback chain. Returning true
            // reports the error as handled to the player.
            videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer iMediaPlayer, int frameworkErr, int implErr) {

                    UIKit.eLog("ipv on  framework_err:" + frameworkErr + ",impl_err:" + implErr);
                    handleError(frameworkErr, implErr);
                    return true;
                }
            });
        }


        // The system setting is 0..255 and is scaled to the window's 0..1 range (128 gives about
        // 0.50). Brightness slides then start from the system level rather than the unset window
        // value. If the setting is missing, the window keeps its default.
        try {
            //获取屏幕亮度
            float systemBrightness = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) * 1.0f / 0xFF;
            WindowManager.LayoutParams attributes = mActivity.getWindow().getAttributes();
            attributes.screenBrightness = systemBrightness;
            mActivity.getWindow().setAttributes(attributes);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // Every info event first updates the loading and play-state UI, then reaches the external
        // listener if one is set.
        videoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                UIKit.dLog("info what=" + what);
                statusChange(what);
                if (onInfoListener != null) {
                    onInfoListener.onInfo(iMediaPlayer, what, extra);
                }
                return true;
            }
        });
        // Clearing the saved position means the next prepare of this channel starts from the
        // beginning. Speed also goes back to 1x.
        videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                if (curProgramChild != null) {
                    AppContext.config.save("cur_pos_" + curProgramChild.id, 0);
                }
                setSpeed(1f);
                if (connectCallback != null) {
                    connectCallback.onPlayComplete();
                }
            }
        });
        // Only streams with a positive duration get seek controls and resume. Resume steps back
        // 5000 ms from the saved position: 65000 seeks to 60000, while anything under 5000 starts
        // from 0 without a seek.
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                boolean canShow = videoView.getDuration() > 0;
                showControner(canShow);
                if (canShow && curProgramChild != null) {
                    int ms = AppContext.config.getInt("cur_pos_" + curProgramChild.id, 0) - 5000;
                    if (ms < 0) {
                        ms = 0;
                    }
                    if (ms > 0) {
                        videoView.seekTo(ms);
                    }
                }
            }
        });
        //手势操作事件
        final GestureDetector gestureDetector = new GestureDetector(mContext,
                new PlayerGestureListener());

        rl_box.setClickable(true);
        // The detector sees every event first. When it consumes one, for example a single tap
        // whose onSingleTapUp returns true, that ACTION_UP skips endGesture.
        rl_box.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event))
                    return true;
                // 处理手势结束
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        endGesture();
                        break;
                }
                return false;
            }
        });

        // The state is read again after start or pause so the icons and the button's own
        // visibility match what the player reports.
        ib_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
                setPlayStatu(videoView.isPlaying());
                v.setVisibility(videoView.isPlaying() ? View.GONE : View.VISIBLE);
            }
        });

        // Same toggle as ib_play, but this control keeps ib_play's visibility in sync instead of
        // its own.
        iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
                setPlayStatu(videoView.isPlaying());
                ib_play.setVisibility(videoView.isPlaying() ? View.GONE : View.VISIBLE);
            }
        });

        // With a connection this posts a rePlay; without one it shows the network error panel.
        showNetErr(networkConnect());
    }

    public PlayerView setOnInfoListener(IMediaPlayer.OnInfoListener onInfoListener) {
        this.onInfoListener = onInfoListener;
        return this;
    }

    public PlayerView setOnControlPanelVisibilityChangListenter(OnControlPanelVisibilityChangeListener onControlPanelVisibilityChangeListener) {
        this.onControlPanelVisibilityChangeListener = onControlPanelVisibilityChangeListener;
        return this;
    }

    public PlayerView toggleAspectRatio() {
        if (videoView != null) {
            videoView.toggleAspectRatio();
        }

        return this;
    }

    public PlayerView decodeType(int decodeType) {
        if (videoView != null) {
            videoView.decodeType(decodeType);
        }
        return this;
    }

    /**
     * Swaps out the error handler installed in the constructor, which would bypass the
     * decoder/source fallback.
     */
    private PlayerView onErrListener(IMediaPlayer.OnErrorListener onErrListener) {
        if (videoView != null) {
            videoView.setOnErrorListener(onErrListener);
        }

        return this;
    }

    /**
     * 播放比例
     */
    public PlayerView setScaleType(int showType) {
        // Remembered so that setPlayerRotation can reapply the same ratio after rotating.
        currentShowType = showType;
        videoView.setAspectRatio(currentShowType);

        return this;
    }

    public PlayerView setSkipLoopFilter(boolean isSkipLoopFilter) {
        videoView.setSkipLoopFilter(isSkipLoopFilter);
        return this;
    }

    /**
     * 旋转角度
     */
    public PlayerView setPlayerRotation() {
        // The overload taking an angle never writes this field because its parameter shadows it,
        // so the cycle continues from the last value chosen here.
        if (rotation == 0) {
            rotation = 90;
        } else if (rotation == 90) {
            rotation = 270;
        } else if (rotation == 270) {
            rotation = 0;
        }

        return setPlayerRotation(rotation);
    }

    public PlayerView setPlayerRotation(int rotation) {
        if (videoView != null) {
            videoView.setPlayerRotation(rotation);
            // The ratio is set again right after rotation with the remembered currentShowType.
            videoView.setAspectRatio(currentShowType);
        }
        return this;
    }

    public ProgramChild getCurProgramChild() {
        return curProgramChild;
    }

    public void play(Program program, int childIndex) {
        // Invalid programs are rejected before any state changes, so the previous channel keeps
        // playing.
        if (program == null || program.getChannelsList() == null || program.getChannelsList().size() <= 0) {
            UIKit.toastShort("\u64ad\u653e\u6570\u636e\u9519\u8bef");
            return;
        }
        // An out-of-range index falls back to the first channel; for example, 7 with 5 channels
        // plays index 0.
        if (childIndex < 0 || childIndex >= program.getChannelsList().size()) {
            childIndex = 0;
        }
        ProgramChild child = program.getChannelsList().get(childIndex);
        if (child == null || child.getUrls() == null
                || child.getUrls().size() <= 0) {
            UIKit.toastShort("\u64ad\u653e\u6e90\u7f3a\u5931");
            return;
        }
        // State is replaced only after the chosen channel is known to have at least one URL.
        this.curProgram = program;
        this.curChildIndex = childIndex;
        this.curProgramChild = child;
        autoPlay(curProgramChild);
    }

    /**
     * Valid indexes play at once with the full channel-change UI update; any other index, or no
     * current channel, only shows a toast.
     */
    public void changeSource(int index) {
        if (curProgramChild != null && curProgramChild.getUrls() != null
                && index < curProgramChild.getUrls().size()
                && index >= 0) {
            curProgramChild.setScoure(index);
            autoPlay(curProgramChild);
            return;
        }
        UIKit.toastShort("\u65e0\u6548\u7684\u64ad\u653e\u6e90");
    }

    public boolean changeSource(boolean isLeft) {
        return changeSource(isLeft, true);
    }

    /**
     * isOver decides whether stepping past either end wraps: with 4 URLs, left from 0 gives 3 when
     * true and is refused when false. The new index is stored immediately, but playback runs from
     * the ClickThread callback. That callback reads curProgramChild when it runs, so quick
     * repeated presses end up playing the last chosen index.
     */
    public boolean changeSource(boolean isLeft, boolean isOver) {
        if (curProgramChild == null || curProgramChild.getUrls() == null
                || curProgramChild.getUrls().size() == 1) {
            UIKit.toastShort("\u6682\u65e0\u64ad\u653e\u6e90\u53ef\u5207\u6362");
            return false;
        }
        int source = curProgramChild.getScoure();
        source += (isLeft ? -1 : 1);
        if (!isOver && (source < 0 || source >= curProgramChild.getUrls().size())) {
            return false;
        }
        if (source >= curProgramChild.getUrls().size()) {
            source = 0;
        } else if (source < 0) {
            source = curProgramChild.getUrls().size() - 1;
        }
        curProgramChild.setScoure(source);
        UIKit.dLog("play next or pre for user:" + curProgramChild.name + "-source:" + curProgramChild.getScoure());

        // A running worker is only told about the new press; no second thread is started.
        if (clickThreadLeftRight != null && clickThreadLeftRight.isCiickRun) {
            clickThreadLeftRight.lastClickTime = System.currentTimeMillis();
        } else {
            clickThreadLeftRight = new ClickThread(new ClickThread.Callback() {

                @Override
                public void onExecute() {
                    AppContext.runOnUIThread(new Runnable() {

                        @Override
                        public void run() {
                            // false skips the channel name, source menu and activity refresh,
                            // since only the source changed.
                            autoPlay(curProgramChild, false);
                        }
                    });
                }
            });
            new Thread(clickThreadLeftRight).start();
        }
        return true;
    }


    /**
     * Hides the typed-number overlay and stops the pending number worker from being reused. The
     * typed digits themselves stay in number.
     */
    public void resetChangeNumber() {
        if (tv_program_number.getVisibility() == View.VISIBLE) {
            tv_program_number.setVisibility(View.GONE);
        }
        if (changeNumberThread != null) {
            changeNumberThread.isCiickRun = false;
        }
    }

    /**
     * The argument is a key code, mapped to a digit by numberMaps; other keys are ignored. Digits
     * append to number up to four, and a fifth press starts over, so "1234" followed by 5 becomes
     * "5". After the worker fires, the text is parsed as a 1-based channel number, so "012"
     * selects index 11. A value of 0 or one above the channel count just hides the overlay.
     */
    public void changeProgramByNumber(int number) {
        if (this.curProgram == null || this.curProgram.getChannelsList() == null
                || !numberMaps.containsKey(number)) {
            return;
        }
        if (this.number.length() == 4) {
            this.number = "";
        }

        this.number += String.valueOf(numberMaps.get(number));

        if (tv_program_number.getVisibility() != View.VISIBLE) {
            tv_program_number.setVisibility(View.VISIBLE);
        }
        tv_program_number.setText(this.number);
        if (changeNumberThread != null && changeNumberThread.isCiickRun) {
            changeNumberThread.lastClickTime = System.currentTimeMillis();
        } else {
            changeNumberThread = new ClickThread(new ClickThread.Callback() {

                @Override
                public void onExecute() {
                    AppContext.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            int num;
                            try {
                                // number is cleared only after a successful parse; a failed parse
                                // leaves the digits for the next press.
                                num = Integer.parseInt(PlayerView.this.number);
                                PlayerView.this.number = "";
                            } catch (Exception e) {
                                return;
                            }
                            if (num > 0 && num <= PlayerView.this.curProgram.getChannelsList().size()) {
                                curChildIndex = num - 1;
                                curProgramChild = curProgram.getChannelsList().get(curChildIndex);
                                autoPlay(curProgramChild);
                                return;
                            } else {
                                resetChangeNumber();
                            }
                        }
                    });
                }
            }) {
                // This worker uses 2000 for delayTime instead of ClickThread's default, giving
                // time to type several digits.
                @Override
                protected long delayTime() {
                    return 2000;
                }
            };
            // The first press is time-stamped before the thread starts, so the delay counts from
            // this key.
            changeNumberThread.lastClickTime = System.currentTimeMillis();
            new Thread(changeNumberThread).start();
        }
    }

    /**
     * Channels do not wrap: at either end a toast is shown instead. For example, moving right from
     * index 9 of 10 gives 10, which is out of range. The name and info banner update at once,
     * while playback waits for the debounce worker, which plays whatever curProgramChild is when
     * it fires.
     */
    public void changeProgram(boolean isLeft) {
        if (curProgram == null || curProgram.getChannelsList() == null
                || curProgram.getChannelsList().size() == 1) {
            UIKit.toastShort("\u6682\u65e0\u9891\u9053\u53ef\u5207\u6362");
            return;
        }
        int index = curChildIndex;
        index += (isLeft ? -1 : 1);
        if (index < curProgram.getChannelsList().size() && index >= 0) {
            curChildIndex = index;
            curProgramChild = curProgram.getChannelsList().get(curChildIndex);
            tv_program_name.setText(curProgramChild.getName());
            playInfo.showInfo(curProgramChild, curChildIndex);

            if (clickThreadUpDown != null && clickThreadUpDown.isCiickRun) {
                clickThreadUpDown.lastClickTime = System.currentTimeMillis();
            } else {
                clickThreadUpDown = new ClickThread(new ClickThread.Callback() {

                    @Override
                    public void onExecute() {
                        AppContext.runOnUIThread(new Runnable() {

                            @Override
                            public void run() {
                                autoPlay(curProgramChild);
                            }
                        });
                    }
                });
                new Thread(clickThreadUpDown).start();
            }
            return;
        }

        UIKit.toastShort("\u6682\u65e0\u9891\u9053\u53ef\u5207\u6362");
    }

    /**
     * Plays with the full channel-change UI update.
     */
    public PlayerView autoPlay(ProgramChild programChild) {
        return autoPlay(programChild, true);
    }

    /**
     * Plays the child's current source index; a saved index past the child's sources goes back to
     * 0. If that URL is null or empty, currentUrl keeps its previous value and that URL is loaded
     * instead; with no previous value nothing is loaded. curProgram must be set, because it is
     * saved at the end as "<categoryId>#<childIndex>", e.g. "3#5". Speed returns to 1x and the
     * decoder budget is refilled on every call.
     */
    public PlayerView autoPlay(ProgramChild programChild, boolean isChangeChannel) {
        playInfo.showInfo(curProgram, curChildIndex);
        resetChangeNumber();
        setSpeed(1f);
        if (programChild != null) {
            // The saved index may come from a different URL list, so an index past the end falls
            // back to source 0.
            if (programChild.getScoure() >= programChild.getUrls().size()) programChild.setScoure(0);
            PlayURL playURL = programChild.getUrls().get(programChild.getScoure());
            if (playURL != null && !TextUtils.isEmpty(playURL.getSource())) {
                currentUrl = playURL;
                // The running player is released only when a new usable URL was found, before
                // loading that URL.
                if (videoView.isPlaying()) {
                    videoView.release(true);
                }
            }
            if (currentUrl != null) videoView.setVideoPath(currentUrl.getSource());
            // The loading indicator stays up until statusChange sees render start or buffering
            // end.
            query.id(R.id.app_video_loading).visible();
            // A newly loaded stream gets the full set of decoder retries again.
            resetDecodeCount();
            if (xlPlayErr != null && xlPlayErr.getVisibility() == View.VISIBLE) {
                xlPlayErr.setVisibility(View.GONE);
            }
            if (isChangeChannel) {
                tv_program_name.setText(programChild.getName());

                if (menu_play_set != null) {
                    menu_play_set.reloadSources();
                }
                if (mActivity != null && mActivity instanceof IjkVideoViewActivity) {
                    ((IjkVideoViewActivity) mActivity).updateAll();
                }
            }
        }
        AppContext.config.save("cur_play", curProgram.getCategoryId() + "#" + curChildIndex);
        return this;
    }

    /**
     * Restarts the current path with a full decoder budget and the loading indicator shown;
     * showNetErr calls it when the network comes back.
     */
    public void rePlay() {
        if (videoView != null) {
            query.id(R.id.app_video_loading).visible();
            resetDecodeCount();
            videoView.replay();
            playInfo.showInfo(curProgram, curChildIndex);
        }
    }

    public PlayerView startPlay() {
        // Starts only when the player reports it is in a playback state.
        if (videoView.isInPlaybackState()) {
            videoView.start();
        }
        return this;
    }

    public PlayerView pausePlay() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
        return this;
    }

    /**
     * Stops playback and releases the player; a new autoPlay or play call is needed to show video
     * again.
     */
    public PlayerView stopPlay() {
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.release(true);
        }
        return this;
    }

    public boolean isPlay() {
        if (videoView == null) {
            return false;
        }
        return videoView.isPlaying();
    }

    public PlayerView setAutoReConnect(boolean isAutoReConnect, int autoConnectTime) {
        this.isAutoReConnect = isAutoReConnect;
        this.autoConnectTime = autoConnectTime;
        return this;
    }


    /**
     * Values 332 and 334 are handled like buffering start and render start respectively.
     */
    private void statusChange(int newStatus) {
        switch (newStatus) {
            case 332:
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                query.id(R.id.app_video_loading).visible();
                // The play icons treat player state 3 as playing.
                setPlayStatu(videoView.getmCurrentState() == 3);
                break;

            case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
            case 334:
                if (videoView != null) {
                    videoView.refresh();
                    if (connectCallback != null) {
                        connectCallback.onRenderStart();
                    }
                    setPlayStatu(videoView.getmCurrentState() == 3);
                    // On first frame the working decode type is saved under "pre_key_decode" and
                    // the decoder budget is refilled, so a later failure gets every decoder again.
                    AppContext.config.save("pre_key_decode", videoView.getDecodeType());

                    if (xlPlayErr != null && xlPlayErr.getVisibility() == View.VISIBLE) {
                        xlPlayErr.setVisibility(View.GONE);
                    }
                    resetDecodeCount();
                }
                // Runs even when videoView is null so the indicator never stays stuck.
                query.id(R.id.app_video_loading).gone();
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                query.id(R.id.app_video_loading).gone();
                break;
        }
    }

    private String calculateTime(long mss) {
        return DateUtil.millisecondsConvertToHMS(mss);
    }

    /**
     * Saves the position to "cur_pos_<channel id>" at most once every 5000 ms; the prepared
     * listener reads that key to resume. updateProgress' own setProgress calls arrive here with
     * fromUse false, so normal playback is saved too.
     */
    SeekBar.OnSeekBarChangeListener playChangeListener = new SeekBar.OnSeekBarChangeListener() {

        private long lastSave;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUse) {
            tv_start_time.setText(calculateTime(progress));
            isFromUser = fromUse;
            if (PlayerView.this.curProgramChild != null && System.currentTimeMillis() - lastSave >= 5000) {
                lastSave = System.currentTimeMillis();
                AppContext.config.save("cur_pos_" + PlayerView.this.curProgramChild.id, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The seek happens only on release, and isFromUser is cleared so updateProgress may
            // move the bar again.
            videoView.seekTo(seekBar.getProgress());
            isFromUser = false;
        }
    };

    /**
     * show enables seeking, fills both time labels, sets the bar's maximum to the duration in ms
     * and starts updateProgress. hide disables the bar, zeroes it and detaches both listeners.
     */
    private void showControner(boolean show) {
        sb_play.setEnabled(show);
        sb_play.setFocusable(show);
        if (show) {
            tv_start_time.setText(calculateTime(videoView.getCurrentPosition()));
            tv_end_time.setText(calculateTime(videoView.getDuration()));
            sb_play.setMax(videoView.getDuration());
            sb_play.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // D-pad left and right step 5000 ms, clamped to 0..max. For example, 3000
                    // minus 5000 gives 0. The seek then goes through onStopTrackingTouch.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && (event
                            .getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event
                            .getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                        int max = sb_play.getMax();
                        int progress = sb_play.getProgress();
                        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {

                            int prog = progress + 5000;
                            progress = prog > max ? max : prog;

                        } else if (event
                                .getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {

                            int prog = progress - 5000;
                            progress = prog < 0 ? 0 : prog;
                        }
                        sb_play.setProgress(progress);

                        playChangeListener.onStopTrackingTouch(sb_play);
                        return true;
                    }
                    return false;
                }
            });
            sb_play.setOnSeekBarChangeListener(playChangeListener);

            sb_play.postDelayed(updateProgress, 1000);
        } else {
            mHandler.removeCallbacks(updateProgress);
            sb_play.setEnabled(false);
            tv_start_time.setText("00:00:00");
            tv_end_time.setText("00:00:00");
            // Listeners are removed before setProgress(0), so the reset is not saved as the
            // channel's position.
            sb_play.setOnKeyListener(null);
            sb_play.setOnSeekBarChangeListener(null);
            sb_play.setProgress(0);
        }
    }

    public boolean alwaysShowControner() {
        // True only when the player allows controls and its state equals 4.
        return videoView.canShowControner() && videoView.getmCurrentState() == 4;
    }

    public boolean isShowInfo() {
        return rl_toolbar != null && rl_toolbar.getVisibility() == View.VISIBLE;
    }

    public void showInfo() {
        rl_toolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Key handling is delegated entirely to the toolbar layer.
     */
    public boolean onKeyDownInfo(int keyCode, KeyEvent event) {
        return rl_toolbar.onKeyDown(keyCode, event);
    }

    /**
     * The side of the screen is chosen on the first scroll after a down and kept for the whole
     * drag. percent is the vertical distance from the drag's start over the view height, positive
     * upward. For example, dragging 270 px up on a 1080 px view gives 0.25.
     */
    public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean isDownTouch;
        private boolean isVolume;

        @Override
        public boolean onDown(MotionEvent e) {
            isDownTouch = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float oldX = e1.getX(), oldY = e1.getY();
            float y = oldY - e2.getY();
            if (isDownTouch) {
                isVolume = oldX > screenWidthPixels * 0.5f;
                isDownTouch = false;
            }

            // Measured from the original down point each time, so the slide handlers add it to the
            // value captured at gesture start rather than accumulating.
            float percent = y / videoView.getHeight();
            if (isVolume) {
                onVolumeSlide(percent);
            } else {
                onBrightnessSlide(percent);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (onControlPanelVisibilityChangeListener != null) {
                onControlPanelVisibilityChangeListener.onTab(e);
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (onControlPanelVisibilityChangeListener != null) {
                onControlPanelVisibilityChangeListener.onLongPress(e);
            }
        }

        /**
         * Double taps are consumed and do nothing.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {

            return true;

        }
    }

    /**
     * Resetting both values to -1 makes the next gesture start from the live values. The volume
     * and brightness boxes are hidden 500 ms later, with any earlier pending hide cancelled first.
     */
    private void endGesture() {
        volume = -1;
        brightness = -1f;
        mHandler.removeMessages(HIDE_CENTER_BOX);
        mHandler.sendEmptyMessageDelayed(HIDE_CENTER_BOX, 500);
    }

    /**
     * The result is the captured start volume plus percent of the maximum, clamped to 0..max. For
     * example, max 15, start 5 and percent 0.25 give 3 + 5 = 8, shown as 53%. A volume of 0 is
     * labelled "off" with the muted icon.
     */
    private void onVolumeSlide(float percent) {
        if (volume == -1) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume < 0)
                volume = 0;

        }

        // 变更声音
        int index = (int) (percent * mMaxVolume) + volume;

        if (index > mMaxVolume)
            index = mMaxVolume;
        else if (index < 0)
            index = 0;

        // 变更进度条
        int volumePercent = (int) (index * 1.0 / mMaxVolume * 100);
        String s = volumePercent + "%";
        if (volumePercent == 0) {
            s = "off";
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

        query.id(R.id.app_video_volume_icon)
                .image(volumePercent == 0 ? R.drawable.simple_player_volume_off_white_36dp
                        : R.drawable.simple_player_volume_up_white_36dp);
        query.id(R.id.app_video_brightness_box).gone();
        query.id(R.id.app_video_volume_box).visible();
        query.id(R.id.app_video_volume_box).visible();
        query.id(R.id.app_video_volume).text(s).visible();

    }

    /**
     * value is clamped to 1..100 and mapped to 0.01..1.0; for example, 50 gives 0.5.
     */
    public void setBrightness(int value) {
        WindowManager.LayoutParams attributes = mActivity.getWindow().getAttributes();
        if (brightness < 0) {
            brightness = mActivity.getWindow().getAttributes().screenBrightness;
            if (brightness <= 0.00f)
                brightness = 0.50f;
            else if (brightness < 0.01f)
                brightness = 0.01f;

        }
        if (value < 1) {
            value = 1;
        }
        attributes.screenBrightness = (value > 100 ? 100 : value) * 1.0f / 100f;

        if (attributes.screenBrightness > 1) {
            attributes.screenBrightness = 1;
        } else if (attributes.screenBrightness < 0.01f) {
            attributes.screenBrightness = 0.01f;
        }
        mActivity.getWindow().setAttributes(attributes);
    }

    /**
     * Resetting brightness when the drag ends makes the next slide read the window value again.
     */
    private final SeekBar.OnSeekBarChangeListener onBrightnessControllerChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            brightness = -1f;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setBrightness(progress);
        }
    };

    /**
     * A window value of 0 or below, including the unset value -1, starts from 0.5. The result is
     * the baseline plus percent, clamped to 0.01..1.0. For example, 0.4 + 0.25 gives 0.65,
     * labelled "65%".
     */
    private void onBrightnessSlide(float percent) {
        if (brightness < 0) {
            brightness = mActivity.getWindow().getAttributes().screenBrightness;
            if (brightness <= 0.00f)
                brightness = 0.50f;
            else if (brightness < 0.01f)
                brightness = 0.01f;
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + brightness + ",percent:" + percent);
        query.id(R.id.app_video_brightness_box).visible();
        WindowManager.LayoutParams lpa = mActivity.getWindow().getAttributes();
        lpa.screenBrightness = brightness + percent;
        if (lpa.screenBrightness > 1.0f)
            lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f)
            lpa.screenBrightness = 0.01f;
        query.id(R.id.app_video_brightness).text(((int) (lpa.screenBrightness * 100)) + "%");
        mActivity.getWindow().setAttributes(lpa);

    }

    /**
     * Runs on the panel's UI queue. Reporting a connection hides the panel and replays the current
     * stream; otherwise the panel is shown.
     */
    public void showNetErr(final boolean haveNetwork) {
        if (ll_networkErr != null) {
            ll_networkErr.post(new Runnable() {
                @Override
                public void run() {
                    ll_networkErr.setVisibility(haveNetwork ? View.GONE : View.VISIBLE);
                    if (haveNetwork) {
                        rePlay();
                    }
                }
            });
        }
    }

    private boolean networkConnect() {
        return NetUtil.hasInternet(mContext);
    }

    private static final int HIDE_CENTER_BOX = 4;
    private static final int RESTART_PLAY = 5;

    /**
     * Bound to the main looper so the delayed hide from endGesture touches views on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_CENTER_BOX:
                    query.id(R.id.app_video_volume_box).gone();
                    query.id(R.id.app_video_brightness_box).gone();
                    break;
            }
        }
    };

    /**
     * Maps the key codes 0 to 9 to their digits; keys not listed are ignored by
     * changeProgramByNumber.
     */
    private HashMap<Integer, Integer> numberMaps = new HashMap<>();
    private float playSeed = 1.0f;
    private LayoutQuery query;

    /**
     * Digits typed so far, at most four, waiting for the number worker to parse them.
     */
    private String number = "";


    /**
     * Refused when the player type equals 1; otherwise the speed is applied and recorded. autoPlay
     * and completion both reset it to 1x.
     */
    public boolean setSpeed(final float speed) {
        if (videoView != null && videoView.getPlayerType() != 1) {
            setPlaySeed(speed);
            videoView.setPlaySpeed(speed);
            return true;
        }
        return false;
    }

    public PlayerView setConnectCallback(ConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
        return this;
    }

    /**
     * Restores one try for every decode type other than the current one.
     */
    public void resetDecodeCount() {
        decodeCount = IjkVideoView.decodeTypes.size() - 1;
    }

    public void release() {

    }

    /**
     * onRenderStart is called from statusChange on first frame, and onPlayComplete from the
     * completion listener.
     */
    public interface ConnectCallback {
        void onRenderStart();

        void onPlayComplete();
    }
}
