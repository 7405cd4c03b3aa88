// Stand-in for a saved game's metadata in Google Play Games, which is not served here: not the
// real library.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final String uniqueName;
    private final long playedTime;

    public SnapshotMetadata(String uniqueName, long playedTime) {
        this.uniqueName = uniqueName;
        this.playedTime = playedTime;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    /** The played time in milliseconds, -1 when unknown. */
    public long getPlayedTime() {
        return playedTime;
    }
}
