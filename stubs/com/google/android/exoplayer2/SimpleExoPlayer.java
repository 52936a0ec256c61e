// Stand-in of ExoPlayer 2.x : SimpleExoPlayer, decodes nothing; keeps what it was given.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer implements Player {
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private boolean stopped;

    SimpleExoPlayer() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        stopped = false;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void stop(boolean reset) {
        stopped = true;
        if (reset) {
            mediaSource = null;
        }
    }

    /**
     * This only stops and drops the source, so the player can be prepared again; ExoPlayer forbids
     * any use after release.
     */
    public void release() {
        stop(true);
    }

    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public boolean isStopped() {
        return stopped;
    }
}
