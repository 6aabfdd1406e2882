// Stand-in written for this project for Firebase Realtime Database (com.google.firebase:firebase-database),
// which Maven does not serve. The data is a tree held in this process: null, a leaf (String, Long, Double,
// Boolean) or a TreeMap of children. With persistence on it is kept in filesDir/firebase-database.json.
package com.google.firebase.database;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long lastPushTime;
    private static int pushCount;

    private boolean persistent;
    private File loadedFrom;
    private Object root;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /**
     * Can be called at any time and only makes the next access reload from the files folder; the
     * real database throws if this is called after the instance has been used.
     */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        persistent = enabled;
        loadedFrom = null;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    /**
     * Splits on '/' and drops empty parts, but checks no characters; the real database rejects
     * paths that hold '.', '#', '$', '[' or ']'.
     */
    static List<String> split(String path) {
        List<String> list = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) list.add(s);
        }
        return list;
    }

    /** A key that is unique and sorts by creation time: 8 chars of time, 4 of a counter, 8 random. */
    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        pushCount = now == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = now;
        char[] c = new char[20];
        for (int i = 7; i >= 0; i--, now >>= 6) c[i] = KEY_CHARS.charAt((int) (now & 63));
        for (int i = 11, n = pushCount; i >= 8; i--, n >>= 6) c[i] = KEY_CHARS.charAt(n & 63);
        for (int i = 12; i < 20; i++) c[i] = KEY_CHARS.charAt(RANDOM.nextInt(64));
        return new String(c);
    }

    /** A copy of the node at path. */
    synchronized Object read(List<String> path) {
        // This path always reads true here; the real database reports whether it is connected at
        // that moment.
        if (path.size() == 2 && path.get(0).equals(".info") && path.get(1).equals("connected")) return Boolean.TRUE;
        load();
        Object node = root;
        for (String s : path) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return toValue(node);
    }

    /** Sets each path to its value (null removes), then saves; the task completes after that. */
    synchronized Task<Void> write(Map<List<String>, Object> updates) {
        // The returned task is already complete when write returns, since the tree is changed and
        // saved first; the real database completes it once the server confirms the write.
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        try {
            load();
            for (Map.Entry<List<String>, Object> e : updates.entrySet()) {
                root = put(root, e.getKey(), 0, toValue(e.getValue()));
            }
            if (loadedFrom != null) {
                try (FileOutputStream out = new FileOutputStream(loadedFrom)) {
                    out.write(new JSONObject().put("root", JSONObject.wrap(root)).toString().getBytes("UTF-8"));
                }
            }
            result.setResult(null);
        } catch (Exception e) {
            result.setException(e);
        }
        return result.getTask();
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        if (value == null && !(node instanceof Map)) return node;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>();
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** Loads the persisted tree once per files folder (a new Robolectric application gets its own). */
    private void load() {
        if (!persistent) return;
        Context context;
        try {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (context == null) return;
        File file = new File(context.getFilesDir(), "firebase-database.json");
        if (file.equals(loadedFrom)) return;
        loadedFrom = file;
        root = null;
        if (!file.exists()) return;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] bytes = new byte[(int) file.length()];
            in.readFully(bytes);
            root = fromJson(new JSONObject(new String(bytes, "UTF-8")).opt("root"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object fromJson(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new TreeMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof Integer || json instanceof Long) return ((Number) json).longValue();
        return json == JSONObject.NULL ? null : json;
    }

    /** Converts what the app stores (boxed primitives, strings, maps, beans) to tree nodes, copying maps. */
    static Object toValue(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Long || o instanceof Double) return o;
        if (o instanceof Float) return ((Float) o).doubleValue();
        if (o instanceof Number) return ((Number) o).longValue();
        Map<String, Object> map = new TreeMap<>();
        try {
            if (o instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) putIfNotNull(map, (String) e.getKey(), toValue(e.getValue()));
            } else {
                // Reads beans only through public getters and is-methods, skipping public fields,
                // unlike the real Firebase mapper, which also writes public fields.
                for (Method m : o.getClass().getMethods()) {
                    String name = m.getName();
                    int p = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                    if (p == 0 || name.length() == p || name.equals("getClass") || m.getParameterTypes().length > 0
                            || m.getReturnType() == void.class || Modifier.isStatic(m.getModifiers())
                            || m.isAnnotationPresent(Exclude.class)) continue;
                    putIfNotNull(map, Character.toLowerCase(name.charAt(p)) + name.substring(p + 1), toValue(m.invoke(o)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        return map.isEmpty() ? null : map;
    }

    private static void putIfNotNull(Map<String, Object> map, String key, Object value) {
        if (value != null) map.put(key, value);
    }
}
