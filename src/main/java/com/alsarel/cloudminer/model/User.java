/*
 * Firebase maps this to users/<uid>, writing each public field under its own name.
 */
package com.alsarel.cloudminer.model;

/**
 * The profile stored at users/<uid>.
 */
public class User {
    public String uid, username, email, deviceId, hashPower, invitedBy;

    /**
     * Firebase needs this empty constructor to read a profile back; it leaves every field null.
     */
    public User() {
    }

    public User(String uid, String username, String email, String deviceId, String hashPower, String invitedBy) {
        this.uid = uid;
        this.username = username;
        this.email = email;
        this.deviceId = deviceId;
        // hashPower holds the plan name, for example "Basic" at signup or "Gold" in DashboardTest.
        this.hashPower = hashPower;
        this.invitedBy = invitedBy;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getHashPower() {
        return hashPower;
    }

    public String getInvitedBy() {
        return invitedBy;
    }
}
