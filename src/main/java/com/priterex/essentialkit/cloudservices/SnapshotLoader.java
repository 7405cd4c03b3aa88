/*
 * Lists or opens saved games asynchronously through a SnapshotsClient for the last signed-in
 * Google account. Each call reports its outcome to the given listener from the task's completion
 * callback. A listener hears either onSuccess or onFailure, never both.
 */
package com.priterex.essentialkit.cloudservices;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.priterex.essentialkit.cloudservices.ICloudServices.ILoadSnapshotsListener;
import com.priterex.essentialkit.cloudservices.ICloudServices.IOpenSnapshotListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists and opens the signed-in player's saved games.
 */
public class SnapshotLoader
{
    private final Context context;

    public SnapshotLoader(Context context)
    {
        this.context = context;
    }

    private SnapshotsClient getSnapshotClient()
    {
        // Built anew on each call, so it follows whichever account signed in last; the account is
        // null when nobody has signed in.
        return Games.getSnapshotsClient(context, GoogleSignIn.getLastSignedInAccount(context));
    }

    /**
     * Hands the metadata of the saved games with the given names, or of all of them when no name
     * is given, to the listener in a list that it may consume.
     */
    public void loadSnapshots(String[] names, final ILoadSnapshotsListener listener)
    {
        // An empty names array means no filter.
        final List<String> wanted = Arrays.asList(names);
        // load(true) forces a reload from the server instead of a cached list.
        getSnapshotClient().load(true).addOnCompleteListener(task -> {
            if (!task.isSuccessful())
            {
                // Only the exception's message reaches the listener.
                listener.onFailure(task.getException().getMessage());
                return;
            }
            List<SnapshotMetadata> snapshots = new ArrayList<>();
            for (SnapshotMetadata metadata : task.getResult())
            {
                // Matched by unique name; e.g. names {"slot-1"} keeps only that game, while {}
                // keeps every game.
                if (wanted.isEmpty() || wanted.contains(metadata.getUniqueName()))
                    snapshots.add(metadata);
            }
            listener.onSuccess(snapshots);
        });
    }

    public void openSnapshot(final String name, boolean createIfNotFound, int conflictPolicy, final IOpenSnapshotListener listener)
    {
        getSnapshotClient().open(name, createIfNotFound, conflictPolicy).addOnCompleteListener(task -> {
            // A conflict that conflictPolicy left unresolved is reported as a failure, so the
            // listener never receives a conflicted snapshot.
            if (!task.isSuccessful())
                listener.onFailure(task.getException().getMessage());
            else if (task.getResult().isConflict())
                listener.onFailure("Snapshot " + name + " has a conflict");
            else
                listener.onSuccess(task.getResult().getData());
        });
    }
}
