// Stand-in for Google's sign-in, which is not served here: not the real library. The account that
// the device's user picks in Google's screen is set with pickAccount; signOut signs it out.
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    private static GoogleSignInAccount pickedAccount;
    private static GoogleSignInAccount signedInAccount;

    public static synchronized void pickAccount(String id) {
        pickedAccount = id == null ? null : new GoogleSignInAccount(id);
    }

    public static synchronized void signOut() {
        signedInAccount = null;
    }

    /** The signed-in account, or null. */
    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedInAccount;
    }

    /** Signs in the picked account, silently or through Google's screen. */
    public static synchronized Task<GoogleSignInAccount> signIn(Context context, boolean silent) {
        if (pickedAccount == null)
            return Tasks.forException(new Exception(silent ? "Sign-in required" : "No account was picked"));
        signedInAccount = pickedAccount;
        return Tasks.forResult(signedInAccount);
    }
}
