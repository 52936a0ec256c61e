// Stand-in of Firebase Remote Config : FirebaseRemoteConfig, values come from the XML defaults only (no server).
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> values = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Reads a defaults XML resource: defaultsMap / entry / key, value. */
    public synchronized void setDefaultsAsync(int xmlResId) {
        // This is done at once and returns nothing, where Firebase returns a Task; a bad resource
        // throws IllegalStateException here.
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = FirebaseApp.context().getResources().getXml(xmlResId)) {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        read.put(key, value == null ? "" : value);
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("Cannot read remote config defaults " + xmlResId, e);
        }
        values.clear();
        values.putAll(read);
    }

    public synchronized String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key) {
        String value = getString(key).trim().toLowerCase(java.util.Locale.ROOT);
        // Firebase also takes "t" as true, but here only these five spellings count; anything else
        // is false.
        return value.equals("true") || value.equals("1") || value.equals("yes")
            || value.equals("y") || value.equals("on");
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
