package com.lormerex.museumsiam.SupportingFiles;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's language ("th" or "en"), kept in the default preferences, and its texts, read from
 * assets/localization/<language>.json.
 */
public class LocalizationSystem {
    private static final String PREFERENCE = "defaultPreference";
    private static final String KEY_LANGUAGE = "language";
    private static final HashMap<String, JSONObject> texts = new HashMap<String, JSONObject>();

    /**
     * The chosen language, or on first run the device's: Thai gives "th", anything else "en".
     */
    public static String getLanguage(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        String language = pref.getString(KEY_LANGUAGE, null);
        if (language == null) {
            language = Locale.getDefault().getLanguage().equals("th") ? "th" : "en";
        }
        return language;
    }

    public static void setLanguage(String language, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE).edit();
        editor.putString(KEY_LANGUAGE, language);
        editor.commit();
    }

    /**
     * The text for key in the current language; the key itself when the file lacks it.
     */
    public static String localizedString(String key, Context context) {
        String language = getLanguage(context);
        synchronized (texts) {
            if (!texts.containsKey(language)) {
                try {
                    InputStream in = context.getAssets().open("localization/" + language + ".json");
                    byte[] data = new byte[in.available()];
                    int read = 0;
                    while (read < data.length) {
                        read += in.read(data, read, data.length - read);
                    }
                    in.close();
                    texts.put(language, new JSONObject(new String(data, "UTF-8")));
                } catch (IOException | JSONException e) {
                    throw new IllegalStateException("No texts for language " + language, e);
                }
            }
            return texts.get(language).optString(key, key);
        }
    }
}
