/*
 * Holds the profile fields that ProfileLoader reads from the server's user object, with no logic
 * of its own.
 */
package com.elvaren.dto;

public class User {
    public long id;
    public boolean isPrivate;
    public String username;
    public String fullName;
    public String avatar;
    public String bio;
    public int postCount;
    public int followerCount;
    public int followingCount;
}
