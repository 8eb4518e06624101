// Stand-in for Firebase Realtime Database (a server): a path in the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class DatabaseReference extends Query {
    private static final AtomicLong PUSHED = new AtomicLong();

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(database, path, null, null);
    }

    public DatabaseReference child(String key) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = key;
        return new DatabaseReference(database, childPath);
    }

    /** A new child whose key sorts after every key pushed before it. */
    public DatabaseReference push() {
        // These keys are 20 characters like Firebase push IDs, but are made only of digits, unlike
        // Firebase's base64-style characters.
        return child(String.format("-%013d%06d", System.currentTimeMillis(), PUSHED.incrementAndGet()));
    }

    public String getKey() {
        return path[path.length - 1];
    }

    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }
}
