package com.priterex.essentialkit.cloudservices;

import android.content.Context;

import com.google.android.gms.games.snapshot.e;
import com.google.android.gms.games.v;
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

    private v getSnapshotClient()
    {
        return com.google.android.gms.games.g.e(context, com.google.android.gms.auth.api.signin.a.b(context));
    }

    /**
     * Hands the metadata of the saved games with the given names, or of all of them when no name
     * is given, to the listener in a list that it may consume.
     */
    public void loadSnapshots(String[] names, final ILoadSnapshotsListener listener)
    {
        final List<String> wanted = Arrays.asList(names);
        getSnapshotClient().load(true).addOnCompleteListener(task -> {
            if (!task.isSuccessful())
            {
                listener.onFailure(task.getException().getMessage());
                return;
            }
            List<e> snapshots = new ArrayList<>();
            for (e metadata : task.getResult())
            {
                if (wanted.isEmpty() || wanted.contains(metadata.F1()))
                    snapshots.add(metadata);
            }
            listener.onSuccess(snapshots);
        });
    }

    public void openSnapshot(final String name, boolean createIfNotFound, int conflictPolicy, final IOpenSnapshotListener listener)
    {
        getSnapshotClient().B(name, createIfNotFound, conflictPolicy).addOnCompleteListener(task -> {
            if (!task.isSuccessful())
                listener.onFailure(task.getException().getMessage());
            else if (task.getResult().c())
                listener.onFailure("Snapshot " + name + " has a conflict");
            else
                listener.onSuccess(task.getResult().b());
        });
    }
}
