/*
 * Holds one support message together with the sender's account and device details. All fields are
 * public and unchecked, so any field may be null, zero or false when it was never set.
 */
package com.tordaren.forinstagram.Objects;

import java.util.List;

/** A support message as stored in the database under support/<user pk>/<key>. */
public class SupportObject {
    public String email;
    public String username;
    public String currentUserId;
    public long messageTimestampMs;
    public String lastLoginDateMs;
    public boolean isPremium;
    public boolean everPurchased;
    public boolean enrolledInSurvey;
    public String androidVersion;
    public String appVersion;
    public List<String> loggedInUserIdList;
    public String errorStorage;
    public String message;
}
