// Stand-in for a saved game's metadata change in Google Play Games, which is not served here: not
// the real library.
package com.google.android.gms.games.snapshot;

public class g {
    private final Long playedTime;

    private g(Long playedTime) {
        this.playedTime = playedTime;
    }

    /** The new played time, or null to keep it. */
    public Long getPlayedTime() {
        return playedTime;
    }

    public static class a {
        private Long playedTime;

        public a c(long playedTime) {
            this.playedTime = playedTime;
            return this;
        }

        public g a() {
            return new g(playedTime);
        }
    }
}
