/*
 * Holds the richest user record, from the current-user and user-info calls. It adds profile counts
 * and the full-size picture to SearchUser.
 */
package com.tordaren.forinstagram.PojoObjects;

public class SelfUser extends SearchUser {
    public PicInfo hd_profile_pic_url_info;
    public Integer media_count;
    public Integer follower_count;
    public Integer following_count;

    public static class PicInfo {
        public String url;
    }
}
