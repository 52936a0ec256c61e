// Stand-in of ExoPlayer 2.x : Player, the player interface (no members needed).
package com.google.android.exoplayer2;

public interface Player {
}
