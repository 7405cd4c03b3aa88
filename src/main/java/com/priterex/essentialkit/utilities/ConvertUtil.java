package com.priterex.essentialkit.utilities;

/**
 * Reads a stored value as a type: a value may come back from JSON as another number type, or as a
 * string.
 */
public class ConvertUtil
{
    public static boolean ToBoolean(Object value)
    {
        if (value instanceof Boolean)
            return (Boolean) value;
        return Boolean.parseBoolean(String.valueOf(value));
    }

    public static double ToDouble(Object value)
    {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        return Double.parseDouble(String.valueOf(value));
    }

    public static long ToLong(Object value)
    {
        if (value instanceof Number)
            return ((Number) value).longValue();
        return Long.parseLong(String.valueOf(value));
    }
}
