/*
 * Runs CloudServices on a Robolectric Activity, with the test deciding which account sign-in finds
 * and which saved games the server holds. A typical test picks an account, puts saved games on the
 * server, synchronises, and idles the main looper so the queued callbacks run. It then checks the
 * values, the server content and the recorded events. The user-changed, data-changed and
 * synchronise listeners append events as strings in call order, so each assertion on them checks
 * both what was reported and in what order.
 */
package com.priterex.essentialkit.cloudservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.priterex.essentialkit.cloudservices.ICloudServices.ISyncronizeListener;
import com.priterex.essentialkit.utilities.common.BytesWrapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {
    /**
     * The key under which the tests expect the other saved games to be kept, as JSON mapping each
     * name to its Base64 content.
     */
    private static final String BACKUP_KEY = "ESSENTIAL_KIT_CLOUD_SERVICES_OTHER_SNAPSHOTS_BACKUP";

    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test starts signed out with no account to pick, so a test that never picks one sees
        // sign-in fail.
        GoogleSignIn.signOut();
        GoogleSignIn.pickAccount(null);
    }

    private CloudServices cloudServices(String playerId, float syncInterval) {
        // Picked before construction, so any sign-in the new object starts finds this account.
        GoogleSignIn.pickAccount(playerId);
        CloudServices cloudServices = new CloudServices(activity);
        // Most tests pass 3600, so only their explicit syncs show up in the events; the auto-sync
        // test passes 0.05.
        cloudServices.setSyncInterval(syncInterval);
        cloudServices.setUserChangedListener(id -> events.add("user " + id));
        cloudServices.setExternalDataChangedListener((reason, keys) -> events.add(reason + " " + Arrays.toString(keys)));
        return cloudServices;
    }

    private ISyncronizeListener recorder(String name) {
        return new ISyncronizeListener() {
            @Override
            public void onSuccess() {
                events.add(name + " synced");
            }

            @Override
            public void onFailure(String error) {
                events.add(name + " failed: " + error);
            }
        };
    }

    private void sync(CloudServices cloudServices) {
        cloudServices.syncronize(recorder("sync"));
        // Idling runs the callbacks queued on the main looper, so the events are recorded before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SnapshotsClient.DataOrConflict<Snapshot> server(String playerId) {
        // Opens the player's saved game, named cpnp-snapshot- plus the id, without creating it;
        // getResult gives the data or the conflict.
        return Games.getSnapshotsClient(null, new GoogleSignInAccount(playerId)).open("cpnp-snapshot-" + playerId, false, SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME).getResult();
    }

    private static JSONObject serverData(String playerId) throws Exception {
        // Reads the whole saved game as UTF-8 JSON and returns its data object, the layout that
        // SnapshotData writes.
        return new JSONObject(new String(server(playerId).getData().getSnapshotContents().readFully(), StandardCharsets.UTF_8)).getJSONObject("data");
    }

    private static byte[] uploaded(long tag, String data) {
        // e.g. uploaded(1, {"coins":7}) gives {"tag":1,"version":2,"data":{"coins":7}}, which
        // SnapshotData.load(byte[]) reads.
        return ("{\"tag\":" + tag + ",\"version\":2,\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void typedValuesAreKeptAcrossANewCloudServices() {
        // Its Base64 text holds the prefix again.
        byte[] bytes = Base64.decode("BASE64AA", Base64.DEFAULT);
        // No account is picked, so the values here only go through the local copy.
        CloudServices cloudServices = new CloudServices(activity);
        cloudServices.setString("name", "Ann");
        cloudServices.setBool("done", true);
        // 2^40 is above the int range, so any narrowing to int would change the value read back.
        cloudServices.setLong("coins", 1L << 40);
        cloudServices.setDouble("speed", 2.5);
        cloudServices.setByteArray("bytes", new BytesWrapper(bytes));

        // A second instance on the same Activity must read back what the first stored.
        CloudServices again = new CloudServices(activity);
        assertEquals("Ann", again.getString("name"));
        assertTrue(again.getBool("done"));
        assertEquals(1L << 40, again.getLong("coins"));
        assertEquals(2.5, again.getDouble("speed"), 0);
        assertArrayEquals(bytes, again.getByteArray("bytes").getBytes());

        again.removeKey("name");
        assertNull(again.getString("name"));
        again.removeAllKeys();
        // After removeAllKeys the snapshot is an empty JSON object, and each getter returns its
        // default: false, 0, and a wrapper holding null rather than null itself.
        assertEquals("{}", again.getSnapshot());
        assertFalse(again.getBool("done"));
        assertEquals(0, again.getLong("coins"));
        assertNull(again.getByteArray("bytes").getBytes());
    }

    @Test
    public void syncUploadsLocalValuesAndBringsBackAnotherDevicesValues() throws Exception {
        // Another device's saved game, holding coins 7 with 1000 of played time, is on the server
        // before the first sync.
        SnapshotsClient.storeFromOtherDevice("p-sync", "cpnp-snapshot-p-sync", uploaded(1, "{\"coins\":7}"), 1000);
        CloudServices cloudServices = cloudServices("p-sync", 3600);
        cloudServices.setString("name", "Ann");

        // Both syncs are requested before the looper runs.
        cloudServices.syncronize(recorder("first"));
        cloudServices.syncronize(recorder("second"));
        shadowOf(Looper.getMainLooper()).idle();

        // Expected order: the user, then the initial merge that brings in coins, then the second
        // request reported before the first.
        assertEquals(Arrays.asList("user p-sync", "InitialSync [coins]", "second synced", "first synced"), events);
        assertEquals(7, cloudServices.getLong("coins"));
        // The server ends with the local name and the remote coins merged, and a played time no
        // lower than the other device's.
        assertEquals("Ann", serverData("p-sync").getString("name"));
        assertEquals(7, serverData("p-sync").getInt("coins"));
        assertTrue(server("p-sync").getData().getMetadata().getPlayedTime() >= 1000);
    }

    @Test
    public void conflictIsResolvedToTheLongestPlayedTime() throws Exception {
        SnapshotsClient.storeFromOtherDevice("p-conflict", "cpnp-snapshot-p-conflict", uploaded(1, "{\"level\":1}"), 1000);
        CloudServices cloudServices = cloudServices("p-conflict", 3600);
        sync(cloudServices);
        // After the first sync, the other device uploads level 9 with tag 2 and a far longer
        // played time.
        SnapshotsClient.storeFromOtherDevice("p-conflict", "cpnp-snapshot-p-conflict", uploaded(2, "{\"level\":9}"), 90_000_000);
        events.clear();

        sync(cloudServices);

        // Expected as a ServerSync with level as the only changed key; the server copy keeps the
        // longer time and has no conflict left.
        assertEquals(Arrays.asList("ServerSync [level]", "sync synced"), events);
        assertEquals(9, cloudServices.getLong("level"));
        assertTrue(server("p-conflict").getData().getMetadata().getPlayedTime() >= 90_000_000);
        assertFalse(server("p-conflict").isConflict());
    }

    @Test
    public void unreadableServerDataIsNotReusedByTheNextSync() {
        // The first server content is not JSON, so the first sync cannot read it.
        SnapshotsClient.storeFromOtherDevice("p-broken", "cpnp-snapshot-p-broken", "not json".getBytes(StandardCharsets.UTF_8), 10);
        CloudServices cloudServices = cloudServices("p-broken", 3600);
        sync(cloudServices);
        SnapshotsClient.storeFromOtherDevice("p-broken", "cpnp-snapshot-p-broken", uploaded(2, "{\"level\":3}"), 90_000_000);
        events.clear();

        sync(cloudServices);

        // InitialSync rather than ServerSync is expected, so nothing from the unreadable content
        // counts as the last server state.
        assertEquals(Arrays.asList("InitialSync [level]", "sync synced"), events);
        assertEquals(3, cloudServices.getLong("level"));
    }

    @Test
    public void failedSignInIsReportedToTheSyncListener() {
        sync(new CloudServices(activity));

        // setUp left no account to pick, so the sign-in failure text reaches the sync listener's
        // onFailure.
        assertEquals(Arrays.asList("sync failed: Unable to login to google play services : No account was picked"), events);
    }

    @Test
    public void switchedPlayerClearsTheLocalCopy() {
        CloudServices cloudServices = cloudServices("p-first", 3600);
        cloudServices.setString("secret", "first's");
        sync(cloudServices);
        // The account switches between syncs.
        GoogleSignIn.signOut();
        GoogleSignIn.pickAccount("p-second");
        events.clear();

        sync(cloudServices);

        // UserChange comes with no keys, and the first player's value is gone from the local copy.
        assertEquals(Arrays.asList("user p-second", "UserChange []", "sync synced"), events);
        assertNull(cloudServices.getString("secret"));
    }

    @Test
    public void autoSyncCommitsAfterTheFirstSync() throws Exception {
        // A 0.05 interval lets automatic syncs run while the test polls.
        CloudServices cloudServices = cloudServices("p-auto", 0.05f);
        cloudServices.setLong("score", 1);
        sync(cloudServices);
        // Set after the explicit sync and never synced by hand, so only an automatic sync can
        // carry 42 to the server.
        cloudServices.setLong("score", 42);

        // Polls up to 200 rounds of 20 ms, idling the main looper each round so the callbacks
        // posted there run.
        for (int i = 0; i < 200 && serverData("p-auto").getInt("score") != 42; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(42, serverData("p-auto").getInt("score"));

        // Let the background thread finish its sync and go to sleep for the rest of the run.
        cloudServices.setSyncInterval(3600);
        for (int i = 0; i < 3; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void backupsOfTheSavedGamesAreKeptUnderTheReservedKey() throws Exception {
        // A saved game under a name other than the one CloudServices synchronises.
        SnapshotsClient.storeFromOtherDevice("p-backup", "slot-1", new byte[]{1, 2, 3}, 10);
        CloudServices cloudServices = cloudServices("p-backup", 3600);
        sync(cloudServices);

        // The reserved key holds JSON that maps each saved game's name to its Base64 content, e.g.
        // slot-1 to the bytes 1, 2, 3.
        JSONObject backups = new JSONObject(cloudServices.getString(BACKUP_KEY));
        assertArrayEquals(new byte[]{1, 2, 3}, Base64.decode(backups.getString("slot-1"), Base64.DEFAULT));

        // The reserved key can be removed like any other key.
        cloudServices.removeKey(BACKUP_KEY);
        assertNull(cloudServices.getString(BACKUP_KEY));
    }

    @Test
    public void savedGamesScreenResultReachesTheListener() {
        new CloudServices(activity).showSavedGamesUI();
        // Idled so the pending start of the screen takes place before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The action of the saved-games selection screen.
        assertEquals("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT", screen.getAction());
        // Feeds an OK result with empty data back to the started screen.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        // The result is observed only through the log under the tag that Logger uses.
        assertTrue(ShadowLog.getLogsForTag("EssentialKit").stream().anyMatch(log -> log.msg.startsWith("Received result from saved games UI")));
    }
}
