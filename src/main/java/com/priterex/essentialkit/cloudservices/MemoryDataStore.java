/*
 * Holds the content in memory only; load gives null before any save.
 */
package com.priterex.essentialkit.cloudservices;

public class MemoryDataStore implements IDataStore
{
    private String content;

    @Override
    public String load()
    {
        return content;
    }

    @Override
    public void save(String content)
    {
        this.content = content;
    }
}
