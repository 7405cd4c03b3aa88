/*
 * Holds the UTF-8 charset used for snapshot bytes, and a null-or-empty check.
 */
package com.priterex.essentialkit.utilities;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringUtil
{
    public static final Charset CHAR_SET = StandardCharsets.UTF_8;

    public static boolean isNullOrEmpty(String value)
    {
        return value == null || value.isEmpty();
    }
}
