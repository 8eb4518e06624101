// Stand-in for Firebase Realtime Database (a server): one in-memory tree, kept for the life of
// the process. Objects are stored through their getters and public fields (Jackson), whole
// numbers as Long; listeners hear the value at once and again after every change at or below
// their path, on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_LONG_FOR_INTS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private final Map<String, Object> root = new TreeMap<>();
    private final List<Query> listened = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * Splits on every slash, so an empty path or a leading slash gives an empty key here, unlike
     * Firebase, which treats both as the root.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path.split("/"));
    }

    @SuppressWarnings("unchecked")
    synchronized Object read(String[] path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(key) : null;
        }
        return MAPPER.convertValue(node, Object.class);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String[] path, Object value) {
        Object stored = MAPPER.convertValue(value, Object.class);
        if (stored instanceof Map) stored = sorted((Map<String, Object>) stored);
        Map<String, Object> node = root;
        List<Map<String, Object>> parents = new ArrayList<>();
        for (int i = 0; i < path.length - 1; i++) {
            parents.add(node);
            Object child = node.get(path[i]);
            if (!(child instanceof Map)) {
                child = new TreeMap<String, Object>();
                node.put(path[i], child);
            }
            node = (Map<String, Object>) child;
        }
        if (stored == null) {
            node.remove(path[path.length - 1]);
            for (int i = path.length - 2; i >= 0 && node.isEmpty(); i--) {
                node = parents.get(i);
                node.remove(path[i]);
            }
        } else {
            node.put(path[path.length - 1], stored);
        }
        for (Query query : new ArrayList<>(listened)) {
            if (query.covers(path)) query.dispatch();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sorted(Map<String, Object> map) {
        Map<String, Object> tree = new TreeMap<>(map);
        tree.replaceAll((key, child) -> child instanceof Map ? sorted((Map<String, Object>) child) : child);
        return tree;
    }

    synchronized void listen(Query query) {
        listened.add(query);
    }

    synchronized void forget(ValueEventListener listener) {
        for (Query query : listened) query.listeners.remove(listener);
        listened.removeIf(query -> query.listeners.isEmpty());
    }

    void post(Runnable event) {
        main.post(event);
    }
}
