/*
 * Top-level reply of the user search, under the "users" key.
 */
package com.tordaren.forinstagram.PojoResult;

import com.tordaren.forinstagram.PojoObjects.SearchUser;

import java.util.List;

public class SearchUserResult {
    public List<SearchUser> users;
}
