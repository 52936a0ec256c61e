/*
 * Top-level reply of both the current-user and user-info calls.
 */
package com.tordaren.forinstagram.PojoResult;

import com.tordaren.forinstagram.PojoObjects.SelfUser;

public class UserResult {
    public SelfUser user;
}
