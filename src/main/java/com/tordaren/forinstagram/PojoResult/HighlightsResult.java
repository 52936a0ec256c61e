/*
 * Top-level reply of the highlights tray call; tray is null when the key is absent.
 */
package com.tordaren.forinstagram.PojoResult;

import com.tordaren.forinstagram.PojoObjects.Tray;

import java.util.List;

public class HighlightsResult {
    public List<Tray> tray;
}
