/*
 * Tells whether this process is in the foreground by reading its own importance.
 */
package com.priterex.essentialkit.utilities;

import android.app.ActivityManager;
import android.content.Context;

public class ApplicationUtil
{
    /**
     * Returns 1 while the app is in the foreground, else 0.
     */
    public static int getAppState(Context context)
    {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // getMyMemoryState fills info for the calling process, so any other importance, e.g.
        // visible, counts as 0.
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? 1 : 0;
    }
}
