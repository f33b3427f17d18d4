package com.pritetor.prairiecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.prairiecat.ctactivities.CTAccountSetupActivity;

import org.junit.Test;

import java.io.File;

/** J1 app start and library picker, J2 home, J3 reset. */
public class AppStartTest extends AppTestCase {

    @Test
    public void appStartFetchesConfigurationAndPickerSavesTheChosenLibrary() {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity picker = launch(MainActivity.class);
        idleUntil(() -> new File(app.getFilesDir(), "digitalcollections.json").exists());
        for (String file : new String[]{"library.json", "androidinterface.json", "locations.json"}) {
            assertTrue(file, new File(app.getFilesDir(), file).exists());
        }

        Spinner libraries = picker.findViewById(R.id.librarySpinner);
        assertEquals(2, libraries.getCount());
        assertEquals("Barrington Library", libraries.getItemAtPosition(0));
        assertEquals("Maple Grove Library", libraries.getItemAtPosition(1));

        libraries.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(picker, "Next");
        assertEquals("Maple Grove Library", PreferenceManager.getDefaultSharedPreferences(app).getString("LIBRARY_NAME", ""));
        assertNotNull(startedIntent(picker, HomeActivity.class));

        tap(picker, "Don't see your library?");
        assertNotNull(dialog("Missing Library"));
    }

    @Test
    public void savedLibrarySkipsThePicker() {
        chooseLibrary("Barrington Library");
        MainActivity picker = launch(MainActivity.class);
        assertTrue(picker.isFinishing());
        assertNotNull(startedIntent(picker, HomeActivity.class));
    }

    @Test
    public void homeRegistersTheDeviceAndOpensItsScreens() {
        chooseLibrary("Barrington Library");
        HomeActivity home = launch(HomeActivity.class);
        assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);
        idleUntil(() -> !standin.StandInServer.registrations().isEmpty());
        assertEquals("barrington", standin.StandInServer.registrations().get(0).get("homelibrary"));

        tap(home, "Library Information");
        next(home, BranchActivity.class);
    }

    @Test
    public void firstRunOpensAccountSetupUntilSkipped() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("LIBRARY_NAME", "Barrington Library").commit();
        HomeActivity home = launch(HomeActivity.class);
        CTAccountSetupActivity setup = next(home, CTAccountSetupActivity.class);
        tap(setup, "Skip");
        assertTrue(setup.isFinishing());

        HomeActivity again = launch(HomeActivity.class);
        assertNull(startedIntent(again, CTAccountSetupActivity.class));
    }

    @Test
    public void resetClearsTheLibraryAndAccountsAndReturnsToThePicker() {
        chooseLibrary("Barrington Library");
        storeAccount(JANE, "1234", "Jane Doe");
        HomeActivity home = launch(HomeActivity.class);
        tap(home, "Change Library");
        AlertDialog confirm = awaitDialog("Are you sure?");
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("", prefs.getString("LIBRARY_NAME", ""));
        assertFalse(prefs.getBoolean("Skipped First Setup", true));
        assertEquals(0, CTAccountManager.sharedInstance(home).numberOfAccounts());
        assertNotNull(startedIntent(home, MainActivity.class));
        assertTrue(home.isFinishing());
    }
}
