package com.pili.pldroid.playerdemo.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays a URL with the player of the chosen decode type and draws it on a TextureView child.
 * Every open plays as soon as the player is prepared.
 */
public class IjkVideoView extends FrameLayout {
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    private static final int[] ASPECT_RATIOS = {IRenderView.AR_ASPECT_FIT_PARENT, IRenderView.AR_4_3_FIT_PARENT,
            IRenderView.AR_16_9_FIT_PARENT, IRenderView.AR_MATCH_PARENT, IRenderView.AR_ASPECT_FILL_PARENT};

    /**
     * Decode types by position: the native player decoding in software, the native player with
     * MediaCodec, and the system player.
     */
    public static final ArrayList<String> decodeTypes = new ArrayList<>(Arrays.asList("软解码", "硬解码", "系统解码"));

    private final TextureRenderView mRenderView;
    private Surface mSurface;
    private IMediaPlayer mMediaPlayer;
    private String mPath;
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    private int decodeType;
    private int aspectRatioIndex;
    private boolean skipLoopFilter;
    private float speed = 1f;
    private BufferCallback bufferCallback;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderView = new TextureRenderView(context);
        mRenderView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                mSurface = new Surface(texture);
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(mSurface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(null);
                }
                mSurface.release();
                mSurface = null;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        addView(mRenderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Takes effect from the next open.
     */
    public void decodeType(int decodeType) {
        this.decodeType = decodeType;
    }

    public int getDecodeType() {
        return decodeType;
    }

    /**
     * 1 is the system player, 2 the native one.
     */
    public int getPlayerType() {
        return decodeType == 2 ? 1 : 2;
    }

    public void setPlaySpeed(float speed) {
        this.speed = speed;
        if (mMediaPlayer instanceof IjkMediaPlayer) {
            ((IjkMediaPlayer) mMediaPlayer).setSpeed(speed);
        }
    }

    public void setSkipLoopFilter(boolean skipLoopFilter) {
        this.skipLoopFilter = skipLoopFilter;
    }

    public void setVideoPath(String path) {
        mPath = path;
        openVideo();
    }

    public void replay() {
        if (mPath != null) {
            openVideo();
        }
    }

    /**
     * A failed open is reported, posted like the player's own errors, as a system error
     * (Integer.MIN_VALUE).
     */
    private void openVideo() {
        release(false);
        if (decodeType == 2) {
            mMediaPlayer = new AndroidMediaPlayer();
        } else {
            IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", decodeType);
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", skipLoopFilter ? 48 : 0);
            ijkMediaPlayer.setSpeed(speed);
            mMediaPlayer = ijkMediaPlayer;
        }
        final IMediaPlayer mp = mMediaPlayer;
        mp.setOnPreparedListener(player -> {
            mCurrentState = STATE_PREPARED;
            refresh();
            mOnPreparedListener.onPrepared(player);
            if (mTargetState == STATE_PLAYING) {
                start();
            }
        });
        mp.setOnInfoListener((player, what, extra) -> mOnInfoListener.onInfo(player, what, extra));
        mp.setOnBufferingUpdateListener((player, percent) -> bufferCallback.onBufferUpdate(percent));
        mp.setOnCompletionListener(player -> {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            mOnCompletionListener.onCompletion(player);
        });
        mp.setOnErrorListener((player, what, extra) -> {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            return mOnErrorListener.onError(player, what, extra);
        });
        mTargetState = STATE_PLAYING;
        try {
            mp.setDataSource(mPath);
            if (mSurface != null) {
                mp.setSurface(mSurface);
            }
            mp.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException e) {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            post(() -> mOnErrorListener.onError(mp, MediaPlayer.MEDIA_ERROR_SYSTEM, 0));
        }
    }

    /**
     * Lays the picture out again for the player's current video size.
     */
    public void refresh() {
        if (mMediaPlayer != null) {
            mRenderView.setVideoSize(mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
        }
    }

    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    public void stopPlayback() {
        if (isInPlaybackState()) {
            mMediaPlayer.stop();
        }
        release(true);
    }

    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING;
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : 0;
    }

    public int getmCurrentState() {
        return mCurrentState;
    }

    /**
     * Only a stream with a duration can be sought, so only it has controls.
     */
    public boolean canShowControner() {
        return getDuration() > 0;
    }

    public void setBufferCallback(BufferCallback bufferCallback) {
        this.bufferCallback = bufferCallback;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setAspectRatio(int aspectRatio) {
        for (int i = 0; i < ASPECT_RATIOS.length; i++) {
            if (ASPECT_RATIOS[i] == aspectRatio) {
                aspectRatioIndex = i;
            }
        }
        mRenderView.setAspectRatio(aspectRatio);
    }

    /**
     * Steps through the screen-scale menu's ratios in its order.
     */
    public void toggleAspectRatio() {
        setAspectRatio(ASPECT_RATIOS[(aspectRatioIndex + 1) % ASPECT_RATIOS.length]);
    }

    public void setPlayerRotation(int rotation) {
        mRenderView.setVideoRotation(rotation);
    }

    public IRenderView getmRenderView() {
        return mRenderView;
    }

    public interface BufferCallback {
        void onBufferUpdate(int buffered);
    }

    /**
     * Sizes itself from the video size, aspect ratio and rotation; the parent centres it. At 90 or
     * 270 degrees the parent's width and height swap before the ratio is applied.
     */
    private static class TextureRenderView extends TextureView implements IRenderView {
        private int videoWidth;
        private int videoHeight;
        private int aspectRatio;
        private int rotation;

        TextureRenderView(Context context) {
            super(context);
        }

        @Override
        public void setAspectRatio(int aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }

        @Override
        public void setVideoSize(int width, int height) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }

        @Override
        public void setVideoRotation(int degree) {
            rotation = degree;
            setRotation(degree);
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (rotation % 180 != 0) {
                int w = width;
                width = height;
                height = w;
            }
            float ratio = aspectRatio == AR_16_9_FIT_PARENT ? 16f / 9 : aspectRatio == AR_4_3_FIT_PARENT ? 4f / 3
                    : videoHeight > 0 ? (float) videoWidth / videoHeight : 0;
            if (aspectRatio != AR_MATCH_PARENT && ratio > 0 && height > 0) {
                // Fitting keeps the whole picture inside, filling covers the view and crops.
                if ((ratio > (float) width / height) == (aspectRatio != AR_ASPECT_FILL_PARENT)) {
                    height = Math.round(width / ratio);
                } else {
                    width = Math.round(height * ratio);
                }
            }
            setMeasuredDimension(width, height);
        }
    }
}
