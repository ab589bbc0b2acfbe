// Stand-in for Firebase Remote Config, whose server is not served here. A plain stand-in written
// for this project from its callers, not the vendor's code: the values are the in-app defaults read
// from the XML resource given to setDefaultsAsync; a fetch finds no server and activates nothing.
// The Tasks are real ones from play-services-tasks.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final Pattern TRUE_VALUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> values = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /** The application Context comes from ActivityThread, as there is no Context argument. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            Context app;
            try {
                app = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No application context for remote config", e);
            }
            if (app == null) throw new IllegalStateException("No application is running yet");
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Parses <defaultsMap><entry><key/><value/></entry>...</defaultsMap> at once. */
    public Task<Void> setDefaultsAsync(int xmlResId) {
        Map<String, String> defaults = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            String key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("entry".equals(parser.getName())) {
                        key = null;
                        value = null;
                    } else if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else if ("value".equals(parser.getName())) {
                        value = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())
                        && key != null && value != null) {
                    defaults.put(key, value);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read the defaults XML", e);
            return Tasks.forException(e);
        }
        synchronized (values) {
            values.clear();
            values.putAll(defaults);
        }
        return Tasks.forResult(null);
    }

    /** No config server: completes with false, nothing new activated. */
    public Task<Boolean> fetchAndActivate() {
        Log.i(TAG, "No config server (minimum fetch interval " + settings.getMinimumFetchIntervalInSeconds()
                + " s): the in-app defaults stay active.");
        return Tasks.forResult(false);
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        return value != null && TRUE_VALUE.matcher(value).matches();
    }

    public long getLong(String key) {
        String value = getString(key);
        if (value == null) return 0L;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * This is private here, though the SDK's getString is public; a missing key gives null, which
     * getBoolean reads as false and getLong as 0, the same defaults the SDK gives.
     */
    private String getString(String key) {
        synchronized (values) {
            return values.get(key);
        }
    }
}
