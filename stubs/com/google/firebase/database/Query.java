// Stand-in written for this project for Firebase Realtime Database's Query (firebase-database is not served by Maven).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    private static final String BY_KEY = "$key";
    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy;
    private final Object equalTo;
    private final int limitToLast;

    Query(FirebaseDatabase db, List<String> path, String orderBy, Object equalTo, int limitToLast) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
        this.limitToLast = limitToLast;
    }

    /**
     * Calling an orderBy method again just replaces the order here, where the real Query throws.
     */
    public Query orderByChild(String child) {
        return new Query(db, path, child, equalTo, limitToLast);
    }

    public Query orderByKey() {
        return new Query(db, path, BY_KEY, equalTo, limitToLast);
    }

    public Query equalTo(double value) {
        return new Query(db, path, orderBy, value, limitToLast);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderBy, value, limitToLast);
    }

    public Query limitToLast(int limit) {
        return new Query(db, path, orderBy, equalTo, limit);
    }

    /** Reads now; delivers later on the main thread. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), filter(db.read(path)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private Object filter(Object node) {
        // Without an orderBy call, equalTo and limitToLast are ignored and every child is
        // returned; the real Query still applies them, in its default priority order.
        if (orderBy == null || !(node instanceof Map)) return node;
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        children.sort((a, b) -> {
            int c = compare(orderValue(a), orderValue(b));
            return c != 0 ? c : a.getKey().compareTo(b.getKey());
        });
        if (equalTo != null) children.removeIf(e -> compare(orderValue(e), equalTo) != 0);
        if (limitToLast > 0 && children.size() > limitToLast) children = children.subList(children.size() - limitToLast, children.size());
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) result.put(e.getKey(), e.getValue());
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        if (orderBy.equals(BY_KEY)) return child.getKey();
        Object value = child.getValue();
        for (String s : FirebaseDatabase.split(orderBy)) value = value instanceof Map ? ((Map<?, ?>) value).get(s) : null;
        return value;
    }

    /** Firebase's order: missing, false, true, numbers, strings, objects. */
    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        return v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    private static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }
}
