/*
 * Top-level reply of one user's story call.
 */
package com.tordaren.forinstagram.PojoResult;

import com.tordaren.forinstagram.PojoObjects.TrayItem;

/** reel is null when the user has no story today. */
public class UserStoryResult {
    public TrayItem reel;
}
