/*
 * Stores serializable values by key in one file that holds a serialized HashMap. Each read
 * deserializes the whole file, and each write reloads it, changes it and rewrites it. All of this
 * runs under one lock on the Persistence class that every instance shares, so concurrent changes
 * to the file do not drop each other's keys. A missing or unreadable file reads as an empty map.
 */
package com.ea.nimble;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

/**
 * A component's stored values, kept with their types in one file of the application. Every change
 * is written at once; storing null removes the key.
 */
public class Persistence {
    private static final String TAG = "Persistence";

    public enum Storage {
        DOCUMENT
    }

    private final File file;

    Persistence(File file) {
        this.file = file;
    }

    public Serializable getValue(String key) {
        synchronized (Persistence.class) {
            return load().get(key);
        }
    }

    public String getStringValue(String key) {
        Serializable value = getValue(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * The id stored under the key; a new random one is made and stored on first use.
     */
    String getOrMakeId(String key) {
        // The check and the store share one hold of the class lock, which setValue re-enters, so
        // two first calls get the same id.
        synchronized (Persistence.class) {
            String id = getStringValue(key);
            if (id == null) {
                id = UUID.randomUUID().toString();
                setValue(key, id);
            }
            return id;
        }
    }

    public void setValue(String key, Serializable value) {
        synchronized (Persistence.class) {
            HashMap<String, Serializable> values = load();
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
            // A failed write is only logged; the caller is not told.
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(values);
            } catch (IOException e) {
                Log.Helper.LOGES(TAG, "Unable to write " + file + ": " + e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, Serializable> load() {
        // A damaged file is logged and read as empty, so the next setValue overwrites it with just
        // that one key.
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (HashMap<String, Serializable>) in.readObject();
            } catch (Exception e) {
                Log.Helper.LOGES(TAG, "Unable to read " + file + ": " + e);
            }
        }
        return new HashMap<String, Serializable>();
    }
}
