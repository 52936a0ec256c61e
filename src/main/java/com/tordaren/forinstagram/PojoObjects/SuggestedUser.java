/*
 * Wraps a user as the suggested and recent search lists return it.
 */
package com.tordaren.forinstagram.PojoObjects;

public class SuggestedUser {
    public SearchUser user;
}
