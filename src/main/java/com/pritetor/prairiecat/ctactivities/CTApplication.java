/*
 * Application subclass that starts shared services once per process. onCreate creates the Google
 * Analytics tracker, asks a CTConfigurationManager to download four JSON configuration files,
 * registers a notification channel on newer Android versions, and then calls updateAccounts.
 * updateAccounts reads library.json and androidinterface.json through a new configuration manager,
 * takes the API version and the first library entry, and passes both to the CTAccountManager
 * singleton before refreshing the stored accounts. Each startup step has its own try/catch, so a
 * failure is logged and the remaining steps still run; a BeaconManager is also created on demand
 * and reused.
 */
package com.pritetor.prairiecat.ctactivities;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.ctutilities.CTConfigurationManager;
import com.pritetor.prairiecat.ctobjects.CTLibrary;
import com.estimote.coresdk.service.BeaconManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application class for global variables and methods, as well as Analytics
 *
 */
public class CTApplication extends Application 
{
    private BeaconManager beaconManager = null;
    

    
    /**
     * Returns the tracker created in onCreate; it is null if called before onCreate has run.
     */
    public synchronized Tracker getTracker()
    {
        return this.tracker;
    }
 
    /***
     * Google Analytics
     */
    GoogleAnalytics analytics;
    Tracker tracker;
 
    /**
     * Property id passed to newTracker in onCreate.
     */
    private static final String PROPERTY_ID = "UA-";
    CTConfigurationManager configurationManager;

    /**
     * Filled in by updateAccounts; left null if reading the configuration fails before they are
     * set.
     */
    protected CTAccountManager accountManager;
    protected JSONObject configInterface;
    protected JSONObject configLibraryInformation;
    protected CTLibrary currentLibrary;
    protected String mApiVersion;

    protected SharedPreferences prefs;

    /**
     * This method overrides onCreate() from Application and initializes,
     * Google Analytics
     */
    @Override
    public void onCreate() 
    {
        super.onCreate();
        analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker(PROPERTY_ID);
        this.configurationManager = new CTConfigurationManager(this);
        // Four files are requested from the same base location; updateAccounts later reads two of
        // them, library.json and androidinterface.json, under the same file names.
        this.configurationManager.downloadConfigurationFromUrl("library.json", "https://webservices.mobile-app.example/configurations/library/");
        this.configurationManager.downloadConfigurationFromUrl("androidinterface.json", "https://webservices.mobile-app.example/configurations/library/");
        this.configurationManager.downloadConfigurationFromUrl("locations.json", "https://webservices.mobile-app.example/configurations/library/");
        this.configurationManager.downloadConfigurationFromUrl("digitalcollections.json", "https://webservices.mobile-app.example/configurations/library/");

        // Each step is in its own try so a failed channel registration does not stop the account
        // setup below.
        try {
            registerChannel();
        }catch (Exception e){
            Log.e("RegisterChannel",e.getLocalizedMessage());
        }

        try {
            this.updateAccounts();
        }catch (Exception e){
            Log.e("UpdateAccounts",e.getLocalizedMessage());
        }

    }

    private void registerChannel(){
        // Notification channels only exist from API 26 (O) onward; on older versions nothing is
        // registered.
        if  (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

// The id of the channel.
            String id = this.getPackageName();
// The user-visible name of the channel.
            CharSequence name = "Standard";
// The user-visible description of the channel.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // The channel id is the package name, so code that posts notifications has to use the
            // package name for them to land in this channel.
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);

// Configure the notification channel.
            mChannel.enableLights(true);
// Sets the notification light color for notifications posted to this channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);

            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(mChannel);
            Log.e("CreateChannel", "createNotifChannel: created=" + this.getPackageName());

        }
    }


    private void updateAccounts(){

        // Replaces the manager created in onCreate with a new instance that is used only to read
        // the files.
        this.configurationManager = new CTConfigurationManager(this);

        this.configLibraryInformation = this.configurationManager.JSONConfigurationFileAsObject("library.json");
        this.configInterface = this.configurationManager.JSONConfigurationFileAsObject("androidinterface.json");

        // If a key is missing, or the libraries array is empty so getJSONObject(0) throws, the
        // JSONException is only printed, and mApiVersion or currentLibrary stays null.
        try {
            //Get api version
            this.mApiVersion = this.configLibraryInformation.getString("apiVersion");

            //Get first library
            JSONArray libraries = this.configLibraryInformation.getJSONArray("libraries");
            this.currentLibrary = new CTLibrary(libraries.getJSONObject(0));//Get only first object from libraries
        } catch (JSONException e) {
            e.printStackTrace();
        }



        //Instantiate Singleton
        try {
            // Gets the shared account manager singleton for this application context.
            this.accountManager = CTAccountManager.sharedInstance(this);
            // If currentLibrary is still null, reading its code throws here; the catch below logs
            // it and updateAccounts(false) is skipped.
            this.accountManager.setAPIVersion(this.mApiVersion, this.currentLibrary.code);
            // No-op listener so the background refresh has a listener set; CTAccountSetupActivity
            // replaces it with its own in onResume.
            this.accountManager.validationListener = new CTAccountManager.CTAccountValidationListener() {

                @Override
                public void onAccountValidated(CTPatronAccount account) {

                }

                @Override
                public void onAccountInvalidated(CTPatronAccount account) {

                }

                @Override
                public void didFailWithError(String localizedDescription, int code)
                {

                }

                @Override
                public void validationFailed(String blockingMessage) {

                }

                @Override
                public void validationFailed() {

                }
            };
            this.accountManager.updateAccounts(false);
        } catch (Exception e) {
            String error = e.getLocalizedMessage();
            Log.e("updateAccounts",error);
        }



    }
    
    public BeaconManager getBeaconManager() {
        // Created on the first call and returned unchanged on later calls.
        if(null == beaconManager) {
            beaconManager = new BeaconManager(this);
        }

        return beaconManager;
    }

    /**
     * Sets the Beacon Manager instance.
     * @param mgr
     */
    public void setBeaconManager(BeaconManager mgr)
    {
            // Replaces the current instance; passing null makes the next getBeaconManager call
            // create a new one.
            beaconManager = mgr;
    }
}
