/*
 * Wraps one private SharedPreferences file held in a static field that init must set before any
 * other call. Writes use apply, so the in-memory values change at once and reach disk in the
 * background. Objects are stored as Java serialization turned into a Base64 string under an
 * ordinary string key, and read back the same way.
 */
package com.quavivio.app.framework.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The app's settings file, opened by init().
 */
public class PrefsUtil {
    /**
     * Null until init runs; any read or write before that throws NullPointerException.
     */
    private static SharedPreferences prefs;

    public static void init(Context context) {
        // The application context keeps the preferences from holding an activity.
        prefs = context.getApplicationContext().getSharedPreferences("all_online_prefs", Context.MODE_PRIVATE);
    }

    public static void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * putBoolean and putInt forward to the put overloads, so both names write the same entries.
     */
    public static void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public static void putInt(String key, int value) {
        put(key, value);
    }

    public static void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * Reading a key with a getter of another type than it was written with throws
     * ClassCastException.
     */
    public static long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /** Keeps a Serializable object under the key. */
    public static void putObject(String key, Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // The cast makes a value that is not Serializable fail with ClassCastException rather
            // than the IllegalArgumentException below; a field that cannot be serialized reaches
            // the catch as an IOException.
            out.writeObject((Serializable) value);
            // Closing flushes the stream, so toByteArray holds the whole object.
            out.close();
            put(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            throw new IllegalArgumentException("not serializable: " + value, e);
        }
    }

    /** The object kept under the key, or null (none, or of a class that no longer reads). */
    public static Object getObject(String key) {
        String s = prefs.getString(key, null);
        if (s == null) {
            return null;
        }
        try {
            // IllegalArgumentException comes from Base64.decode of text that is not Base64, such
            // as a plain string saved by put under the same key; a changed class fails as an
            // IOException.
            return new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.NO_WRAP))).readObject();
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }
}
