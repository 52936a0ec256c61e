// Stand-in of ExoPlayer 2.x : BaseMediaSource, base of the media sources; holds the media Uri.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public abstract class BaseMediaSource implements MediaSource {
    private final Uri uri;

    protected BaseMediaSource(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
