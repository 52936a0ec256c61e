// Stand-in of Firebase Realtime Database : DatabaseReference, reads/writes the whole tree in files/firebase-database.json on each call.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    static final String FILE_NAME = "firebase-database.json";
    private static final Object LOCK = new Object();
    private static final Gson GSON = new Gson();
    /** Sorted in ASCII order, so keys compare as their times do. */
    private static final String KEY_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastKeyTime = -1;
    private static final int[] lastKeyRandom = new int[12];

    private final String[] path;

    DatabaseReference(String[] path) {
        this.path = path;
    }

    /**
     * Segment characters are not checked here, while Firebase's child rejects paths containing
     * '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String childPath) {
        List<String> segments = new ArrayList<>(Arrays.asList(path));
        for (String segment : childPath.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return new DatabaseReference(segments.toArray(new String[0]));
    }

    public DatabaseReference push() {
        return child(nextPushKey());
    }

    /** Stores the value by its fields (Gson); a String, Number or Boolean as a value; null removes. */
    public void setValue(Object value) {
        // The file is written before this returns, with no Task and no listeners told, where
        // Firebase returns a Task and writes in the background.
        JsonElement element = value == null ? null
            : value instanceof JsonElement ? ((JsonElement) value).deepCopy() : GSON.toJsonTree(value);
        element = pruneEmpty(element);
        synchronized (LOCK) {
            JsonElement root = readTree();
            if (path.length == 0) {
                root = element == null ? new JsonObject() : element;
            } else if (element == null) {
                remove(root, 0);
            } else {
                JsonObject node = asObject(root);
                root = node;
                for (int i = 0; i < path.length - 1; i++) {
                    JsonElement next = node.get(path[i]);
                    if (next == null || !next.isJsonObject()) {
                        next = new JsonObject();
                        node.add(path[i], next);
                    }
                    node = next.getAsJsonObject();
                }
                node.add(path[path.length - 1], element);
            }
            writeTree(root);
        }
    }

    /**
     * This returns nothing here, where Firebase returns a Task.
     */
    public void removeValue() {
        setValue(null);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }

    private static JsonObject asObject(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    /** Removes path[depth..] below node; returns true when node became empty. */
    private boolean remove(JsonElement node, int depth) {
        if (node == null || !node.isJsonObject()) {
            return false;
        }
        JsonObject object = node.getAsJsonObject();
        String key = path[depth];
        if (depth == path.length - 1 || remove(object.get(key), depth + 1)) {
            object.remove(key);
        }
        return object.size() == 0;
    }

    /** Drops JSON nulls and empty objects, as the database keeps no empty nodes. */
    private static JsonElement pruneEmpty(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement child = pruneEmpty(entry.getValue());
                if (child != null) {
                    out.add(entry.getKey(), child);
                }
            }
            return out.size() == 0 ? null : out;
        }
        return element;
    }

    private static File file() {
        return new File(FirebaseApp.context().getFilesDir(), FILE_NAME);
    }

    private static JsonElement readTree() {
        File file = file();
        if (!file.exists()) {
            return new JsonObject();
        }
        try {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private static void writeTree(JsonElement root) {
        File file = file();
        try {
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            Files.write(file.toPath(), GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    /** 8 chars of time then 12 random chars; within a process each key is greater than the last. */
    private static synchronized String nextPushKey() {
        long now = Math.max(System.currentTimeMillis(), lastKeyTime);
        boolean increment = now == lastKeyTime;
        if (increment) {
            int i = lastKeyRandom.length - 1;
            while (i >= 0 && lastKeyRandom[i] == KEY_CHARS.length() - 1) {
                lastKeyRandom[i--] = 0;
            }
            if (i >= 0) {
                lastKeyRandom[i]++;
            } else {
                now++;
                increment = false;
            }
        }
        if (!increment) {
            for (int i = 0; i < lastKeyRandom.length; i++) {
                lastKeyRandom[i] = RANDOM.nextInt(KEY_CHARS.length());
            }
        }
        lastKeyTime = now;
        char[] key = new char[20];
        long time = now;
        for (int i = 7; i >= 0; i--) {
            key[i] = KEY_CHARS.charAt((int) (time % KEY_CHARS.length()));
            time /= KEY_CHARS.length();
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = KEY_CHARS.charAt(lastKeyRandom[i]);
        }
        return new String(key);
    }
}
