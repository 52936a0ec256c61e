// Stand-in of ExoPlayer 2.x : DataSource, a source of bytes (here read whole at once).
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {
    byte[] readAll() throws IOException;

    @FunctionalInterface
    interface Factory {
        DataSource createDataSource();
    }
}
