/*
 * Top-level reply of recent searches, under the "recent" key.
 */
package com.tordaren.forinstagram.PojoResult;

import com.tordaren.forinstagram.PojoObjects.SuggestedUser;

import java.util.List;

public class SearchRecentUserResult {
    public List<SuggestedUser> recent;
}
