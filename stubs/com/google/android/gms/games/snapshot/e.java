// Stand-in for a saved game's metadata in Google Play Games, which is not served here: not the
// real library.
package com.google.android.gms.games.snapshot;

public class e {
    private final String name;
    private final long playedTime;

    public e(String name, long playedTime) {
        this.name = name;
        this.playedTime = playedTime;
    }

    public String F1() {
        return name;
    }

    /** The played time in milliseconds, -1 when unknown. */
    public long E() {
        return playedTime;
    }
}
