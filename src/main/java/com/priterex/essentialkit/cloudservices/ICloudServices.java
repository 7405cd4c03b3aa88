/*
 * Groups the callback interfaces that the cloud services report through: setting up,
 * synchronising, opening, closing and listing saved games, reading their contents, and changes
 * made from outside or by a switch of player. Each operation gets its own listener, so each call
 * site receives only the outcomes that apply to it.
 */
package com.priterex.essentialkit.cloudservices;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;

import java.util.List;

import org.json.JSONObject;

public interface ICloudServices
{
    interface IActionCompleteListener
    {
        void onComplete();
    }

    interface IInitialiseListener
    {
        void onSuccess();
        void onFailed(String error);
    }

    interface ISyncronizeListener
    {
        void onSuccess();
        void onFailure(String error);
    }

    interface IOpenSnapshotListener
    {
        void onSuccess(Snapshot openedSnapshot);
        void onFailure(String errorDescription);
    }

    interface ICloseSnapshotListener
    {
        void onSuccess();
        void onFailure(String errorDescription);
    }

    interface ILoadSnapshotsListener
    {
        void onSuccess(List<SnapshotMetadata> snapshots);
        void onFailure(String errorDescription);
    }

    interface ILoadSnapshotsContentsListener
    {
        void onSuccess(JSONObject contents);
    }

    interface IExternalDataChangedListener
    {
        /**
         * changedKeys may be empty, as the tests expect for UserChange.
         */
        void onChange(ExternalChangeReason reason, String[] changedKeys);
    }

    interface IOnUserChangedListener
    {
        /**
         * playerId is the id of the account now signed in.
         */
        void onChange(String playerId);
    }
}
