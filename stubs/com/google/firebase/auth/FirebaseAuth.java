// Stand-in for Firebase Authentication (a sign-in service): accounts live in memory for the
// life of the process. Unknown emails and wrong passwords fail; no mail is ever sent.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Any email and password are accepted here, unlike Firebase, which rejects malformed emails
     * and passwords under six characters. Failures here are plain Exceptions, not FirebaseAuth
     * exceptions.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (users.containsKey(email)) {
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        passwords.put(email, password);
        users.put(email, new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28)));
        return signInWithEmailAndPassword(email, password);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!users.containsKey(email) || !passwords.get(email).equals(password)) {
            return Tasks.forException(new Exception("The email or password is invalid."));
        }
        currentUser = users.get(email);
        return Tasks.forResult(new AuthResult() {
        });
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!users.containsKey(email)) {
            return Tasks.forException(new Exception("There is no user record for this email."));
        }
        return Tasks.forResult(null);
    }
}
