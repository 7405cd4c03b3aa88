// Stand-in for Google Play Games' saved-games client and its server, which are not served here: not
// the real library. Each player's saved games are kept in memory for the process;
// storeFromOtherDevice stores another device's copy of one.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.snapshot.e;
import com.google.android.gms.games.snapshot.g;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class v {
    private static final Map<String, Map<String, com.google.android.gms.games.snapshot.a>> savedGames = new HashMap<>();
    private static final Map<String, Map<String, com.google.android.gms.games.snapshot.a>> otherDeviceCopies = new HashMap<>();

    private final n account;

    v(n account) {
        this.account = account;
    }

    /**
     * Stores another device's copy of a saved game: it becomes the saved game where the player has
     * none of that name, else the next open reports a conflict between the two.
     */
    public static synchronized void storeFromOtherDevice(String playerId, String name, byte[] contents, long playedTime) {
        com.google.android.gms.games.snapshot.a copy = new com.google.android.gms.games.snapshot.a(new e(name, playedTime), contents);
        (find(savedGames, playerId).containsKey(name) ? find(otherDeviceCopies, playerId) : find(savedGames, playerId)).put(name, copy);
    }

    private static Map<String, com.google.android.gms.games.snapshot.a> find(Map<String, Map<String, com.google.android.gms.games.snapshot.a>> copies, String playerId) {
        return copies.computeIfAbsent(playerId, id -> new HashMap<>());
    }

    private Map<String, com.google.android.gms.games.snapshot.a> games() {
        return find(savedGames, account.getPlayerId());
    }

    private static com.google.android.gms.games.snapshot.a copy(com.google.android.gms.games.snapshot.a snapshot) throws IOException {
        return new com.google.android.gms.games.snapshot.a(snapshot.a0(), snapshot.G1().R());
    }

    /** Opens a saved game. The stand-in reports every other device's copy as a conflict, whatever the policy. */
    public Task<a<com.google.android.gms.games.snapshot.a>> B(String name, boolean createIfNotFound, int conflictPolicy) {
        synchronized (v.class) {
            com.google.android.gms.games.snapshot.a saved = games().get(name);
            if (saved == null && !createIfNotFound)
                return Tasks.forException(new Exception("Snapshot not found: " + name));
            if (saved == null) {
                saved = new com.google.android.gms.games.snapshot.a(new e(name, -1), new byte[0]);
                games().put(name, saved);
            }
            try {
                com.google.android.gms.games.snapshot.a other = find(otherDeviceCopies, account.getPlayerId()).get(name);
                if (other != null)
                    return Tasks.forResult(new a<>(null, new b(name, copy(saved), copy(other))));
                return Tasks.forResult(new a<>(copy(saved), null));
            } catch (IOException ex) {
                return Tasks.forException(ex);
            }
        }
    }

    /** Commits an opened saved game with its metadata change. */
    public Task<e> i(com.google.android.gms.games.snapshot.a snapshot, g change) {
        synchronized (v.class) {
            String name = snapshot.a0().F1();
            e metadata = new e(name, change.getPlayedTime() != null ? change.getPlayedTime() : snapshot.a0().E());
            try {
                games().put(name, new com.google.android.gms.games.snapshot.a(metadata, snapshot.G1().R()));
                snapshot.G1().close();
            } catch (IOException ex) {
                return Tasks.forException(ex);
            }
            return Tasks.forResult(metadata);
        }
    }

    /** Discards an opened saved game: nothing of it is kept. */
    public Task<Void> y(com.google.android.gms.games.snapshot.a snapshot) {
        snapshot.G1().close();
        return Tasks.forResult(null);
    }

    /** Resolves a conflict with the given snapshot, which becomes the saved game. */
    public Task<a<com.google.android.gms.games.snapshot.a>> o(String conflictId, com.google.android.gms.games.snapshot.a snapshot) {
        synchronized (v.class) {
            find(otherDeviceCopies, account.getPlayerId()).remove(conflictId);
            try {
                games().put(conflictId, copy(snapshot));
                a<com.google.android.gms.games.snapshot.a> resolved = new a<>(copy(snapshot), null);
                snapshot.G1().close();
                return Tasks.forResult(resolved);
            } catch (IOException ex) {
                return Tasks.forException(ex);
            }
        }
    }

    /** The intent of the saved-games screen. */
    public Task<Intent> j(String title, boolean allowAddButton, boolean allowDelete, int maxSnapshots) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title));
    }

    /** The metadata of all the player's saved games. */
    public Task<List<e>> load(boolean forceReload) {
        synchronized (v.class) {
            List<e> snapshots = new ArrayList<>();
            for (com.google.android.gms.games.snapshot.a snapshot : games().values())
                snapshots.add(snapshot.a0());
            return Tasks.forResult(snapshots);
        }
    }

    /** The result of an open: the snapshot, or a conflict. */
    public static class a<T> {
        private final T data;
        private final b conflict;

        a(T data, b conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean c() {
            return conflict != null;
        }

        public b a() {
            return conflict;
        }

        public T b() {
            return data;
        }
    }

    /** A conflict between the server's snapshot and another device's. */
    public static class b {
        private final String conflictId;
        private final com.google.android.gms.games.snapshot.a snapshot;
        private final com.google.android.gms.games.snapshot.a conflictingSnapshot;

        b(String conflictId, com.google.android.gms.games.snapshot.a snapshot, com.google.android.gms.games.snapshot.a conflictingSnapshot) {
            this.conflictId = conflictId;
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public String a() {
            return conflictId;
        }

        public com.google.android.gms.games.snapshot.a b() {
            return snapshot;
        }

        /** The contents to write a merged resolution into, the server's to start with. */
        public com.google.android.gms.games.snapshot.b c() {
            return snapshot.G1();
        }

        public com.google.android.gms.games.snapshot.a d() {
            return conflictingSnapshot;
        }
    }
}
