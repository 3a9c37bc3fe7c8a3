/*
 * Stores strings, and Serializable objects as Base64 text of their serialized bytes, under keys,
 * and reads a missing key back as empty text or null rather than throwing.
 */
package com.taldemex.usims.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reads and writes the default preference file, which UserStore.clearAllPreferenceData wipes.
 */
public class SharedPrefsHelper {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getStringPrefsValue(Context context, String key) {
        // The "" default makes a missing key and a stored empty string look the same to callers.
        String value = prefs(context).getString(key, "");
        return value == null ? "" : value;
    }

    public static void updateSharedPrefs(Context context, String key, String value) {
        // apply writes to disk in the background, while reads right after see the new value from
        // memory.
        prefs(context).edit().putString(key, value).apply();
    }

    // The object must be Serializable; it is kept as Base64 text of its serialized form.
    public static void updateObjectValue(Context context, String key, Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            // Closing flushes the object stream into the byte buffer, which must happen before its
            // bytes are taken.
            out.close();
            // NO_WRAP encoding here matches the NO_WRAP decoding in getObjectPrefsValue.
            updateSharedPrefs(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            // An object that cannot be serialized is printed and nothing is stored, so any earlier
            // value under the key stays.
            e.printStackTrace();
        }
    }

    public static Object getObjectPrefsValue(Context context, String key) {
        String value = getStringPrefsValue(context, key);
        // Empty text means nothing was stored, so null comes back without decoding.
        if (value.isEmpty()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (Exception e) {
            // Text that is not Base64, or bytes whose class no longer deserializes, also give
            // null.
            e.printStackTrace();
            return null;
        }
    }
}
