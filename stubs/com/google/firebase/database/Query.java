/*
 * Stand-in for Firebase Realtime Database's Query (a server, not served here): a path, optionally
 * ordered by a (nested) child with Firebase's value order, filtered by equalTo and cut to the last
 * n. equalTo without an order matches nothing, as priorities are never set.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final String[] path;
    private final String orderBy;
    private final String equal;
    private final int limit;

    Query(String[] path, String orderBy, String equal, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.equal = equal;
        this.limit = limit;
    }

    public Query orderByChild(String child) {
        return new Query(path, child, equal, limit);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value, limit);
    }

    /**
     * No check here, and a limit of 0 or less cuts nothing, where Firebase throws
     * IllegalArgumentException for a limit below 1.
     */
    public Query limitToLast(int n) {
        return new Query(path, orderBy, equal, n);
    }

    /**
     * Does nothing here, where Firebase would keep this location's data downloaded even with no
     * listener attached.
     */
    public void keepSynced(boolean keep) {
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(key(), evaluate(FirebaseDatabase.root()));
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unlisten(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.unlisten(this, listener);
    }

    String key() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    String spec() {
        return String.join("/", path) + "|" + orderBy + "|" + equal + "|" + limit;
    }

    /** This query's result in the given tree: the node itself, or its matching children in order. */
    @SuppressWarnings("unchecked")
    Object evaluate(Object root) {
        Object node = FirebaseDatabase.get(root, path);
        if (orderBy == null && equal == null && limit == 0)
            return node;
        if (!(node instanceof Map) || (orderBy == null && equal != null))
            return null;
        final String[] by = orderBy == null ? new String[0] : FirebaseDatabase.split(orderBy);
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            Object v = FirebaseDatabase.get(e.getValue(), by);
            if (equal == null || equal.equals(v))
                children.add(e);
        }
        if (orderBy != null)
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int c = compareValues(FirebaseDatabase.get(a.getValue(), by), FirebaseDatabase.get(b.getValue(), by));
                    return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        if (limit > 0 && children.size() > limit)
            children = children.subList(children.size() - limit, children.size());
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children)
            result.put(e.getKey(), e.getValue());
        return result.isEmpty() ? null : result;
    }

    /** Missing values first, then false, true, numbers, strings, and objects last. */
    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0)
            return c;
        if (a instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String)
            return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null)
            return 0;
        if (v instanceof Boolean)
            return (Boolean) v ? 2 : 1;
        return v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }
}
