/*
 * Sets both listeners before storing any values, so no reported change is missed. It then requests
 * one synchronise and idles the main looper, so the sign-in and sync callbacks run before anything
 * is printed. The prints show the local snapshot as JSON, the typed reads, and the string under
 * the reserved backup key, which after a sync holds the player's other saved games.
 */
package com.priterex.essentialkit.cloudservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.priterex.essentialkit.cloudservices.ICloudServices.ISyncronizeListener;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game engine's part: creates CloudServices with its Activity, stores a few values and
 * synchronises them with the player's saved game, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesExample {
    @Test
    public void run() {
        // A fully set-up Activity, as the constructor takes.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The account that the device's user picks in Google's sign-in screen.
        GoogleSignIn.pickAccount("player-1");

        CloudServices cloudServices = new CloudServices(activity);
        cloudServices.setUserChangedListener(playerId -> System.out.println("User changed: " + playerId));
        cloudServices.setExternalDataChangedListener((reason, keys) -> System.out.println("External data changed: " + reason + " " + Arrays.toString(keys)));
        cloudServices.setString("name", "Ann");
        cloudServices.setLong("coins", 120);
        cloudServices.setBool("tutorialDone", true);

        // The outcome arrives later through this listener, not inside the call.
        cloudServices.syncronize(new ISyncronizeListener() {
            @Override
            public void onSuccess() {
                System.out.println("Synchronised");
            }

            @Override
            public void onFailure(String error) {
                System.out.println("Synchronise failed: " + error);
            }
        });
        // Runs the queued callbacks, so the prints below see the synchronised state.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(cloudServices.getFeatureName() + ": " + cloudServices.getSnapshot());
        System.out.println("name = " + cloudServices.getString("name") + ", coins = " + cloudServices.getLong("coins")
                + ", tutorialDone = " + cloudServices.getBool("tutorialDone"));
        // The reserved key is read like any stored string.
        System.out.println("Backups: " + cloudServices.getString("ESSENTIAL_KIT_CLOUD_SERVICES_OTHER_SNAPSHOTS_BACKUP"));
    }
}
