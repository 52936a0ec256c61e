/*
 * Gson fills this from the highlights tray reply by key name. The cover and its image may be
 * missing, so callers check both for null.
 */
package com.tordaren.forinstagram.PojoObjects;

/** A highlight of a user's highlights tray; its id ("highlight:…") asks the reels for its items. */
public class Tray {
    /**
     * HighlightsSection sends this id to reels_media and looks the reply up by the same id.
     */
    public String id;
    public String title;
    public Integer media_count;
    public CoverMedia cover_media;

    public static class CoverMedia {
        public ReelItem.Candidate cropped_image_version;
    }
}
