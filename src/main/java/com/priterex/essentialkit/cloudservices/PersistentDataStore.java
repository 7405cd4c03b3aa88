/*
 * Stores one string under a fixed key in a private SharedPreferences file, so it outlives the
 * process; each name gives a separate file.
 */
package com.priterex.essentialkit.cloudservices;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the content in the app's SharedPreferences of the given name.
 */
public class PersistentDataStore implements IDataStore
{
    private static final String CONTENT_KEY = "content";

    private final SharedPreferences preferences;

    public PersistentDataStore(Context context, String name)
    {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public String load()
    {
        // Null when nothing was saved yet, which SnapshotData reads as empty.
        return preferences.getString(CONTENT_KEY, null);
    }

    @Override
    public void save(String content)
    {
        // apply writes to disk in the background, while load sees the new value at once.
        preferences.edit().putString(CONTENT_KEY, content).apply();
    }
}
