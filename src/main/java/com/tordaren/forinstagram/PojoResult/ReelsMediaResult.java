/*
 * Top-level reply of reels_media. Each reel is keyed by the id that was asked for.
 */
package com.tordaren.forinstagram.PojoResult;

import com.tordaren.forinstagram.PojoObjects.TrayItem;

import java.util.Map;

/** Reels by the asked user or highlight id. */
public class ReelsMediaResult {
    public Map<String, TrayItem> reels;
}
