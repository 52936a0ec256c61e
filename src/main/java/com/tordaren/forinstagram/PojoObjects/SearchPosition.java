/*
 * Holds one search hit: its position in the results and the user found there.
 */
package com.tordaren.forinstagram.PojoObjects;

public class SearchPosition {
    public Integer position;
    public SearchUser user;
}
