package com.tordaren.forinstagram.PojoObjects;

/**
 * Adds to a user the follow state from a search reply and a flag that the app sets itself. That
 * flag is not read from the service.
 */
public class SearchUser extends User {
    public FriendshipStatus friendship_status;
    /** Kept with a favorite: whether the user had a story when it was added. */
    public Boolean hasActiveReel;

    public static class FriendshipStatus {
        public Boolean following;
        /**
         * Read separately from User.is_private; either one may be null.
         */
        public Boolean is_private;
    }
}
