/*
 * Top-level reply of the flat top search, under the "list" key.
 */
package com.tordaren.forinstagram.PojoResult;

import com.tordaren.forinstagram.PojoObjects.SearchPosition;

import java.util.List;

public class SearchUserV2Result {
    public List<SearchPosition> list;
}
