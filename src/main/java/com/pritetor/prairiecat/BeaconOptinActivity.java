/*
 * Screen that asks the user to turn beacon features on or off, inflating the beacon layout into
 * the shared main layout. Either choice logs a user_interaction analytics event, stores
 * BEACONS_ENABLED as chosen and BEACON_OPTIN as true in the default shared preferences, then
 * brings HomeActivity to the front and finishes this screen. The privacy policy link opens in a
 * custom tab.
 */
package com.pritetor.prairiecat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.pritetor.prairiecat.ctactivities.CTBaseActivity;

public class BeaconOptinActivity extends CTBaseActivity {

    ImageView background;
    boolean beaconsConfiguredPreviously;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // False when the key has never been written, as on a first visit.
        beaconsConfiguredPreviously =sharedPref.getBoolean("BEACON_OPTIN", false);

        if (beaconsConfiguredPreviously) {
            setContentView(R.layout.activity_main);
        } else {
            setContentView(R.layout.activity_main);
        }
        screenName = "BEACONS";
        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_beacons);
        stub.inflate();
        super.onCreate(savedInstanceState);


    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Beacons", "Beacons");
    }

    public void viewPrivacyPolicy(View view) {
        // The URL is read from the global website setting keyed privacyPolicy.
        customTabsIntent.launchUrl(this, Uri.parse(getGlobalWebsiteByKey("privacyPolicy")));
    }

    public void disableBeacons(View view) {
        Bundle params = new Bundle();
        params.putString("name", "Disable Beacons");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes each flag synchronously, so both are stored before HomeActivity is started
        // below.
        sharedPref.edit().putBoolean("BEACONS_ENABLED", false).commit();
        sharedPref.edit().putBoolean("BEACON_OPTIN", true).commit();

        //Restart the Home Activity
        Intent homeActivityIntent = new Intent(this, HomeActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing HomeActivity in the
        // task, and finish closes this screen, so Back does not return here.
        homeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeActivityIntent);
        finish();
    }

    public void enableBeacons(View view) {
        Bundle params = new Bundle();
        params.putString("name", "Enable Beacons");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Same sequence as disableBeacons; only the stored BEACONS_ENABLED value differs.
        sharedPref.edit().putBoolean("BEACONS_ENABLED", true).commit();
        sharedPref.edit().putBoolean("BEACON_OPTIN", true).commit();

        //Restart the Home Activity
        Intent homeActivityIntent = new Intent(this, HomeActivity.class);
        homeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeActivityIntent);
        finish();
    }
}
