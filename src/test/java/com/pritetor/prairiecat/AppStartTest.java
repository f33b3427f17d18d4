/*
 * Covers the app start, the library picker, the home screen and the reset back to the picker. The
 * chosen library lives in default SharedPreferences under "LIBRARY_NAME", and "Skipped First
 * Setup" decides whether Home sends the user to account setup; chooseLibrary sets both, while
 * firstRunOpensAccountSetupUntilSkipped sets only the name. On start the picker writes
 * configuration files into the app's files directory, and Home registers the device with the
 * server, which keeps the registrations for inspection. Contact, directions, website and card are
 * checked through the intents and dialogs they produce.
 */
package com.pritetor.prairiecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.prairiecat.ctactivities.CTAccountSetupActivity;
import com.pritetor.prairiecat.ctactivities.CTDigitalLibraryCardActivity;

import org.junit.Test;

import java.util.Arrays;

import java.io.File;

/** J1 app start and library picker, J2 home, J3 reset. */
public class AppStartTest extends AppTestCase {

    @Test
    public void appStartFetchesConfigurationAndPickerSavesTheChosenLibrary() {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity picker = launch(MainActivity.class);
        // Only digitalcollections.json is awaited; the other three files are then expected to
        // exist already.
        idleUntil(() -> new File(app.getFilesDir(), "digitalcollections.json").exists());
        for (String file : new String[]{"library.json", "androidinterface.json", "locations.json"}) {
            assertTrue(file, new File(app.getFilesDir(), file).exists());
        }

        Spinner libraries = picker.findViewById(R.id.librarySpinner);
        // The spinner lists both libraries from the configuration, in this order.
        assertEquals(2, libraries.getCount());
        assertEquals("Barrington Library", libraries.getItemAtPosition(0));
        assertEquals("Maple Grove Library", libraries.getItemAtPosition(1));

        // The looper is run after the selection so the spinner's selection callback has run before
        // Next is tapped.
        libraries.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(picker, "Next");
        // Next saves the selected name, not the first one.
        assertEquals("Maple Grove Library", PreferenceManager.getDefaultSharedPreferences(app).getString("LIBRARY_NAME", ""));
        assertNotNull(startedIntent(picker, HomeActivity.class));

        tap(picker, "Don't see your library?");
        assertNotNull(dialog("Missing Library"));
    }

    @Test
    public void savedLibrarySkipsThePicker() {
        // With a library already saved, the picker finishes at once and starts Home.
        chooseLibrary("Barrington Library");
        MainActivity picker = launch(MainActivity.class);
        assertTrue(picker.isFinishing());
        assertNotNull(startedIntent(picker, HomeActivity.class));
    }

    @Test
    public void homeRegistersTheDeviceAndOpensItsScreens() {
        chooseLibrary("Barrington Library");
        HomeActivity home = launch(HomeActivity.class);
        // Home asks for a permission on launch with request code 1.
        assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);
        idleUntil(() -> !standin.StandInServer.registrations().isEmpty());
        // The registration sends the library's lowercase identifier, not its display name.
        assertEquals("barrington", standin.StandInServer.registrations().get(0).get("homelibrary"));

