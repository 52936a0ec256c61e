package com.tordaren.forinstagram.PojoObjects;

/**
 * Holds the base user fields that Gson fills by JSON key name; every field may be null.
 */
public class User {
    public String pk;
    public String username;
    public String full_name;
    public String profile_pic_url;
    public Boolean is_private;
}
