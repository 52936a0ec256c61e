// Stand-in of ExoPlayer 2.x : DashMediaSource, a DASH source keeping its manifest data source factory.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class DashMediaSource extends BaseMediaSource {
    private final DataSource.Factory manifestDataSourceFactory;

    DashMediaSource(Uri uri, DataSource.Factory manifestDataSourceFactory) {
        super(uri);
        this.manifestDataSourceFactory = manifestDataSourceFactory;
    }

    /** Creates a data source from the manifest factory and reads all of it. */
    public byte[] getManifestBytes() throws IOException {
        return manifestDataSourceFactory.createDataSource().readAll();
    }

    public static class Factory {
        private final DataSource.Factory manifestDataSourceFactory;

        /**
         * The chunk source factory is ignored; only the manifest factory is kept, for
         * getManifestBytes.
         */
        public Factory(DefaultDashChunkSource.Factory chunkSourceFactory,
                       DataSource.Factory manifestDataSourceFactory) {
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public DashMediaSource createMediaSource(Uri uri) {
            return new DashMediaSource(uri, manifestDataSourceFactory);
        }
    }
}
