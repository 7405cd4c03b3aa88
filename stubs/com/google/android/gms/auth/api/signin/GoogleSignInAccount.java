// Stand-in for a signed-in Google account, which is not served here: not the real library. Its id
// stands for the player's.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id;

    public GoogleSignInAccount(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
