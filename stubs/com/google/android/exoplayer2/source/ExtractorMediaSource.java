// Stand-in of ExoPlayer 2.x : ExtractorMediaSource, a progressive media source (keeps its Uri and data source factory).
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource extends BaseMediaSource {
    private final DataSource.Factory dataSourceFactory;

    ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        super(uri);
        this.dataSourceFactory = dataSourceFactory;
    }

    public DataSource.Factory getDataSourceFactory() {
        return dataSourceFactory;
    }

    public static class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri, dataSourceFactory);
        }
    }
}
