/*
 * Stand-in for Firebase Realtime Database (a server, not served here): one in-memory tree for
 * the process. Nodes are key-ordered maps, leaves are String, Long, Double or Boolean. A write
 * replaces the nodes along its paths (old trees stay intact), then each listener whose result
 * changed is told once; listeners are called on the main thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    /** Firebase key order: integer-like keys first, numerically, then other keys as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a), ib = asInt(b);
            if (ia != null && ib != null)
                return ia.compareTo(ib);
            if (ia != null || ib != null)
                return ia != null ? -1 : 1;
            return a.compareTo(b);
        }
    };

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final List<Listener> listeners = new ArrayList<>();
    private static Object root;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * Does nothing here, where Firebase would cache data on disk so it survives a restart; data
     * here lives only in memory for the process.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }

    /**
     * The path is not checked here, where Firebase throws DatabaseException for keys holding '.',
     * '#', '$', '[' or ']'.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(split(path));
    }

    static Integer asInt(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})"))
            return null;
        long n = Long.parseLong(key);
        return n == (int) n ? (Integer) (int) n : null;
    }

    static String[] split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/"))
            if (!s.isEmpty())
                out.add(s);
        return out.toArray(new String[0]);
    }

    static Object get(Object node, String[] path) {
        for (String key : path)
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length)
            return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map)
            copy.putAll((Map<String, Object>) node);
        Object child = put(copy.get(path[i]), path, i + 1, value);
        if (child == null)
            copy.remove(path[i]);
        else
            copy.put(path[i], child);
        return copy.isEmpty() ? null : copy;
    }

    /** The stored form of a value written by the code; null (and an empty map) deletes. */
    static Object normalise(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean)
            return value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalise(e.getValue());
                if (child != null)
                    node.put(String.valueOf(e.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        // Lists and other objects end here, where Firebase stores a List as a node keyed by index
        // and a bean's properties as children.
        throw new DatabaseException("Cannot store a value of type " + value.getClass().getName());
    }

    static synchronized Object root() {
        return root;
    }

    /** Writes every (path, value) pair as one change, then tells the listeners. */
    static synchronized void write(Map<String, Object> update) {
        Object old = root;
        for (Map.Entry<String, Object> e : update.entrySet())
            root = put(root, split(e.getKey()), 0, normalise(e.getValue()));
        for (Listener l : new ArrayList<>(listeners))
            l.changed(old, root);
    }

    static synchronized void listen(Query query, Object listener) {
        Listener l = new Listener(query, listener);
        listeners.add(l);
        if (listener instanceof ValueEventListener)
            l.fire(Listener.VALUE, new DataSnapshot(query.key(), query.evaluate(root)), null);
        else
            l.changed(null, root);
    }

    static synchronized void unlisten(Query query, Object listener) {
        for (Listener l : new ArrayList<>(listeners))
            if (l.listener == listener && l.query.spec().equals(query.spec()))
                listeners.remove(l);
    }

    private static synchronized boolean active(Listener l) {
        return listeners.contains(l);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static class Listener {
        static final int VALUE = 0, ADDED = 1, CHANGED = 2, REMOVED = 3;
        final Query query;
        final Object listener;

        Listener(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        void changed(Object oldRoot, Object newRoot) {
            Object before = query.evaluate(oldRoot), after = query.evaluate(newRoot);
            if (Objects.equals(before, after))
                return;
            // onCancelled is never called here; Firebase calls it when a listener is refused, such
            // as by security rules.
            if (listener instanceof ValueEventListener) {
                fire(VALUE, new DataSnapshot(query.key(), after), null);
                return;
            }
            // onChildMoved is never called here, unlike Firebase, which calls it when a child's
            // place in the order changes.
            Map<String, Object> a = children(before), b = children(after);
            for (Map.Entry<String, Object> e : a.entrySet())
                if (!b.containsKey(e.getKey()))
                    fire(REMOVED, new DataSnapshot(e.getKey(), e.getValue()), null);
            String previous = null;
            for (Map.Entry<String, Object> e : b.entrySet()) {
                Object was = a.get(e.getKey());
                if (!e.getValue().equals(was))
                    fire(was == null ? ADDED : CHANGED, new DataSnapshot(e.getKey(), e.getValue()), previous);
                previous = e.getKey();
            }
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> children(Object node) {
            return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
        }

        void fire(final int kind, final DataSnapshot s, final String previous) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!active(Listener.this))
                        return;
                    if (kind == VALUE) {
                        ((ValueEventListener) listener).onDataChange(s);
                        return;
                    }
                    ChildEventListener c = (ChildEventListener) listener;
                    if (kind == ADDED)
                        c.onChildAdded(s, previous);
                    else if (kind == CHANGED)
                        c.onChildChanged(s, previous);
                    else
                        c.onChildRemoved(s);
                }
            });
        }
    }
}
