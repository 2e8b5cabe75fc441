package com.pili.pldroid.playerdemo.media;

/**
 * The view the video is drawn on. Aspect ratio codes are the ones the screen-scale menu sends.
 */
public interface IRenderView {
    int AR_ASPECT_FIT_PARENT = 0;
    int AR_ASPECT_FILL_PARENT = 1;
    int AR_MATCH_PARENT = 3;
    int AR_16_9_FIT_PARENT = 4;
    int AR_4_3_FIT_PARENT = 5;

    void setAspectRatio(int aspectRatio);

    void setVideoSize(int width, int height);

    void setVideoRotation(int degree);
}
