// Stand-in for Google Play Games' entry point, which is not served here: not the real library.
package com.google.android.gms.games;

import android.content.Context;

public class g {
    /** The saved-games client of the account. */
    public static v e(Context context, n account) {
        return new v(account);
    }
}