        tap(home, "Library Information");
        next(home, BranchActivity.class);
    }

    @Test
    public void barButtonsReachTheLibraryAndTheCard() {
        chooseLibrary("Maple Grove Library");
        HomeActivity home = launch(HomeActivity.class);
        tap(home, "Contact");
        assertEquals(Arrays.asList("Call Us", "Email Us", "Text Us"), Arrays.asList(shadowOf(awaitDialog("Contact the Library")).getItems()));
        shadowOf(dialog("Contact the Library")).clickOnItem(0);
        shadowOf(awaitDialog("Select Phone Number")).clickOnItem(1);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel://8155550181", call.getDataString());

        tap(home, "Directions");
        // The address is URL-encoded into the maps query, spaces as %20 and commas as %2C.
        assertEquals("http://maps.google.com/maps?daddr=200%20Maple%20Ave%2C%20Maple%20Grove%2C%20IL%2060050",
                shadowOf(home).getNextStartedActivity().getDataString());
        tap(home, "Library Website");
        assertEquals("https://maplegrove.library.example/", shadowOf(home).getNextStartedActivity().getDataString());

        // The account is stored after Home is launched, so Card is expected to open the digital
        // card for it.
        storeAccount(JANE, "1234", "Jane Doe");
        tap(home, "Card");
        next(home, CTDigitalLibraryCardActivity.class);
    }

    /** The addressee of the e-mail that the screen handed to the chooser. */
    private static String mailedTo(HomeActivity home) {
        // Skips started intents until a chooser comes up, then unwraps its EXTRA_INTENT and
        // returns the first EXTRA_EMAIL address.
        Intent started;
        while (!Intent.ACTION_CHOOSER.equals((started = shadowOf(home).getNextStartedActivity()).getAction())) { }
        return ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0];
    }

    @Test
    public void contactKeepsHyphenatedAddressesAndSurvivesADeviceWithoutADialer() {
        // Barrington mails directly with no address picker, and the hyphen in the address is kept.
        chooseLibrary("Barrington Library");
        HomeActivity barrington = launch(HomeActivity.class);
        tap(barrington, "Contact");
        shadowOf(awaitDialog("Contact the Library")).clickOnItem(1);
        assertEquals("help-desk@barrington.library.example", mailedTo(barrington));

        chooseLibrary("Maple Grove Library");
        HomeActivity mapleGrove = launch(HomeActivity.class);
        tap(mapleGrove, "Contact");
        shadowOf(awaitDialog("Contact the Library")).clickOnItem(1);
        // Maple Grove asks which address to use; the second is chosen.
        shadowOf(awaitDialog("Select Email")).clickOnItem(1);
        assertEquals("youth-services@maplegrove.library.example", mailedTo(mapleGrove));

        // From here Robolectric resolves intents against installed activities, and with none
        // installed neither call path can start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(barrington, "Contact");
        shadowOf(awaitDialog("Contact the Library")).clickOnItem(0);
        assertEquals("You have no email clients installed or configured.", ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion only sees a toast raised by the Maple Grove call path.
        ShadowToast.reset();
        tap(mapleGrove, "Contact");
        shadowOf(awaitDialog("Contact the Library")).clickOnItem(0);
        shadowOf(awaitDialog("Select Phone Number")).clickOnItem(1);
        assertEquals("You have no email clients installed or configured.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstRunOpensAccountSetupUntilSkipped() {
        // Only the name is saved, not "Skipped First Setup", so Home treats this as a first run.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("LIBRARY_NAME", "Barrington Library").commit();
        HomeActivity home = launch(HomeActivity.class);
        CTAccountSetupActivity setup = next(home, CTAccountSetupActivity.class);
        tap(setup, "Skip");
        assertTrue(setup.isFinishing());

        // A new Home launch no longer opens setup, so tapping Skip was saved.
        HomeActivity again = launch(HomeActivity.class);
        assertNull(startedIntent(again, CTAccountSetupActivity.class));
    }

    @Test
    public void resetClearsTheLibraryAndAccountsAndReturnsToThePicker() {
        chooseLibrary("Barrington Library");
        storeAccount(JANE, "1234", "Jane Doe");
        HomeActivity home = launch(HomeActivity.class);
        // Change Library acts only after the confirmation dialog's positive button.
        tap(home, "Change Library");
        AlertDialog confirm = awaitDialog("Are you sure?");
        press(confirm, AlertDialog.BUTTON_POSITIVE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("", prefs.getString("LIBRARY_NAME", ""));
        // The default of true means this passes only if false was stored explicitly.
        assertFalse(prefs.getBoolean("Skipped First Setup", true));
        assertEquals(0, CTAccountManager.sharedInstance(home).numberOfAccounts());
        // Reset removes the accounts, starts the picker and finishes Home.
        assertNotNull(startedIntent(home, MainActivity.class));
        assertTrue(home.isFinishing());
    }
}
