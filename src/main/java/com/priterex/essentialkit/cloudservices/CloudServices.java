/*
 * Keeps a key-value save store in step with a Google Play Games saved-game snapshot named after
 * the signed-in player. The store is localSnapshot, persisted under "CloudServicesLocalCopy". A
 * sync runs syncronizeInternal, then initialise (signing in if needed), then loadSnapshotsBackup
 * on the first pass only, then openSnapshot (with OpenResultListener resolving conflicts), then
 * continueOpeningSnapshot (which merges server data into the local copy), then closeSnapshot
 * (which commits dirty data and played time), and finally onSyncronizeFinished, which notifies the
 * queued listeners. After the first successful sync, a background thread repeats the sync, and the
 * flags isSyncronizing, currentOpenedSnapshot, previousAccountId and changeReason carry state
 * between these asynchronous callbacks. The typed getters and setters read and write localSnapshot
 * directly.
 */
package com.priterex.essentialkit.cloudservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.priterex.essentialkit.cloudservices.ICloudServices.IActionCompleteListener;
import com.priterex.essentialkit.cloudservices.ICloudServices.ICloseSnapshotListener;
import com.priterex.essentialkit.cloudservices.ICloudServices.IExternalDataChangedListener;
import com.priterex.essentialkit.cloudservices.ICloudServices.IInitialiseListener;
import com.priterex.essentialkit.cloudservices.ICloudServices.ILoadSnapshotsContentsListener;
import com.priterex.essentialkit.cloudservices.ICloudServices.ILoadSnapshotsListener;
import com.priterex.essentialkit.cloudservices.ICloudServices.IOnUserChangedListener;
import com.priterex.essentialkit.cloudservices.ICloudServices.IOpenSnapshotListener;
import com.priterex.essentialkit.cloudservices.ICloudServices.ISyncronizeListener;
import com.priterex.essentialkit.socialauth.GoogleAuth;
import com.priterex.essentialkit.socialauth.IAuthenticationListener;
import com.priterex.essentialkit.utilities.ApplicationUtil;
import com.priterex.essentialkit.utilities.ConvertUtil;
import com.priterex.essentialkit.utilities.Logger;
import com.priterex.essentialkit.utilities.StringUtil;
import com.priterex.essentialkit.utilities.common.BytesWrapper;
import com.priterex.essentialkit.utilities.common.ConnectorFragment;
import com.priterex.essentialkit.utilities.common.interfaces.IFeature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudServices implements IFeature, IAuthenticationListener{
    
    /**
     * Joined with the player id in getSnapshotName, so each signed-in player gets a separate
     * snapshot.
     */
    public final String snapshotPrefixName = "cpnp-snapshot";
    public final String TAG = "CloudServices";
    /**
     * Written into the local snapshot by closeSnapshot each time new changes are committed.
     */
    public final int CLOUD_SERVICES_VERSION_CODE   = 2;
    /**
     * Marks values written by setByteArray; getByteArray decodes only strings that start with it.
     */
    public final String BASE_64_PREFIX             = "BASE64";

    public Context context;
  
    /**
     * Used both as the minimum gap between automatic syncs and as the sleep length in
     * autoSyncLoop.
     */
    public long syncInterval               = 30 * 1000;                          // milliseconds
    public SnapshotLoader snapshotLoader;
    /**
     * Snapshot fetched by openSnapshot and held until closeSnapshot commits it; while it is
     * non-null, openSnapshot reuses it instead of opening the server copy again.
     */
    public Snapshot currentOpenedSnapshot         = null;
    public ExternalChangeReason changeReason;
  
    /**
     * Start of the current play session; closeSnapshot adds the time elapsed since then to the
     * played time and resets it after a successful commit.
     */
    public long lastSyncTimestamp          = 0;
    public boolean isSyncronizing;                                          //Whether it is running syncronize (autosync or initial sync).
    /**
     * Set on the first successful open. Until then, continueOpeningSnapshot treats every open as
     * InitialSync, and onSyncronizeFinished does not start the auto-sync thread.
     */
    public boolean initialSyncSuccessful;
    /**
     * Set once backups are fetched, or once fetching has failed, so the backup fetch runs at most
     * once per instance.
     */
    public boolean fetchedBakcups;
    public SnapshotData localSnapshot;

    public long lastSyncronizeTimestamp;                                    //timestamp of the last finished syncronize in milliseconds
    public List<ISyncronizeListener> syncronizeListeners;                   // listeners for the result of syncronize()

    /**
     * Player id seen by the last openSnapshot; it is null before the first open and is compared
     * against the current id to detect an account switch.
     */
    public String previousAccountId        = null;
    public GoogleAuth googleAuth;

    public IOnUserChangedListener userChangedListener;

    public String backupData               = null;     //backup slots data received during initial connection.

  
    public IExternalDataChangedListener externalDataChangedListener;
  
    /**
     * Receives the result of the sign-in started by initialise; it is cleared after one result so
     * that a later authentication callback does not reach it.
     */
    public IInitialiseListener currentInitialiseListener;
    /**
     * Auto-sync thread; onSyncronizeFinished creates it only once.
     */
    public Thread syncronizeCaller;

    public CloudServices(Context context)
    {
        syncronizeListeners = new ArrayList<>();

        this.context            = context;
        // Session time counts from construction.
        lastSyncTimestamp		= System.currentTimeMillis();
        localSnapshot           = new SnapshotData(new PersistentDataStore(context, "CloudServicesLocalCopy"));
        snapshotLoader          = new SnapshotLoader(context);
    }

    @Override
    public String getFeatureName()
    {
        return "Cloud Services";
    }

    /**
     * Runs forever on syncronizeCaller. When at least syncInterval has passed since the last
     * finished sync, no sync is running and ApplicationUtil.getAppState returns 1, it starts a
     * sync without UI and re-checks at once. For example, with a 30000 ms interval and a sync that
     * finished 31000 ms ago, it syncs. The re-check then normally finds isSyncronizing set and
     * sleeps. An interrupt is only printed, and the loop goes on.
     */
    private void autoSyncLoop()
    {
        while (true)
        {
            if( (System.currentTimeMillis() - lastSyncronizeTimestamp) >= syncInterval && !isSyncronizing && ApplicationUtil.getAppState(context) == 1)
            {
                Logger.debug("Syncronizing...");
                syncronizeInternal(null,false);
                continue;
            }
            try {
                Thread.sleep(syncInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If GoogleAuth already has a signed-in account, the listener is called synchronously.
     * Otherwise this object registers for auth callbacks and starts authentication on the UI
     * thread, which needs context to be an Activity; the result arrives later through
     * onSuccess(GoogleSignInAccount) or onFailure.
     */
    private void initialise(IInitialiseListener listener, boolean showUI)
    {
        Logger.debug("Connecting...");
        googleAuth      = GoogleAuth.getInstance(context);
        currentInitialiseListener = listener;
        if (googleAuth.hasLastSignedInAccount()) {
            if (listener != null)
                listener.onSuccess();
        } else {
            googleAuth.addListener(this);
            ((Activity)context).runOnUiThread(() -> authenticate(showUI));
        }
    }

    private void authenticate(boolean showUI) {
        // Passes the negation of showUI: syncronize passes false here, and the auto-sync loop
        // passes true.
        googleAuth.Authenticate(!showUI);
    }

    @Override
    public void onFailure(String message) {
        if(currentInitialiseListener != null)
            currentInitialiseListener.onFailed(message);
        currentInitialiseListener   = null;
    }

    @Override
    public void onSuccess(GoogleSignInAccount googleAccount) {
        if(currentInitialiseListener != null){
            // A null account counts as a failure, with a message asking the caller to sign in
            // again.
            if(googleAccount != null)
                currentInitialiseListener.onSuccess();
            else
                currentInitialiseListener.onFailed("Signout of google play services. Call Syncronize manually again or sign-in again from game services");
        }
        currentInitialiseListener   = null;
    }

    /**
     * Ends a sync and releases isSyncronizing so a new one can start. Each queued listener gets
     * onSuccess when error is null or empty, and onFailure otherwise, and is then removed from the
     * list. Listeners are visited from the end, newest first. The finish time is stamped so the
     * auto-sync loop waits a full interval from here.
     */
    public synchronized void onSyncronizeFinished(String error)
    {
        isSyncronizing  = false;

        for(int i=syncronizeListeners.size()-1; i>=0; --i)
        {
            ISyncronizeListener listener = syncronizeListeners.get(i);
            if(StringUtil.isNullOrEmpty(error))
                listener.onSuccess();
            else
                listener.onFailure(error);

            syncronizeListeners.remove(listener);
        }
        Logger.debug("Finished syncronizing...  Error = " + error);

        lastSyncronizeTimestamp	= System.currentTimeMillis();

        // The auto-sync thread starts only after a successful result, once the initial sync has
        // succeeded, and only if it has not been started before.
        if(syncronizeCaller == null && StringUtil.isNullOrEmpty(error)	&& initialSyncSuccessful)
        {
            syncronizeCaller	= new Thread(() -> autoSyncLoop());
            syncronizeCaller.start();
        }
    }

    // Download latest snapshot, if exist, immediately upload saved snapshot
    private synchronized void syncronizeInternal(ISyncronizeListener syncronizeListener, boolean showUI)
    {
        // The listener is queued even when a sync is already running, so it receives the result of
        // that running sync.
        if( syncronizeListener != null)
            syncronizeListeners.add(syncronizeListener);

        if(isSyncronizing)
        {
            Logger.debug("Scynronize is already progresss...");
            return;
        }
        // Set before the asynchronous work begins; only onSyncronizeFinished clears it, so every
        // path below must end there.
        isSyncronizing  = true;

        Logger.debug("Started syncronizing...");
        initialise(new IInitialiseListener() {
            @Override
            public void onSuccess() {
                // Backups of the player's other snapshots are read before the first open; later
                // syncs go straight to opening.
                if (!fetchedBakcups) {
                    loadSnapshotsBackup(() -> startOpeningSnapshot());
                } else {
                    startOpeningSnapshot();
                }
            }

            @Override
            public void onFailed(String error) {
                // A sign-in failure still goes through onSyncronizeFinished, which releases
                // isSyncronizing.
                onSyncronizeFinished("Unable to login to google play services : " + error);
            }
        }, showUI);
    }

    /**
     * Lists snapshots through snapshotLoader, and BackupLoadListener reads their contents into
     * backupData. completionListener then continues the sync, whether the listing succeeded or
     * failed.
     */
    private void loadSnapshotsBackup(IActionCompleteListener completionListener)
    {
        String[] snapshotNames ={};
        Logger.debug("LoadSnapshots");
        snapshotLoader.loadSnapshots(snapshotNames, new BackupLoadListener(this, completionListener));
    }

    /**
     * On success, reads every listed snapshot and stores the resulting JSON text in backupData; on
     * failure, only marks backups as fetched. Both paths call listener.onComplete, so the sync is
     * never held up by the backup fetch.
     */
    static class BackupLoadListener implements ILoadSnapshotsListener {
        private final CloudServices cloudServices;
        private final IActionCompleteListener listener;

        BackupLoadListener(CloudServices cloudServices, IActionCompleteListener listener) {
            this.cloudServices = cloudServices;
            this.listener = listener;
        }

        @Override
        public void onFailure(String errorDescription) {
            Logger.error("Failed fetching backups with error : " + errorDescription);
            cloudServices.fetchedBakcups	= true; //mark as fetched even on failure so syncing can go on
            listener.onComplete();
        }

        @Override
        public void onSuccess(List<SnapshotMetadata> snapshots) {
            JSONObject contents = new JSONObject();
            // The contents object is filled in place as each snapshot is read, and
            // ContentsListener receives it once the list is exhausted.
            cloudServices.loadSnapshotContents(contents, snapshots, new ContentsListener());
        }

        private class ContentsListener implements ILoadSnapshotsContentsListener {
            @Override
            public void onSuccess(JSONObject contents) {
                // This JSON text is what getString returns for the reserved backup key.
                cloudServices.backupData = contents.toString();
                cloudServices.fetchedBakcups = true;

                listener.onComplete();
            }
        }
    }


    //loads all snapshot files content and passes the collected contents to the listener
    final void loadSnapshotContents(final JSONObject contents, final List<SnapshotMetadata> snapshots, final ILoadSnapshotsContentsListener listener)
    {
        if(snapshots.size() > 0)
        {
            final SnapshotMetadata snapshot = snapshots.remove(0);
            Logger.debug("Loading snapshot : " + snapshot.getUniqueName());
            snapshotLoader.openSnapshot(snapshot.getUniqueName(), false, SnapshotsClient.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED, new IOpenSnapshotListener() {
                @Override
                public void onSuccess(Snapshot openedSnapshot) {
                    try {
                        byte[] saveddata  = openedSnapshot.getSnapshotContents().readFully();
                        // DEFAULT wraps lines and ends with a newline, so readers must accept line
                        // breaks. A repeated unique name overwrites the earlier entry.
                        String byteEncodedStr = Base64.encodeToString(saveddata, Base64.DEFAULT);
                        Logger.debug("Byte value : " + byteEncodedStr);
                        Logger.debug("Contents of : " + snapshot.getUniqueName() + " => (Byte64 encoded : ) " + byteEncodedStr);
                        contents.put(snapshot.getUniqueName(), byteEncodedStr);
                        loadSnapshotContents(contents, snapshots, listener);
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        loadSnapshotContents(contents, snapshots, listener);
                    }
                }

                @Override
                public void onFailure(String errorDescription) {
                    loadSnapshotContents(contents, snapshots, listener);
                }
            });
        }
        else
        {
            listener.onSuccess(contents);
        }
    }

    /**
     * Opens the player's snapshot, marks the initial sync as successful, and commits with the
     * session time, which is now minus lastSyncTimestamp; for example, a session that started
     * 600000 ms ago adds 600000 ms. Every outcome ends in onSyncronizeFinished.
     */
    private void startOpeningSnapshot()
    {
        openSnapshot(new IOpenSnapshotListener() {
            @Override
            public void onSuccess(Snapshot openedSnapshot) {
                if(!initialSyncSuccessful)
                    initialSyncSuccessful   = true;

                closeSnapshot(System.currentTimeMillis() - lastSyncTimestamp, new ICloseSnapshotListener() {
                    @Override
                    public void onSuccess() {
                        onSyncronizeFinished(null);
                    }

                    @Override
                    public void onFailure(String errorDescription) {
                        onSyncronizeFinished(errorDescription);
                    }
                });
            }

            @Override
            public void onFailure(String errorDescription) {
                onSyncronizeFinished(errorDescription);
            }
        });
    }

    private void openSnapshot(IOpenSnapshotListener listener)
    {
        Logger.debug("Opening snapshot...");
        // Defaults to ServerSync; a detected user change below overrides it.
        changeReason    = ExternalChangeReason.ServerSync;

        GoogleAuth googleAuth   = GoogleAuth.getInstance(context);
        final String playerId   = googleAuth.getPlayerId();

        if (playerId == null) {
            listener.onFailure("Player not available!");
            return;
        }

        //Detect user account change when signing out / switching accounts
        //can be checked from the playerId. If same return from cache or return empty data for this new user
        boolean switchedUser    = (previousAccountId != null && !previousAccountId.equals(playerId));
        // The first open on this instance (previousAccountId is null) also counts as a user
        // change, so the listener fires and the merge is forced. Local data is emptied only on an
        // actual switch, for example from "A" to "B"; on the first open it is kept.
        if(previousAccountId == null || switchedUser)
        {
            if (userChangedListener != null)
                userChangedListener.onChange(playerId);

            changeReason            = ExternalChangeReason.UserChange;
            // Drops any snapshot held for the previous player, so the new player's snapshot is
            // opened.
            currentOpenedSnapshot     = null;

            if(previousAccountId != null)
            {
                localSnapshot.load(new JSONObject()); //user is signed out or has changed the account
            }
        }

        previousAccountId       = playerId;
        final String snapshotName = getSnapshotName();

        final SnapshotsClient snapshotsClient = getSnapshotClient();

        // A snapshot fetched earlier but not yet committed is read and merged again rather than
        // opened a second time.
        if(currentOpenedSnapshot != null)
        {
            Logger.debug("Already opened the snapshot. Yet to get saved.");
            continueOpeningSnapshot(currentOpenedSnapshot, listener);
            return;
        }

        try
        {
            // createIfNotFound is true, so a player with no save gets a new empty snapshot. A
            // conflict is returned to OpenResultListener rather than resolved automatically.
            Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask = snapshotsClient.open(snapshotName, true, SnapshotsClient.RESOLUTION_POLICY_LONGEST_PLAYTIME);
            openTask.addOnCompleteListener(new OpenResultListener(this, snapshotsClient, listener));
        }
        catch (Exception e)
        {
            // Exceptions thrown while starting the open are reported through the listener, so the
            // sync still finishes.
            listener.onFailure(e.getMessage());
        }
    }

    /**
     * Handles the result of an open. On a conflict, it keeps the version with the longer played
     * time and submits it through resolveConflict; that result comes back here, so repeated
     * conflicts are resolved one at a time until data or a failure arrives.
     */
    static class OpenResultListener implements OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>> {
        private final CloudServices cloudServices;
        private final SnapshotsClient snapshotClient;
        private final IOpenSnapshotListener listener;

        OpenResultListener(CloudServices cloudServices, SnapshotsClient snapshotClient, IOpenSnapshotListener listener) {
            this.cloudServices = cloudServices;
            this.snapshotClient = snapshotClient;
            this.listener = listener;
        }

        @Override
        public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
            if (task.isSuccessful()) {
                SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();

                if (result.isConflict()) {
                    SnapshotsClient.SnapshotConflict conflictResolution = result.getConflict();
                    Snapshot baseSnapshot = conflictResolution.getSnapshot();
                    Snapshot conflictSnapshot = conflictResolution.getConflictingSnapshot();
                    try {
                        // The contents of both versions and of the resolution are only logged; a
                        // read error here is printed and does not stop the resolution.
                        Logger.debug("SnapshotA :" + new String(baseSnapshot.getSnapshotContents().readFully()));
                        Logger.debug("SnapshotB :" + new String(conflictSnapshot.getSnapshotContents().readFully()));
                        Logger.debug("SnapshotConflict :" + new String(conflictResolution.getResolutionSnapshotContents().readFully()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Accept the conflict, use snapshot with the longest playtime.
                    Snapshot accepted = baseSnapshot;
                    // A tie in played time picks conflictSnapshot.
                    if (baseSnapshot.getMetadata().getPlayedTime() <= conflictSnapshot.getMetadata().getPlayedTime()) {
                        accepted = conflictSnapshot;
                    }
                    // The resolve task's result is handled like the open's: the resolved
                    // snapshot, a further conflict or a failure.
                    snapshotClient.resolveConflict(conflictResolution.getConflictId(), accepted)
                            .addOnCompleteListener(new ConflictResolveListener(this));
                } else {

                    // No conflict
                    Snapshot snapshot = result.getData();

                    cloudServices.continueOpeningSnapshot(snapshot, listener);
                }
            } else {
                Logger.error("Error while loading: "	+ task.getException().getMessage());
                listener.onFailure(task.getException().getMessage());
            }
        }

        /**
         * Routes the resolve task back into the outer onComplete, so a resolved snapshot is merged
         * exactly as a conflict-free open would be.
         */
        static class ConflictResolveListener implements OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>> {
            private final OpenResultListener outer;

            ConflictResolveListener(OpenResultListener outer) {
                this.outer = outer;
            }

            @Override
            public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                outer.onComplete(task);
            }
        }
    }


    //opened snapshot will be kept open until closeSnapshot is called.
    //snapshot is opened to read its contents and merge data into local snapshot.
    final void continueOpeningSnapshot(Snapshot snapshot, IOpenSnapshotListener listener)
    {
        try
        {
            // Set before reading. When reading throws, it is discarded, so the next openSnapshot
            // opens the server's snapshot again.
            currentOpenedSnapshot = snapshot;
            byte[] externalData  = snapshot.getSnapshotContents().readFully();

            // The server bytes are parsed into an in-memory store, so the comparison and merge
            // never write to the persisted copy until updateFrom.
            SnapshotData externalSnapshot   = new SnapshotData(new MemoryDataStore());
            externalSnapshot.load(externalData);

            // Before the first successful sync, every open is treated as InitialSync, which forces
            // the merge and the notification below even when the tags match.
            if(!initialSyncSuccessful)
                changeReason    = ExternalChangeReason.InitialSync;

            // When the tags match during a plain ServerSync, the local copy is left as it is and
            // no listener is called.
            if(!externalSnapshot.hasSameTag(localSnapshot) || changeReason == ExternalChangeReason.InitialSync || changeReason == ExternalChangeReason.UserChange)
            {
                Logger.debug(String.format("Server version tag[%d] is different from local version tag[%d]", externalSnapshot.getTag(), localSnapshot.getTag()));

                List<String> conflictingKeys    = externalSnapshot.getChangedKeys(localSnapshot, false); //returns the list of keys which got changed in external snapshot
                Logger.debug("External Copy : " + externalSnapshot);
                Logger.debug("Local Copy : " + localSnapshot);
                //updated local data with external data
                localSnapshot.updateFrom(externalSnapshot);
                Logger.debug("Updated local Copy with server copy : " + localSnapshot);

                // On InitialSync or UserChange, the listener is called even with an empty key
                // array.
                if(conflictingKeys.size() > 0 || changeReason == ExternalChangeReason.InitialSync || changeReason == ExternalChangeReason.UserChange)
                {
                    Logger.debug("Found conflicting keys : " + conflictingKeys.size() + " Change reason : " + changeReason);
                    if (externalDataChangedListener != null)
                    {
                        externalDataChangedListener.onChange(changeReason, conflictingKeys.toArray(new String[conflictingKeys.size()]));
                    }
                    else
                        Logger.warning("No external data changed listener found. Set one with setExternalDataChangedListener");
                }
            }
            // The snapshot stays held in currentOpenedSnapshot so that closeSnapshot can commit to
            // it.
            listener.onSuccess(snapshot);
        }
        catch (Exception e)
        {
            Logger.error("Error while reading Snapshot. Try again later..." + e);
            getSnapshotClient().discardAndClose(snapshot);
            currentOpenedSnapshot = null;
            listener.onFailure(e.getMessage());
        }
    }

    /**
     * Commits the held snapshot with played time equal to the past played time (floored at 0) plus
     * sessionTime; for example, 120000 + 30000 gives 150000. Content is written only when the
     * local copy is dirty; otherwise only the played time changes. A successful commit resets the
     * session start and clears the dirty flags. A failed one restores the previous tag and
     * discards the snapshot.
     */
    private void closeSnapshot(final long sessionTime, final ICloseSnapshotListener closeListener)
    {
        if(currentOpenedSnapshot != null)
        {
            Logger.debug("Preparing to commit snapshot...");
            Snapshot committingSnapshot      = currentOpenedSnapshot;
            final long currentTag   = localSnapshot.getTag();
            //set played time
            long pastPlayedTime 	= committingSnapshot.getMetadata().getPlayedTime();

            Logger.debug("Past played Time : " + pastPlayedTime + " Current Session Time : " + sessionTime);

            if(pastPlayedTime < 0)
                pastPlayedTime		= 0;

            final long totalPlayedTime = pastPlayedTime + sessionTime;

            //set data before committing to the opened snapshot
            if(localSnapshot.isWriteDirty())
            {
                //Update local snapshot tag
                Logger.debug("New changes found... committing..." + localSnapshot.toString());
                // The new tag is the commit time in milliseconds; it is logged against the
                // server's tag when a later open compares them.
                long newTag = System.currentTimeMillis();

                localSnapshot.setTag(newTag);
                localSnapshot.setVersionCode(CLOUD_SERVICES_VERSION_CODE);
                // The serialized local copy replaces the whole snapshot content, encoded with
                // StringUtil.CHAR_SET.
                committingSnapshot.getSnapshotContents().writeBytes(localSnapshot.toString(true).getBytes(StringUtil.CHAR_SET));
                Logger.debug("Committed : "	+ localSnapshot.toString(true));
            }

            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                    .setPlayedTimeMillis(totalPlayedTime)
                    .build();

            Logger.debug("Total Played Time - " + totalPlayedTime + "Played time for this session - " + sessionTime);
            Logger.debug("Closing snapshot...");
            final SnapshotsClient snapshotClient   = getSnapshotClient();
            Task<SnapshotMetadata> commitTask = snapshotClient.commitAndClose(committingSnapshot, metadataChange);
            commitTask.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                @Override
                public void onComplete(Task<SnapshotMetadata> task) {
                    Logger.debug("Finished closing snapshot...");
                    if(task.isSuccessful()) {
                        lastSyncTimestamp = System.currentTimeMillis();
                        localSnapshot.clearDirtyFlags();
                        closeListener.onSuccess();
                    }
                    else
                    {
                        Logger.debug("Error committing to snapshot");
                        // Restoring the old tag lets the next open compare against the tag that
                        // was last committed successfully.
                        localSnapshot.setTag(currentTag); //set old tag again
                        snapshotClient.discardAndClose(committingSnapshot); //discard current operation
                        closeListener.onFailure(task.getException().getMessage());
                    }
                }
            });

            // Cleared as soon as the commit starts, before its result arrives, so the next
            // openSnapshot fetches the server copy again.
            currentOpenedSnapshot     = null;
        }
        else
        {
            // Reached when the open failed or the snapshot was already committed.
            closeListener.onFailure("Open snapshot before saving.");
        }
    }

    private SnapshotsClient getSnapshotClient()
    {
        // A new client is requested for the last signed-in account on each call.
        return Games.getSnapshotsClient(context, GoogleSignIn.getLastSignedInAccount(context));
    }


    private String getSnapshotName()
    {
        // For example, player id "P1" gives "cpnp-snapshot-P1".
        return snapshotPrefixName + "-" + GoogleAuth.getInstance(context).getPlayerId();
    }


//======================================================================================================
//                                          PUBLIC METHODS
//======================================================================================================
    public void setSyncInterval(float seconds)
    {
        // Converts seconds to milliseconds and truncates any fraction: 1.5 gives 1500, and 0.0005
        // gives 0.
        syncInterval	= (long)(seconds*1000);
    }

    public void syncronize(ISyncronizeListener syncronizeListener)
    {
        // Public entry point; unlike the auto-sync loop, it passes showUI as true.
        syncronizeInternal(syncronizeListener, true);
    }

    public void setExternalDataChangedListener(IExternalDataChangedListener listener)
    {
        externalDataChangedListener	= listener;
    }

    public void setUserChangedListener(IOnUserChangedListener listener)
    {
        userChangedListener	= listener;
    }

    public String getSnapshot()
    {
        return localSnapshot.toString();
    }

    public void setString(String key, String value)
    {
        localSnapshot.setValue(key, value);
    }

    public String getString(String key)
    {

        // The reserved key returns the backup JSON, which is null until backups are fetched or
        // after removeKey clears it.
        if(key.equals("ESSENTIAL_KIT_CLOUD_SERVICES_OTHER_SNAPSHOTS_BACKUP")) {
            return backupData;
        }
        Object obj = localSnapshot.getValue(key);
        // Stored values are converted with String.valueOf, so a stored long 5 comes back as "5".
        if(obj != null)
            return String.valueOf(obj);
        else
            return null;
    }

    public void setByteArray(String key, BytesWrapper value)
    {
        byte[] savingdata   = value.getBytes();
        // Base64.DEFAULT wraps lines and appends a newline, so bytes {1,2,3} are stored as
        // "BASE64AQID\n"; decoding with DEFAULT accepts these.
        String byteEncodedStr = new String(Base64.encode(savingdata, Base64.DEFAULT));
        localSnapshot.setValue(key, (BASE_64_PREFIX + byteEncodedStr));
    }

    public BytesWrapper getByteArray(String key)
    {
        String strValue = getString(key);
        // A missing key yields a wrapper around null rather than null itself.
        if(strValue == null)
            return new BytesWrapper(null);

        byte[] originalValue;
        if(strValue.startsWith(BASE_64_PREFIX)) {
            originalValue = Base64.decode(strValue.substring(BASE_64_PREFIX.length()), Base64.DEFAULT);
        } else {
            // Values without the prefix, such as those written by setString, are returned as their
            // CHAR_SET bytes.
            originalValue = strValue.getBytes(StringUtil.CHAR_SET);
        }
        return new BytesWrapper(originalValue);
    }

    public void setBool(String key, boolean value)
    {
        localSnapshot.setValue(key, value);
    }

    public boolean getBool(String key)
    {
        Object obj = localSnapshot.getValue(key);
        // A missing key reads as false; getDouble and getLong likewise default to 0.
        return (obj != null ? ConvertUtil.ToBoolean(obj) : false);
    }

    public void setDouble(String key, double value)
    {
        localSnapshot.setValue(key, value);
    }

    public double getDouble(String key)
    {
        Object obj = localSnapshot.getValue(key);
        return (obj != null ? ConvertUtil.ToDouble(obj) : 0.0);
    }

    public void setLong(String key, long value)
    {
        localSnapshot.setValue(key, value);
    }

    public long getLong(String key)
    {
        Object obj = localSnapshot.getValue(key);
        return (obj != null ? ConvertUtil.ToLong(obj) : 0);
    }

    public void removeKey(String key)
    {

        // Besides removing the key, this releases the cached backup JSON that getString serves for
        // the key.
        if(key.equals("ESSENTIAL_KIT_CLOUD_SERVICES_OTHER_SNAPSHOTS_BACKUP")) //clear cached backup data
            backupData  = null;

        localSnapshot.remove(key);
    }

    public void removeAllKeys()
    {
        // Each key goes through removeKey, so the backup-key handling applies here as well.
        Iterator<String> keys   = localSnapshot.getKeys(false);
        while(keys.hasNext())
        {
            String key  = keys.next();
            removeKey(key);
        }
    }

    public void showSavedGamesUI()
    {
        //start UI Activity
        Games.getSnapshotsClient(context, GoogleSignIn.getLastSignedInAccount(context)).getSelectSnapshotIntent("Saved Slots", true, true, 5).addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                ConnectorFragment.launchIntent(intent, (Activity)context, new ConnectorFragment.OnActivityResultListener() {
                    @Override
                    public void onActivityResult(int requestCode, Intent data) {
                        Logger.debug("Received result from saved games UI : " + requestCode);
                    }
                });
            }
        });
    }

}
