package com.almeren.client.util;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Holds one Serializable object (the current panel user) in memory and in a file, so it survives
 * restarts. init must run first, at application start.
 */
public final class ObjectCache {

    private static final String logTag = "ObjectCache";
    /**
     * Stays null until init runs, so getInstance returns null before then and clear does nothing.
     */
    private static ObjectCache instance;

    private final File file;
    public Object value;

    private ObjectCache(File file) {
        this.file = file;
    }

    /**
     * Loads the stored object, if any, into value.
     */
    public static void init(Context context) {
        instance = new ObjectCache(new File(context.getFilesDir(), "object_cache"));
        instance.value = instance.load();
    }

    public static ObjectCache getInstance() {
        return instance;
    }

    /**
     * Deletes the stored object.
     */
    public static void clear() {
        if (instance != null) {
            instance.save(null);
        }
    }

    /**
     * Keeps the object and writes it to the file; null deletes the file.
     */
    public void save(Object object) {
        // The in-memory value is set before the write, so it holds the new object even when
        // writing the file fails.
        value = object;
        if (object == null) {
            // A file that is already absent is fine here, because load treats a missing file as no
            // stored object.
            file.delete();
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (IOException e) {
            Crashlytics.log(Log.ERROR, logTag, "Unable to save cached object");
            Crashlytics.logException(e);
        }
    }

    private Object load() {
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Crashlytics.log(Log.ERROR, logTag, "Unable to load cached object");
            Crashlytics.logException(e);
            // An unreadable file gives null, so the app starts as if nothing was stored; the file
            // itself stays on disk.
            return null;
        }
    }
}
