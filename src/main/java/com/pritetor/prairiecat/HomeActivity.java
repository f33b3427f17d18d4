/*
 * Home screen of the app, shown once a library has been chosen. onCreate inflates the home layout
 * into the shared activity layout before the base setup runs. It then requests the listed runtime
 * permissions, records a screen view, and may send the user to account setup or the beacon opt-in
 * screen. onResume installs an account-validation listener on the shared account manager, so its
 * callbacks close the progress dialog and report the result in dialogs. When beacons are enabled
 * and accepted, onGetAccountNotices posts each stored account's credentials to a web service,
 * turns each unseen returned message into a system notification and remembers it by hash in
 * default shared preferences.
 */
package com.pritetor.prairiecat;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.prairiecat.ctactivities.CTAccountSetupActivity;
import com.pritetor.prairiecat.ctactivities.CTBaseActivity;
import com.pritetor.prairiecat.ctactivities.CTEventsActivity;
import com.google.android.gms.analytics.HitBuilders;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends CTBaseActivity {

    /**
     * These are requested together in onCreate. hasPermissions checks them in this order, and a
     * single missing grant leads to one request for the whole array with request code 1.
     */
    String[] PERMISSIONS = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.BLUETOOTH,
            android.Manifest.permission.BLUETOOTH_ADMIN,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        // The content view, the screen name and the stub inflation all come before super.onCreate,
        // so the home layout is already in the view tree when the base setup runs.
        setContentView(R.layout.activity_main);
        screenName = "Welcome";

        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_home);
        stub.inflate();

        super.onCreate(savedInstanceState);

        // If any one of the six is missing, all six are passed to the request, including those
        // already granted; the answer arrives under request code 1.
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this,PERMISSIONS,1);
        }

        // One screen-view hit is sent under the name set above, on each creation of this activity.
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // With no stored accounts and the first setup not skipped, account setup opens flagged as
        // the first setup.
        if (accountManager.numberOfAccounts() == 0 && !didSkipFirstSetup()){
            Intent intent = new Intent(this, CTAccountSetupActivity.class);
            intent.putExtra("FirstSetup", true);
            startActivity(intent);
        }

        // A beacon library asks once whether to use beacons; with them enabled, Home fetches the
        // account notices.
        if (currentLibrary.beaconsEnabled) {
            // BEACON_OPTIN that is false or absent means the user has not answered yet, so the
            // opt-in screen opens. Only once it is true does BEACONS_ENABLED decide whether
            // notices are fetched.
            if (!prefs.getBoolean("BEACON_OPTIN", false)) {
                startActivity(new Intent(this, BeaconOptinActivity.class));
            } else if (prefs.getBoolean("BEACONS_ENABLED", false)) {
                onGetAccountNotices();
            }
        }

        // Tags the analytics user with the library code; onResume repeats this on every return to
        // the screen.
        mFirebaseAnalytics.setUserProperty("user_library", getLibraryCode());
        Log.e("HOME CODE", currentLibrary.code);

        Log.e("SOME", configInterface.toString());
        Log.e("CONFIG", configLibraryInformation.toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the screen, so the analytics screen name, the user property and
        // the server registration are refreshed every time, not only on first launch.
        mFirebaseAnalytics.setCurrentScreen(this, getLibraryCode() + " - Welcome", getLibraryCode() + " - Welcome");
        mFirebaseAnalytics.setUserProperty("user_library", getLibraryCode());
        FirebaseServerUtilities.sendRegistrationToServer(this, "", currentLibrary.code);
        // This replaces whatever listener the shared account manager held before, so validation
        // callbacks now reach this screen. Most callbacks call pDialog.cancel(), so pDialog must
        // be set by whatever started the validation.
        accountManager.validationListener = new CTAccountManager.CTAccountValidationListener() {
            @Override
            public void onAccountValidated(CTPatronAccount patronAccount) {
                pDialog.cancel();
                // The validated account is stored before the dialog appears; closing that dialog
                // also finishes this activity.
                accountManager.addAccount(patronAccount);

                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setTitle("Success")
                        .setMessage("This account has been authenticated successfully and is now available for use.")
                        .setCancelable(true)
                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }

            @Override
            public void validationFailed(String code) {

            }

            @Override
            public void onAccountInvalidated(CTPatronAccount patronAccount) {
                // An invalidated account only closes the progress dialog; no message is shown.
                pDialog.cancel();
            }

            @Override
            public void validationFailed() {
                // Wrong credentials: nothing is added, and the screen stays open after the dialog
                // closes, unlike the success case.
                pDialog.cancel();

                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setTitle("Invalid Information")
                        .setMessage("The information provided is incorrect. Please try again.")
                        .setCancelable(true)
                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }

            @Override
            public void didFailWithError(String code, int type) {
                // The code and type are not shown; the user only sees a generic retry-later
                // message.
                pDialog.cancel();

                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                builder.setTitle("Error")
                        .setMessage("There was an error connecting to the system. Please try again later.")
                        .setCancelable(true)
                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
        };
    }

    public void onDigitalCollections (View view){
        Intent intent = new Intent(this, DigitalCollectionsActivity.class);
        startActivity(intent);
    }

    public void onConnectWithUs(View view){
        Intent intent = new Intent(this, ConnectWithUsActivity.class);
        startActivity(intent);
    }

    public void onEvents (View view){
        Bundle params = new Bundle();
        params.putString("name", "Show Events");
        mFirebaseAnalytics.logEvent("user_interaction", params);
        // A non-empty libraryCalendar entry opens that page in a custom tab, and an absent or
        // empty one falls back to the in-app events list. Example: customWebsites
        // {"libraryCalendar":""} gives length 0, so CTEventsActivity opens.
        if (currentLibrary.customWebsites.optString("libraryCalendar", "").length() > 0){
            customTabsIntent.launchUrl(this, Uri.parse(getWebsiteByKey("libraryCalendar")));
        }
        else{
            Intent intent = new Intent(this, CTEventsActivity.class);
            startActivity(intent);
        }
    }

    public void onLibraryInformation (View view){
        Intent intent = new Intent(this, BranchActivity.class);
        startActivity(intent);
    }


    public void onAccount(View view){
        Intent intent = new Intent(this, AccountMenuActivity.class);
        startActivity(intent);
    }

    public void onSearchCatalog(View view){
        Intent intent =  new Intent(this, SearchFiltersActivity.class);
        startActivity(intent);
    }

    /**
     * Returns false at the first permission not granted. A null context, a null array or an empty
     * array skips the loop and returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * One POST per stored account, all on one request queue. The index is captured so getParams
     * reads that account's credentials when the request is sent.
     */
    private void onGetAccountNotices() {
        //Request beacon messages for every stored account and show new ones as notifications

        RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());
        // The bound is re-read on each pass. One request is queued per stored account, so two
        // accounts give two POSTs whose responses may arrive in either order.
        for (int j = 0; j < accountManager.numberOfAccounts(); j++){
            String wsUrl = "https://webservices.capiramobile.com/v1/beacons/";
            Log.d("WSUrl", wsUrl);

            // The anonymous request below can only capture an effectively final local, so each
            // iteration freezes its own index here for getParams.
            final int accountIndex = j;

            StringRequest stringRequest = new StringRequest(
                    com.android.volley.Request.Method.POST, wsUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Beacon Response", response);
                            try {
                                // A response without a messages array throws here and is caught
                                // below, so nothing is shown for that account.
                                JSONObject responseObj = new JSONObject(response);
                                JSONArray jsonArray = responseObj.getJSONArray("messages");
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject message = jsonArray.getJSONObject(i);
                                        // Messages are checked in array order, and the first one
                                        // whose hash is already stored ends the loop. Example:
                                        // with hashes A (seen) then B (new), nothing is shown;
                                        // with B then A, only B is shown.
                                        if (sharedPreferences.getBoolean(message.getString("hash"), false)) {
                                            break;
                                        } else {
                                            // The hash is marked as seen with a synchronous commit
                                            // before the notification is built. A message whose
                                            // title or text then fails to read stays marked and is
                                            // not shown on later fetches.
                                            sharedPreferences.edit().putBoolean(message.getString("hash"), true).commit();
                                        }
                                        Context context = getApplicationContext();
                                        Intent notificationIntent = new Intent(context, HomeActivity.class);
                                        PendingIntent pendingIntent = null;
                                        // API 23 and later get an immutable PendingIntent, and
                                        // older versions use FLAG_UPDATE_CURRENT. Both use request
                                        // code 0 and the same intent, so every notice opens
                                        // HomeActivity.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                                        }
                                        else {
                                            pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                        }

                                        // The channel id is the package name; on Android 8 and
                                        // later a channel with that id must exist for the notice
                                        // to appear.
                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getPackageName());
                                        builder
                                                .setAutoCancel(true)
                                                .setWhen(System.currentTimeMillis())
                                                .setSmallIcon(R.mipmap.ic_launcher)
                                                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getString("message")))
                                                .setContentTitle(message.getString("title"))
                                                .setContentText(message.getString("message"))
                                                .setChannelId(getPackageName())
                                                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                                                .setContentIntent(pendingIntent);
                                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                        // A random id per notice keeps earlier notices from being
                                        // replaced, unless two draws happen to be equal.
                                        manager.notify(new Random().nextInt(), builder.build());
                                    }
                                }
                            } catch (Exception e) {
                                // Any JSON or notification failure ends processing of this
                                // response; messages handled before it remain marked and shown.
                                Log.e("Beacon Error", e.toString());

                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            try {
                                if (error.networkResponse.data != null) {
                                    String errString = new String(error.networkResponse.data, "UTF-8");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    String barcode = "";
                    String password = "";
                    CTAccountManager accountManager = CTAccountManager.sharedInstance(getApplicationContext());
                    if (accountManager.numberOfAccounts() > 0) {
                        barcode = accountManager.getAllStoredAccounts().get(accountIndex).barcode;
                        password = accountManager.getAllStoredAccounts().get(accountIndex).password;
                    }

                    params.put("code", currentLibrary.code);
                    // Volley form-encodes the values itself.
                    params.put("barcode", barcode);
                    params.put("password", password);
                    // major and minor are fixed at "0" for every request sent from this screen.
                    params.put("major", "0");
                    params.put("minor", "0");

                    // Only the parameter names are logged, not their values.
                    Log.d("POST Params", params.keySet().toString());

                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // Declares the form encoding of the body that Volley builds from getParams.
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
            };
            // Each attempt times out after 20 seconds, with Volley's default retry count and
            // backoff multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(stringRequest);

        }

    }


}
