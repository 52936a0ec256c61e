/*
 * Holds a reel as Gson fills it. StoriesSection also builds one by hand, setting only user and
 * items.
 */
package com.tordaren.forinstagram.PojoObjects;

import java.util.List;

/** One user's (or one highlight's) reel: its items in order. */
public class TrayItem {
    public String id;
    public User user;
    public List<ReelItem> items;
    public Integer media_count;
}
