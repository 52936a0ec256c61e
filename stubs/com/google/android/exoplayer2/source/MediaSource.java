// Stand-in of ExoPlayer 2.x : MediaSource, a source of media for the player.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
