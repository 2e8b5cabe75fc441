package com.pili.pldroid.playerdemo.media.ext.listener;

/**
 * Thumbnail listener of PlayerView; nothing calls it.
 */
public interface OnShowThumbnailListener {
}
