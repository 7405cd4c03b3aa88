package com.priterex.essentialkit.cloudservices;

/**
 * Where a SnapshotData keeps its content.
 */
public interface IDataStore
{
    String load();
    void save(String content);
}
