// Stand-in of ExoPlayer 2.x : DefaultDashChunkSource, only its Factory (no chunks are loaded).
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultDashChunkSource {
    private DefaultDashChunkSource() {
    }

    public static class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
