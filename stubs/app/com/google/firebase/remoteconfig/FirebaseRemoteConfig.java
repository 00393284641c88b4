/*
 * Small working replacement for Firebase Remote Config (Firebase is not served here, and its
 * server can't be reached). Defaults come from the app's XML resource (a defaultsMap of
 * entry/key/value); the published config is a JSON object file named by the system property
 * FETCH_SOURCE_PROPERTY, which fetchAndActivate reads and activates. Without the property a fetch
 * activates nothing new. Values: the activated one, else the default, else "" / false.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class FirebaseRemoteConfig {

    /** System property naming the JSON file that holds the published config. */
    public static final String FETCH_SOURCE_PROPERTY = "remoteconfig.source";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> activated = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return new Task<>(null, null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser xml = applicationContext().getResources().getXml(resourceId)) {
            Map<String, String> parsed = new HashMap<>();
            String tag = null, key = null, value = null;
            for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = xml.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = xml.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = xml.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(xml.getName()) && key != null) {
                        parsed.put(key, value != null ? value : "");
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
            defaults.putAll(parsed);
            return new Task<>(null, null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }

    /** Succeeds with true when the fetched config differs from the one active before. */
    public Task<Boolean> fetchAndActivate() {
        String source = System.getProperty(FETCH_SOURCE_PROPERTY);
        if (source == null) {
            return new Task<>(false, null);
        }
        try {
            JSONObject published = new JSONObject(new String(Files.readAllBytes(Paths.get(source)), StandardCharsets.UTF_8));
            Map<String, String> fetched = new HashMap<>();
            for (Iterator<String> keys = published.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetched.put(key, published.getString(key));
            }
            boolean changed = !fetched.equals(activated);
            activated = fetched;
            return new Task<>(changed, null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }

    public String getString(String key) {
        String value = activated.containsKey(key) ? activated.get(key) : defaults.get(key);
        return value != null ? value : "";
    }

    public boolean getBoolean(String key) {
        return getString(key).trim().matches("(?i)1|true|t|yes|y|on");
    }

    /** The app's context, as Firebase finds it when the app starts. */
    private static Context applicationContext() throws ReflectiveOperationException {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
