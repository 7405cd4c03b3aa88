/*
 * Writes to the Android log at debug, warning or error level, all under one tag so the messages
 * can be filtered together.
 */
package com.priterex.essentialkit.utilities;

import android.util.Log;

public class Logger
{
    private static final String TAG = "EssentialKit";

    public static void debug(String message)
    {
        Log.d(TAG, message);
    }

    public static void warning(String message)
    {
        Log.w(TAG, message);
    }

    public static void error(String message)
    {
        Log.e(TAG, message);
    }
}
