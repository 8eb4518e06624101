// Stand-in for Firebase Realtime Database (a server): the in-memory tree never cancels a
// listener, so no DatabaseError is ever made.
package com.google.firebase.database;

/**
 * This stub has no getMessage or toException, unlike Firebase's DatabaseError.
 */
public class DatabaseError {
}
