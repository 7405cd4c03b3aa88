/*
 * Receives a sign-in's outcome: the Google account, or the failure message.
 */
package com.priterex.essentialkit.socialauth;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public interface IAuthenticationListener
{
    void onSuccess(GoogleSignInAccount googleAccount);
    void onFailure(String message);
}
