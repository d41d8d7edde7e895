// Stand-in for the Firebase Realtime Database client: no database server can be reached here, so the
// whole tree lives in memory in this process and listeners are served from it on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A write replaces the value in one shared tree, then queues a fresh copy for each listener on the
 * same, an ancestor or a descendant path.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, List<ValueEventListener>> listeners = new HashMap<>();
    private Object root;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    /** Stand-in only: the next getInstance starts empty, with no listeners, as a new server would. */
    public static synchronized void reset() {
        instance = null;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    synchronized void set(String path, Object value) {
        root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, normalize(value));
        for (Map.Entry<String, List<ValueEventListener>> entry : listeners.entrySet()) {
            if (related(entry.getKey(), path)) {
                for (ValueEventListener listener : entry.getValue()) deliver(entry.getKey(), listener, true);
            }
        }
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        if (list == null) listeners.put(path, list = new ArrayList<>());
        list.add(listener);
        deliver(path, listener, true);
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        List<ValueEventListener> list = listeners.get(path);
        if (list != null) list.remove(listener);
    }

    /** Posts the value as it is now; a registered listener that is removed before then gets nothing. */
    synchronized void deliver(String path, ValueEventListener listener, boolean registered) {
        DataSnapshot snapshot = new DataSnapshot(copy(get(path)));
        mainHandler.post(() -> {
            List<ValueEventListener> list = listeners.get(path);
            if (!registered || (list != null && list.contains(listener))) listener.onDataChange(snapshot);
        });
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.isEmpty() ? new String[0] : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] keys, int depth, Object value) {
        if (depth == keys.length) return value;
        HashMap<String, Object> map = node instanceof Map ? (HashMap<String, Object>) node : new HashMap<>();
        Object child = put(map.get(keys[depth]), keys, depth + 1, value);
        if (child == null) map.remove(keys[depth]);
        else map.put(keys[depth], child);
        return map.isEmpty() ? null : map;
    }

    private static boolean related(String a, String b) {
        return a.equals(b) || a.isEmpty() || b.isEmpty() || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    /** Stores maps as children and whole numbers as Long, as the server hands them back. */
    private static Object normalize(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) map.put(String.valueOf(entry.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (value instanceof Float || value instanceof Double) {
                return number == Math.rint(number) && !Double.isInfinite(number) ? (Object) (long) number : (Object) number;
            }
            return ((Number) value).longValue();
        }
        // Lists and other objects are stored as given here, while the real client stores a list as
        // children keyed by index and turns a plain Java object into a map of its properties.
        return value;
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) map.put((String) entry.getKey(), copy(entry.getValue()));
        return map;
    }
}
