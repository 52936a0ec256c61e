// Stand-in of ExoPlayer 2.x : DefaultDashChunkSource, only its Factory (keeps the data source factory).
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public final class DefaultDashChunkSource {
    private DefaultDashChunkSource() {
    }

    public static class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public DataSource.Factory getDataSourceFactory() {
            return dataSourceFactory;
        }
    }
}
