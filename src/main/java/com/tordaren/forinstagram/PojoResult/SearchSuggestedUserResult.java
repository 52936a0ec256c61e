/*
 * Top-level reply of suggested searches, under the "suggested" key.
 */
package com.tordaren.forinstagram.PojoResult;

import com.tordaren.forinstagram.PojoObjects.SuggestedUser;

import java.util.List;

public class SearchSuggestedUserResult {
    public List<SuggestedUser> suggested;
}
