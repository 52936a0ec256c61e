/*
 * Top-level reply of the reels tray call: one TrayItem per user with stories.
 */
package com.tordaren.forinstagram.PojoResult;

import com.tordaren.forinstagram.PojoObjects.TrayItem;

import java.util.List;

public class ReelsTrayResult {
    public List<TrayItem> tray;
}
