/*
 * Keeps one shared instance built on the application context. Every registered listener receives
 * each sign-in outcome. Whether someone is signed in, and their id, are read from the last
 * signed-in account.
 */
package com.priterex.essentialkit.socialauth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs the player in through Google's sign-in. One instance per app.
 */
public class GoogleAuth
{
    private static GoogleAuth instance;

    private final Context context;
    private final List<IAuthenticationListener> listeners = new ArrayList<>();

    private GoogleAuth(Context context)
    {
        this.context = context;
    }

    public static synchronized GoogleAuth getInstance(Context context)
    {
        // Only the first call's context is used, and only its application context, so no Activity
        // is kept alive; later callers' contexts are ignored.
        if (instance == null)
            instance = new GoogleAuth(context.getApplicationContext());
        return instance;
    }

    public boolean hasLastSignedInAccount()
    {
        return GoogleSignIn.getLastSignedInAccount(context) != null;
    }

    public void addListener(IAuthenticationListener listener)
    {
        // Duplicates are ignored, so a listener is called once per sign-in.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void Authenticate(boolean silent)
    {
        GoogleSignIn.signIn(context, silent).addOnCompleteListener(task -> {
            // Walks a copy, so a listener can register others while it is being called without a
            // ConcurrentModificationException.
            for (IAuthenticationListener listener : new ArrayList<>(listeners))
            {
                if (task.isSuccessful())
                    listener.onSuccess(task.getResult());
                else
                    listener.onFailure(task.getException().getMessage());
            }
        });
    }

    public String getPlayerId()
    {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        // Null when nobody has signed in.
        return account == null ? null : account.getId();
    }
}
