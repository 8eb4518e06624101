// Stand-in for Firebase Realtime Database (a server): a copy of the value at a location.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> type) {
        return FirebaseDatabase.MAPPER.convertValue(value, type);
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        // Only Map values yield children here; Firebase also iterates children of list-shaped
        // data.
        if (value instanceof Map) {
            for (Object child : ((Map<String, Object>) value).values()) {
                children.add(new DataSnapshot(child));
            }
        }
        return children;
    }
}
