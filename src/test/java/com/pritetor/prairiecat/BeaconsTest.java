/*
 * Tests the beacon opt-in screen and the account notices it turns on, reading posted notifications
 * from Robolectric's shadow NotificationManager. Opting in must bring each notice once, and a
 * later Home launch must not ask again or post the same notices again. Declining must bring no
 * notices and no second prompt.
 */
package com.pritetor.prairiecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** J25 beacon opt-in and account notices. */
public class BeaconsTest extends AppTestCase {

    /**
     * Puts the title extra of every notification the shadow manager holds into a set, so order
     * does not matter and equal titles collapse into one entry.
     */
    private static Set<String> notificationTitles() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> titles = new HashSet<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    /** Lets the notices request of a Home screen be answered. */
    private static void settle() {
        // The deadline is fixed before waiting, so settle returns only after about 1.5 seconds of
        // wall-clock time have passed, giving any late notice time to be posted before a count is
        // checked.
        long end = System.currentTimeMillis() + 1500;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void enablingBeaconsBringsEachNewAccountNoticeOnce() {
        chooseLibrary("Maple Grove Library");
        storeAccount(JANE, "1234", "Jane Doe");
        HomeActivity home = launch(HomeActivity.class);
        BeaconOptinActivity optin = next(home, BeaconOptinActivity.class);
        tap(optin, "Privacy Policy");
        assertEquals("https://mobile-app.example/privacy", shadowOf(optin).getNextStartedActivity().getDataString());

        tap(optin, "Enable");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(optin);
        assertTrue(prefs.getBoolean("BEACONS_ENABLED", false) && prefs.getBoolean("BEACON_OPTIN", false));
        assertTrue(optin.isFinishing());
        next(optin, HomeActivity.class);
        // Waits until two titles are present, since the notices come after the Home screen
        // resumes, and then checks which two they are.
        idleUntil(() -> notificationTitles().size() == 2);
        assertEquals(new HashSet<>(java.util.Arrays.asList("Hold ready", "Item overdue")), notificationTitles());

        // After opting in, a second Home launch must not reopen the opt-in, and once settle has
        // passed the manager must still hold exactly two notifications.
        HomeActivity again = launch(HomeActivity.class);
        assertNull(startedIntent(again, BeaconOptinActivity.class));
        settle();
        assertEquals(2, shadowOf((NotificationManager) again.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void declinedBeaconsFetchNoNoticesAndAreNotAskedAgain() {
        chooseLibrary("Maple Grove Library");
        storeAccount(JANE, "1234", "Jane Doe");
        BeaconOptinActivity optin = launch(BeaconOptinActivity.class);
        tap(optin, "No Thanks");
        // Masking with FLAG_ACTIVITY_CLEAR_TOP checks only that this flag is set on the Home
        // intent, whatever other flags it also carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, startedIntent(optin, HomeActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        HomeActivity home = launch(HomeActivity.class);
        assertNull(startedIntent(home, BeaconOptinActivity.class));
        settle();
        assertTrue(notificationTitles().isEmpty());
    }
}
