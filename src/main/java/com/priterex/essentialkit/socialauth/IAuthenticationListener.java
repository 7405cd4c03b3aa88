package com.priterex.essentialkit.socialauth;

import com.google.android.gms.games.n;

public interface IAuthenticationListener
{
    void onSuccess(n googleAccount);
    void onFailure(String message);
}
