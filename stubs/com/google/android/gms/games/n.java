// Stand-in for a Google Play Games account, which is not served here: not the real library.
package com.google.android.gms.games;

public class n {
    private final String playerId;

    public n(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerId() {
        return playerId;
    }
}
