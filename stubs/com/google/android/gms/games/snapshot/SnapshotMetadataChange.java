// Stand-in for a saved game's metadata change in Google Play Games, which is not served here: not
// the real library.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    private final Long playedTimeMillis;

    private SnapshotMetadataChange(Long playedTimeMillis) {
        this.playedTimeMillis = playedTimeMillis;
    }

    /** The new played time, or null to keep it. */
    public Long getPlayedTimeMillis() {
        return playedTimeMillis;
    }

    public static class Builder {
        private Long playedTimeMillis;

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            this.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(playedTimeMillis);
        }
    }
}
