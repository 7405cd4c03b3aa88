/*
 * Checks SnapshotData's merge rules on in-memory snapshots. One test checks which keys count as
 * changed against a local copy with uncommitted edits, and what updateFrom keeps. The other checks
 * that numbers are compared by value.
 */
package com.priterex.essentialkit.cloudservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapshotDataTest {
    private static SnapshotData snapshot(String uploaded) throws Exception {
        // MemoryDataStore keeps these saves out of SharedPreferences; the uploaded text carries no
        // dirty keys, so the snapshot starts clean.
        SnapshotData snapshot = new SnapshotData(new MemoryDataStore());
        snapshot.load(uploaded.getBytes(StandardCharsets.UTF_8));
        return snapshot;
    }

    @Test
    public void updateFromKeepsUncommittedLocalChanges() throws Exception {
        SnapshotData local = snapshot("{\"tag\":1,\"data\":{\"changed\":1,\"removed\":1,\"kept\":1}}");
        local.setValue("changed", 2L);
        local.remove("removed");
        SnapshotData server = snapshot("{\"tag\":5,\"data\":{\"changed\":9,\"removed\":9,\"kept\":9,\"added\":3}}");

        // changed and removed differ, but they are dirty locally, so only kept (9 against 1) and
        // added (missing locally) count.
        assertEquals(new HashSet<>(Arrays.asList("kept", "added")), new HashSet<>(server.getChangedKeys(local, false)));
        // Takes the server's values and tag 5, but restores the local 2L and the removal, which
        // stay dirty for the next commit.
        local.updateFrom(server);

        assertEquals(2L, local.getValue("changed"));
        assertNull(local.getValue("removed"));
        assertEquals(9, local.getValue("kept"));
        assertEquals(3, local.getValue("added"));
        assertEquals(5, local.getTag());
        assertTrue(local.isWriteDirty());
    }

    @Test
    public void changedKeysCompareNumbersByValueAndIncludeKeysRemovedOnTheServer() throws Exception {
        SnapshotData local = snapshot("{\"tag\":1,\"data\":{\"only\":1}}");
        local.setValue("level", 2L);
        // Cleared so that level is compared by value instead of being skipped as dirty.
        local.clearDirtyFlags();
        SnapshotData server = snapshot("{\"tag\":2,\"data\":{\"level\":2.0}}");

        // The server's 2.0 and the local 2L both write as 2, so only "only", which is missing on
        // the server, differs.
        assertEquals(Collections.singletonList("only"), server.getChangedKeys(local, false));
    }
}
