// Stand-in of ExoPlayer 2.x : ByteArrayDataSource, a data source over a byte array.
package com.google.android.exoplayer2.upstream;

public final class ByteArrayDataSource implements DataSource {
    private final byte[] data;

    public ByteArrayDataSource(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        this.data = data;
    }

    @Override
    public byte[] readAll() {
        return data.clone();
    }
}
