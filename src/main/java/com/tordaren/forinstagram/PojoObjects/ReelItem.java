/*
 * Holds one story or highlight item as Gson fills it from the service's JSON. Gson maps keys to
 * fields by name, so the snake_case names must match the keys exactly. Boxed fields stay null when
 * a key is absent.
 */
package com.tordaren.forinstagram.PojoObjects;

import java.util.List;

public class ReelItem {
    public String pk;
    public String id;
    /** Seconds since the epoch. */
    public String taken_at;
    /** 1 image, 2 video. */
    public Integer media_type;
    /**
     * StoriesSection shows candidates.get(0) as the thumbnail, so that list must hold at least one
     * entry there.
     */
    public ImageVersions image_versions2;
    public List<Candidate> video_versions;
    public Integer is_dash_eligible;
    public String video_dash_manifest;
    public User user;

    public static class ImageVersions {
        public List<Candidate> candidates;
    }

    public static class Candidate {
        public String url;
        public Integer width;
        public Integer height;
    }
}
