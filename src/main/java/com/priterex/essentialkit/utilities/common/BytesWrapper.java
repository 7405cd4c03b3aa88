package com.priterex.essentialkit.utilities.common;

/**
 * Carries a byte array, which may be null, between the game engine and the features.
 */
public class BytesWrapper
{
    private final byte[] bytes;

    public BytesWrapper(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public byte[] getBytes()
    {
        return bytes;
    }
}
