// Stand-in of ExoPlayer 2.x : DefaultDataSourceFactory; its sources have no URL to read.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

import java.io.IOException;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    public DefaultDataSourceFactory(Context context, String userAgent) {
    }

    /** Nothing is fetched in this stand-in: reading the source fails with an IOException. */
    @Override
    public DataSource createDataSource() {
        return () -> {
            throw new IOException("DefaultDataSourceFactory stand-in: no URL is fetched");
        };
    }
}
