package com.priterex.essentialkit.cloudservices;

import com.priterex.essentialkit.utilities.Logger;
import com.priterex.essentialkit.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved values as JSON, with a tag and a version code. Each change is saved to the data store
 * and marks its key dirty until the server confirms a commit.
 */
public class SnapshotData
{
    private static final String TAG_KEY        = "tag";
    private static final String VERSION_KEY    = "version";
    private static final String DATA_KEY       = "data";
    private static final String DIRTY_KEY      = "dirty";

    private final IDataStore dataStore;
    private Map<String, Object> values         = new HashMap<>();
    private final Set<String> dirtyKeys        = new HashSet<>();
    private long tag;
    private int versionCode;

    public SnapshotData(IDataStore dataStore)
    {
        this.dataStore = dataStore;
        String content = dataStore.load();
        if (StringUtil.isNullOrEmpty(content))
            return;
        try {
            read(new JSONObject(content));
        } catch (JSONException e) {
            Logger.error("Unable to read the stored snapshot data : " + e);
        }
    }

    /**
     * Reads what toString(true) wrote. An empty array, as a new saved game holds, reads as empty.
     */
    public void load(byte[] data) throws JSONException
    {
        read(new JSONObject(data.length == 0 ? "{}" : new String(data, StringUtil.CHAR_SET)));
        save();
    }

    /**
     * Replaces everything with the given values.
     */
    public void load(JSONObject data)
    {
        read(new JSONObject(Collections.singletonMap(DATA_KEY, data)));
        save();
    }

    private void read(JSONObject json)
    {
        tag         = json.optLong(TAG_KEY);
        versionCode = json.optInt(VERSION_KEY);
        values.clear();
        JSONObject data = json.optJSONObject(DATA_KEY);
        if (data != null)
        {
            for (Iterator<String> keys = data.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                values.put(key, data.opt(key));
            }
        }
        dirtyKeys.clear();
        JSONArray dirty = json.optJSONArray(DIRTY_KEY);
        for (int i = 0; dirty != null && i < dirty.length(); i++)
            dirtyKeys.add(dirty.optString(i));
    }

    private void save()
    {
        dataStore.save(toJson(true).toString());
    }

    private JSONObject toJson(boolean withDirtyKeys)
    {
        Map<String, Object> json = new HashMap<>();
        json.put(TAG_KEY, tag);
        json.put(VERSION_KEY, versionCode);
        json.put(DATA_KEY, new JSONObject(values));
        if (withDirtyKeys)
            json.put(DIRTY_KEY, new JSONArray(dirtyKeys));
        return new JSONObject(json);
    }

    public void setValue(String key, Object value)
    {
        values.put(key, value);
        dirtyKeys.add(key);
        save();
    }

    public Object getValue(String key)
    {
        return values.get(key);
    }

    public void remove(String key)
    {
        if (values.remove(key) != null)
        {
            dirtyKeys.add(key);
            save();
        }
    }

    /**
     * A copy of the keys, all of them or only those changed since the last commit, so that keys
     * can be removed while it is walked.
     */
    public Iterator<String> getKeys(boolean dirtyOnly)
    {
        return new ArrayList<>(dirtyOnly ? dirtyKeys : values.keySet()).iterator();
    }

    public boolean isWriteDirty()
    {
        return !dirtyKeys.isEmpty();
    }

    public void clearDirtyFlags()
    {
        dirtyKeys.clear();
        save();
    }

    public long getTag()
    {
        return tag;
    }

    public void setTag(long tag)
    {
        this.tag = tag;
        save();
    }

    public boolean hasSameTag(SnapshotData other)
    {
        return tag == other.tag;
    }

    public void setVersionCode(int versionCode)
    {
        this.versionCode = versionCode;
        save();
    }

    /**
     * The keys whose values this snapshot holds differently from other. Keys that other changed
     * and has not committed yet are left out unless includeDirty is set, as updateFrom keeps
     * other's values for them.
     */
    public List<String> getChangedKeys(SnapshotData other, boolean includeDirty)
    {
        Set<String> keys = new HashSet<>(values.keySet());
        keys.addAll(other.values.keySet());
        List<String> changedKeys = new ArrayList<>();
        for (String key : keys)
        {
            if (!toText(values.get(key)).equals(toText(other.values.get(key))) && (includeDirty || !other.dirtyKeys.contains(key)))
                changedKeys.add(key);
        }
        return changedKeys;
    }

    // As JSON writes it, so that 2, 2L and 2.0 read alike.
    private static String toText(Object value)
    {
        return new JSONArray().put(value).toString();
    }

    /**
     * Takes the external values and tag, but keeps the changes not committed yet, so that they are
     * committed next.
     */
    public void updateFrom(SnapshotData external)
    {
        Map<String, Object> merged = new HashMap<>(external.values);
        for (String key : dirtyKeys)
        {
            if (values.containsKey(key))
                merged.put(key, values.get(key));
            else
                merged.remove(key);
        }
        values      = merged;
        tag         = external.tag;
        versionCode = external.versionCode;
        save();
    }

    @Override
    public String toString()
    {
        return new JSONObject(values).toString();
    }

    public String toString(boolean withTag)
    {
        return withTag ? toJson(false).toString() : toString();
    }
}
