// Stand-in for Firebase Realtime Database (a server): a location, optionally filtered to the
// children whose orderByChild value equals equalTo.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final String[] path;
    private final String orderBy;
    private final Object equalTo;
    final List<ValueEventListener> listeners = new ArrayList<>();

    Query(FirebaseDatabase database, String[] path, String orderBy, Object equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    /**
     * A second orderByChild here just replaces the ordering, whereas Firebase throws when orderBy
     * calls are combined.
     */
    public Query orderByChild(String child) {
        return new Query(database, path, child, null);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        if (listeners.isEmpty()) database.listen(this);
        listeners.add(listener);
        tell(listener);
        return listener;
    }

    /** Stops the listener wherever it was added; it hears nothing more, not even an event already queued. */
    public void removeEventListener(ValueEventListener listener) {
        database.forget(listener);
    }

    /** True when a write at changed touches this location: at it, above it or below it. */
    boolean covers(String[] changed) {
        for (int i = 0; i < Math.min(changed.length, path.length); i++) {
            if (!changed[i].equals(path[i])) return false;
        }
        return true;
    }

    void dispatch() {
        for (ValueEventListener listener : new ArrayList<>(listeners)) tell(listener);
    }

    @SuppressWarnings("unchecked")
    private void tell(ValueEventListener listener) {
        Object value = database.read(path);
        if (equalTo != null && value instanceof Map) {
            Map<String, Object> matching = new TreeMap<>();
            for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet()) {
                if (child.getValue() instanceof Map
                        && Objects.equals(((Map<String, Object>) child.getValue()).get(orderBy), equalTo)) {
                    matching.put(child.getKey(), child.getValue());
                }
            }
            value = matching.isEmpty() ? null : matching;
        }
        DataSnapshot snapshot = new DataSnapshot(value);
        // Only onDataChange is ever sent from here; Firebase also calls onCancelled when a read is
        // refused.
        database.post(() -> {
            if (listeners.contains(listener)) listener.onDataChange(snapshot);
        });
    }
}
