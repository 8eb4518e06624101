// Stand-in for Firebase Authentication (a sign-in service): a signed-up account.
package com.google.firebase.auth;

/**
 * This stub is concrete and holds only a uid, unlike Firebase's abstract FirebaseUser.
 */
public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
