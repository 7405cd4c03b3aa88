// Stand-in for Google Play Games' saved-games client and its server, which are not served here: not
// the real library. Each player's saved games are kept in memory for the process;
// storeFromOtherDevice stores another device's copy of one.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_LONGEST_PLAYTIME = 1;
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    private static final Map<String, Map<String, Snapshot>> savedGames = new HashMap<>();
    private static final Map<String, Map<String, Snapshot>> otherDeviceCopies = new HashMap<>();

    private final GoogleSignInAccount account;

    SnapshotsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * Stores another device's copy of a saved game: it becomes the saved game where the player has
     * none of that name, else the next open reports a conflict between the two.
     */
    public static synchronized void storeFromOtherDevice(String playerId, String name, byte[] contents, long playedTime) {
        Snapshot copy = new Snapshot(new SnapshotMetadata(name, playedTime), contents);
        (find(savedGames, playerId).containsKey(name) ? find(otherDeviceCopies, playerId) : find(savedGames, playerId)).put(name, copy);
    }

    private static Map<String, Snapshot> find(Map<String, Map<String, Snapshot>> copies, String playerId) {
        return copies.computeIfAbsent(playerId, id -> new HashMap<>());
    }

    private Map<String, Snapshot> games() {
        return find(savedGames, account.getId());
    }

    private static Snapshot copy(Snapshot snapshot) throws IOException {
        return new Snapshot(snapshot.getMetadata(), snapshot.getSnapshotContents().readFully());
    }

    /** Opens a saved game. This stand-in reports every other device's copy as a conflict, whatever the policy. */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        synchronized (SnapshotsClient.class) {
            Snapshot saved = games().get(name);
            if (saved == null && !createIfNotFound)
                return Tasks.forException(new Exception("Snapshot not found: " + name));
            if (saved == null) {
                saved = new Snapshot(new SnapshotMetadata(name, -1), new byte[0]);
                games().put(name, saved);
            }
            try {
                Snapshot other = find(otherDeviceCopies, account.getId()).get(name);
                if (other != null)
                    return Tasks.forResult(new DataOrConflict<>(null, new SnapshotConflict(name, copy(saved), copy(other))));
                return Tasks.forResult(new DataOrConflict<>(copy(saved), null));
            } catch (IOException ex) {
                return Tasks.forException(ex);
            }
        }
    }

    /** Commits an opened saved game with its metadata change. */
    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        synchronized (SnapshotsClient.class) {
            String name = snapshot.getMetadata().getUniqueName();
            SnapshotMetadata metadata = new SnapshotMetadata(name, change.getPlayedTimeMillis() != null ? change.getPlayedTimeMillis() : snapshot.getMetadata().getPlayedTime());
            try {
                games().put(name, new Snapshot(metadata, snapshot.getSnapshotContents().readFully()));
                snapshot.getSnapshotContents().close();
            } catch (IOException ex) {
                return Tasks.forException(ex);
            }
            return Tasks.forResult(metadata);
        }
    }

    /** Discards an opened saved game: nothing of it is kept. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        snapshot.getSnapshotContents().close();
        return Tasks.forResult(null);
    }

    /** Resolves a conflict with the given snapshot, which becomes the saved game. */
    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        synchronized (SnapshotsClient.class) {
            find(otherDeviceCopies, account.getId()).remove(conflictId);
            try {
                games().put(conflictId, copy(snapshot));
                DataOrConflict<Snapshot> resolved = new DataOrConflict<>(copy(snapshot), null);
                snapshot.getSnapshotContents().close();
                return Tasks.forResult(resolved);
            } catch (IOException ex) {
                return Tasks.forException(ex);
            }
        }
    }

    /** The intent of the saved-games screen. */
    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title));
    }

    /** The metadata of all the player's saved games. */
    public Task<List<SnapshotMetadata>> load(boolean forceReload) {
        synchronized (SnapshotsClient.class) {
            List<SnapshotMetadata> snapshots = new ArrayList<>();
            for (Snapshot snapshot : games().values())
                snapshots.add(snapshot.getMetadata());
            return Tasks.forResult(snapshots);
        }
    }

    /** The result of an open: the snapshot, or a conflict. */
    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }

        public T getData() {
            return data;
        }
    }

    /** A conflict between the server's snapshot and another device's. */
    public static class SnapshotConflict {
        private final String conflictId;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        SnapshotConflict(String conflictId, Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String getConflictId() {
            return conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        /** The contents to write a merged resolution into, the server's to start with. */
        public SnapshotContents getResolutionSnapshotContents() {
            return snapshot.getSnapshotContents();
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }
}
