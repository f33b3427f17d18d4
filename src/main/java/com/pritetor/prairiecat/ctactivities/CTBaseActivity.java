/*
 * Base Activity that other screens extend: onCreate loads library.json and androidinterface.json,
 * picks the current library (entry 0 of the libraries array, replaced by the entry whose name is
 * saved under LIBRARY_NAME), looks up the shared bars, banner and title views by id, and styles
 * them in layoutUI. The public handlers that take a View read phones, emails, addresses and
 * websites from currentLibrary to open dialers, mail composers, maps and other screens. ISBN
 * lookup starts from a barcode scan, whose result arrives in onActivityResult, or from a manual
 * entry dialog. Both paths create a CTCatalogServices with this activity as listener and show
 * pDialog; the three listener callbacks dismiss it and then open item details or an error dialog.
 */
package com.pritetor.prairiecat.ctactivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctsearchmanager.CTCatalogServices;
import com.pritetor.ctsearchmanager.CTSearchResult;
import com.pritetor.ctutilities.CTConfigurationManager;
import com.pritetor.prairiecat.HomeActivity;
import com.pritetor.prairiecat.MainActivity;
import com.pritetor.prairiecat.R;
import com.pritetor.prairiecat.SearchFiltersActivity;
import com.pritetor.prairiecat.ctobjects.CTLibrary;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the ISBN lookup listener so that both lookup paths can pass this as the
 * catalogServicesISBNLookupListener. onCreate looks views up by id, so they are found only if the
 * subclass's layout is already set when it runs; if they are not, the lookups give null, and
 * layoutUI's try blocks catch the resulting exceptions.
 */
public class CTBaseActivity extends Activity implements CTCatalogServices.CTCatalogServicesISBNLookupListener {
    /**
     * Handlers that log use the event name user_interaction, with a label for the button under the
     * param key name.
     */
    protected FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Tinted by layoutUI with the current library's barColors from androidinterface.json.
     */
    protected LinearLayout topNavBar;
    protected LinearLayout bottomToolbar;

    /**
     * Parsed androidinterface.json; layoutUI reads its images, libraries (keyed by library code)
     * and barFont objects.
     */
    protected JSONObject configInterface;
    /**
     * Parsed library.json; read for apiVersion, the libraries array (used for the default library,
     * name lookup and the name list) and globalWebsites.
     */
    protected JSONObject configLibraryInformation;
    protected CTConfigurationManager configurationManager;
    protected CTAccountManager accountManager;

    /**
     * Progress dialog for the ISBN lookup in flight; each new lookup dismisses the old one before
     * replacing it, and the listener callbacks dismiss it.
     */
    protected ProgressDialog pDialog;

    /**
     * Copied into lblTopTitle by layoutUI; onHome does nothing when this is exactly WELCOME.
     */
    protected String screenName;
    /**
     * Paired with the library code whenever the account manager or catalog services are
     * configured.
     */
    protected String mApiVersion;

    protected View parentLayout;
    protected ImageView imgBanner;
    protected ImageView imgBackground;
    protected SharedPreferences prefs;
    /**
     * Starts as the first configured library and is replaced by the saved one when a name is
     * stored.
     */
    protected CTLibrary currentLibrary;
    /**
     * Empty when no library has been chosen; then the library-specific branch in onCreate and the
     * banner in layoutUI are skipped.
     */
    protected String libraryName;
    protected TextView lblTopTitle;

    /**
     * Fetched from the application object at the end of onCreate.
     */
    protected Tracker gaTracker;

    // CUSTOM TABS //
    protected static final String CUSTOM_TAB_PACKAGE_NAME = "com.android.chrome";

    /**
     * Assigned when the custom tabs service connects and set to null when it disconnects.
     */
    protected CustomTabsClient mClient;
    protected CustomTabsServiceConnection mCustomTabsServiceConnection;
    /**
     * Created in the connection callback with no navigation callback.
     */
    protected CustomTabsSession mCustomTabsSession;

    /**
     * Built once in onCreate with the toolbar colour and page title enabled.
     */
    protected CustomTabsIntent customTabsIntent;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default shared preferences, which hold LIBRARY_NAME and the Skipped First Setup flag.
        prefs= PreferenceManager.getDefaultSharedPreferences(this);
        // START ANALYTICS //
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

        configurationManager = new CTConfigurationManager(this);

        // Both files are parsed before any config value is read below; the JSON access that
        // follows assumes each call returned an object.
        configLibraryInformation = configurationManager.JSONConfigurationFileAsObject("library.json");
        configInterface = configurationManager.JSONConfigurationFileAsObject("androidinterface.json");

        // Sets a default library first so currentLibrary has a value even when no library name is
        // saved. If apiVersion or the libraries array is missing, the exception is printed and the
        // fields keep their earlier values.
        try {
            mApiVersion = configLibraryInformation.getString("apiVersion");

            JSONArray librariesList = configLibraryInformation.getJSONArray("libraries");
            JSONObject libraryJSON = librariesList.getJSONObject(0);
            currentLibrary = new CTLibrary(libraryJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // START Library Configuration //
        accountManager = CTAccountManager.sharedInstance(this);

        // These ids must exist in the subclass layout; findViewById gives null for any that do
        // not, and layoutUI's try blocks absorb the errors.
        imgBanner = findViewById(R.id.imgBanner);
        parentLayout = findViewById(R.id.parentLayout);
        topNavBar = findViewById(R.id.topNavBar);
        bottomToolbar = findViewById(R.id.bottomToolbar);
        lblTopTitle = findViewById(R.id.lblTopTitle);
        // Layouts without a parentLayout id fall back to the view with id contentView.
        if (parentLayout == null) {
            Log.e("Null","Parent Layout Null");
            parentLayout = findViewById(R.id.contentView);
        }

        // Load the saved library, if one was chosen
        libraryName = prefs.getString("LIBRARY_NAME", "");
        // getLibraryIndexByName returns 0 when nothing matches, so an unknown saved name falls
        // back to the first library. The account manager's API version and library code are set
        // only in this branch.
        if (libraryName.length() > 0) {
            try {
                mApiVersion = configLibraryInformation.getString("apiVersion");
                JSONArray librariesList = configLibraryInformation.getJSONArray("libraries");
                JSONObject libraryJSON = librariesList.getJSONObject(getLibraryIndexByName(libraryName));
                currentLibrary = new CTLibrary(libraryJSON);
                accountManager.setAPIVersion(mApiVersion, currentLibrary.code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs after currentLibrary and libraryName are settled, because it reads both.
        layoutUI();

        // CUSTOM TABS //

        CustomTabsClient.bindCustomTabsService(this, CUSTOM_TAB_PACKAGE_NAME,
                mCustomTabsServiceConnection = new CustomTabsServiceConnection() {
                    // Runs after the bind succeeds: warmup(0L) prepares the browser, and
                    // newSession gives the session this activity keeps.
                    @Override
                    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                        mClient = client;
                        mClient.warmup(0L);
                        mCustomTabsSession = mClient.newSession(null);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        // Clears only the client; mCustomTabsSession keeps its last value.
                        mClient = null;
                    }
        });

        int defaultColor = ContextCompat.getColor(this,R.color.colorPrimary);
        // Service connection callbacks arrive later on the main thread and cannot run during
        // onCreate, so the builder receives whatever session value the field holds at this point.
        customTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession).setToolbarColor(defaultColor).setShowTitle(true).build();

        // The cast requires the application class to be CTApplication; any other class throws
        // ClassCastException here.
        gaTracker = ((CTApplication) getApplication()).getTracker();
    }

    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Releases the connection bound in onCreate before the activity is destroyed.
        unbindService(mCustomTabsServiceConnection);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // accountManager comes from CTAccountManager.sharedInstance; clearing its
        // validationListener on stop keeps a listener set by this screen from staying attached
        // after the screen stops.
        accountManager.validationListener = null;
        super.onStop();
    }

    /**
     * Three independent try blocks, so a missing key in one section does not stop the banner, bar
     * colours or title from being applied by the others.
     */
    protected void layoutUI() {
        JSONObject bannerSettings;

        try {
            // If images or its tablet entry is missing, the exception skips the banner as well.
            bannerSettings = configInterface.getJSONObject("images");
            JSONObject dimensionsJSON = bannerSettings.getJSONObject("tablet");

            // Builds a drawable name from the lower-cased library code, e.g. code ABC gives
            // abc_header, and looks it up in this package.
            if (libraryName.length() > 0)
                imgBanner.setImageResource(getResources().getIdentifier(currentLibrary.code.toLowerCase() + "_header", "drawable", getPackageName()));
        } catch (Exception e) { e.printStackTrace(); }

        // Bar Color
        try {
            // Path is libraries, then the current library code, then barColors with red, green and
            // blue ints in the 0 to 255 range used by Color.rgb; e.g. 0, 102, 204 gives a mid blue
            // on both bars.
            JSONObject barInfo = configInterface.getJSONObject("libraries");
            JSONObject library = barInfo.getJSONObject(currentLibrary.code);
            JSONObject barColors = library.getJSONObject("barColors");

            topNavBar.setBackgroundColor(Color.rgb(barColors.getInt("red"), barColors.getInt("green"), barColors.getInt("blue")));
            bottomToolbar.setBackgroundColor(Color.rgb(barColors.getInt("red"), barColors.getInt("green"), barColors.getInt("blue")));
        } catch (Exception e) { e.printStackTrace(); }

        try {
            JSONObject barFont = configInterface.getJSONObject("barFont");

            // Sets the title before the colour, so a missing barFont still leaves the title text
            // set; errors here are ignored without logging.
            lblTopTitle.setText(screenName);
            lblTopTitle.setTextColor(Color.rgb(barFont.getInt("red"), barFont.getInt("green"), barFont.getInt("blue")));
        } catch (Exception e) {}

    }

    /**
     * Throws NullPointerException if no library was parsed in onCreate.
     */
    protected String getLibraryCode() { return currentLibrary.code; }

    /**
     * Builds a CTLibrary for each entry only to read its name. A parse error stops the loop, and
     * the names gathered so far are still sorted (case-sensitive natural String order) and
     * returned.
     */
    protected ArrayList<String> getLibraryNames() {
        ArrayList<String> libraryNames = new ArrayList<String>();

        try {
            JSONArray libArray = configLibraryInformation.getJSONArray("libraries");

            for (int x = 0; x < libArray.length(); x++) {
                JSONObject libraryJSON = libArray.getJSONObject(x);
                CTLibrary lib = new CTLibrary(libraryJSON);
                libraryNames.add(lib.name);
            }
        } catch (Exception e) {
        }

        Collections.sort(libraryNames);
        Log.e("LibCount",Integer.toString(libraryNames.size()));
        return libraryNames;
    }

    /**
     * Case-insensitive, first match wins; e.g. entries Alpha and Beta with name beta give 1. No
     * match, or an error, gives 0, the same as matching the first entry.
     */
    protected int getLibraryIndexByName(String name) {
        int currentPos = 0;
        try {
            JSONArray libArray = configLibraryInformation.getJSONArray("libraries");

            for (int x = 0; x < libArray.length(); x++) {
                JSONObject libraryJSON = libArray.getJSONObject(x);
                CTLibrary lib = new CTLibrary(libraryJSON);
                if (name.equalsIgnoreCase(lib.name)) {
                    currentPos = x;
                    break;
                }
            }
        } catch (Exception e) { }

        return currentPos;
    }

    /**
     * Looks the key up in the library's customWebsites; when the key is absent, getString throws
     * and the library's main website is returned, e.g. an unknown key gives
     * currentLibrary.website.
     */
    protected String getWebsiteByKey(String key) {
        String url = currentLibrary.website;

        try {
            url = currentLibrary.customWebsites.getString(key);
        } catch (JSONException e) {
            Log.e("getWebsiteByKey", "Website Not Found: " + key);
        }

        return url;
    }

    /**
     * Same fallback as getWebsiteByKey, but the key is read from globalWebsites in library.json; a
     * missing globalWebsites object also falls back to the library website.
     */
    protected String getGlobalWebsiteByKey(String key) {
        String url = currentLibrary.website;

        try {
            JSONObject globalWebsites = configLibraryInformation.getJSONObject("globalWebsites");
            url = globalWebsites.getString(key);
        } catch (JSONException e) {
            Log.e("getGlobalWebsiteByKey", "Website Not Found: " + key);
        }

        return url;
    }

    // Buttons //

    public void displayDirections(View view) {
        Bundle params  = new Bundle();
        params.putString("name", "Library Directions");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        // Directions open only when exactly one address is configured, read from the key main;
        // with none or several, nothing happens.
        if (currentLibrary.addresses.length() == 1) {
            Intent intent = null;
            try {
                intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr="+ Uri.encode(currentLibrary.addresses.getString("main"))));
            } catch (JSONException e) {
                Log.e("Error", e.toString());
                e.printStackTrace();
            }
            startActivity(intent);
        }
    }

    public void showContactOptions(View view) {
        Bundle params  = new Bundle();
        params.putString("name", "Show Contact Options");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        // Only the channels the library has configured are offered, so the list may hold zero to
        // three labels.
        ArrayList<String> contactOptions = new ArrayList<String>();
        if(currentLibrary.phones.length() > 0) contactOptions.add("Call Us");
        if(currentLibrary.emails.length() > 0) contactOptions.add("Email Us");
        if(currentLibrary.SMSEnabled()) contactOptions.add("Text Us");
        final CharSequence[] contactOptionLabels = contactOptions.toArray(new CharSequence[contactOptions.size()]);

        // The tapped index maps back into this same list, so labels and lookups stay aligned.
        final ArrayList<String> finalContactOptions = contactOptions;
        final AlertDialog.Builder builder = new AlertDialog.Builder(CTBaseActivity.this);
        builder.setTitle( "Contact the Library" );
        builder.setItems(contactOptionLabels, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int item) {
                String selectedOption = finalContactOptions.get(item);
                // Call Us goes to onDial and Email Us to onEmail; null is passed because neither
                // reads its View.
                if (selectedOption.equalsIgnoreCase("Call Us"))
                    onDial(null);
                if (selectedOption.equalsIgnoreCase("Email Us"))
                    onEmail(null);
                dialog.dismiss();
            }
        });
        AlertDialog contactDialog = builder.create();
        contactDialog.show();
    }

    /**
     * More than one phone shows a picker of the phone keys; exactly one dials the entry under
     * main; with no phones the method does nothing.
     */
    public void onDial(View view) {
        String phoneNumber = "";

        JSONObject phoneObject = currentLibrary.phones;
        if (phoneObject.length() > 1) {
            // The picker shows the JSON key names, not the numbers; the same key list maps the
            // tapped index back to the number.
            final ArrayList<String> phoneKeys = returnStringKeys(phoneObject);

            CharSequence[] phoneNumbers = phoneKeys.toArray(new CharSequence[phoneKeys.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(CTBaseActivity.this);

            builder.setTitle("Select Phone Number");
            builder.setItems(phoneNumbers, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String phoneNumber = "";
                    String selectedPhoneKey = phoneKeys.get(which);

                    try {
                        phoneNumber = "tel://" + phoneObject.getString(selectedPhoneKey).replace("-", "");
                        Log.e("Phone #",phoneNumber);

                        Intent callIntent = new Intent(Intent.ACTION_DIAL , Uri.parse(phoneNumber));
                        startActivity(callIntent);
                    } catch (JSONException e) { e.printStackTrace();
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(CTBaseActivity.this,"You have no email clients installed or configured.", Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.show();

        }
        else if (phoneObject.length() == 1) {

            try {
                // The single-phone case assumes the key main; any other key name makes getString
                // throw, and the exception is printed.
                phoneNumber = "tel://" + phoneObject.getString("main").replace("-", "");
                Log.e("Phone #",phoneNumber);

                Intent callIntent = new Intent(Intent.ACTION_DIAL ,
                        Uri.parse(phoneNumber));
                startActivity(callIntent);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(CTBaseActivity.this,"You have no email clients installed or configured.", Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Exactly one email composes to the entry under main; any other count shows a picker of the
     * email key names.
     */
    public void onEmail(View view) {

        final JSONObject emailObject = currentLibrary.emails;
        if (emailObject.length() == 1) {
            String toAddress = "";

            try {
                toAddress = currentLibrary.emails.getString("main");

                // The address goes both in the mailto URI and in EXTRA_EMAIL, with an empty
                // subject and body, and a chooser lets the user pick the mail app.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto",toAddress, null));
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{toAddress});
                        startActivity(Intent.createChooser(intent, "Send email"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Labels are key names, resolved back to addresses through the same list when tapped.
            final ArrayList<String> emailKeys = returnStringKeys(emailObject);

            CharSequence[] emailAddresses = emailKeys.toArray(new CharSequence[emailKeys.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(CTBaseActivity.this);

            builder.setTitle("Select Email");
            builder.setItems(emailAddresses, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String selectedEmail = emailKeys.get(which);

                    try {
                        String toAddress = currentLibrary.emails.getString(selectedEmail);

                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto",toAddress, null));
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{toAddress});
                        startActivity(Intent.createChooser(intent, "Send email"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (android.content.ActivityNotFoundException ex) {
                        Toast.makeText(CTBaseActivity.this,"You have no email clients installed or configured.", Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.show();

        }

    }

    /**
     * Collects keys in the order JSONObject.keys yields them and logs each one; callers rely on
     * the returned list for both the dialog labels and the index lookup.
     */
    public ArrayList<String> returnStringKeys(JSONObject jsonObject) {
        ArrayList<String> keys = new ArrayList<String>();
        Iterator<String> iter = jsonObject.keys();

        while (iter.hasNext()) {
            String key = iter.next();
            Log.e("key", key);

            keys.add(key);
        }

        return keys;
    }

    /**
     * Uses the system display density; the int cast truncates, e.g. 16 dp at density 2.0 gives 32
     * and 3 dp at 1.5 gives 4.
     */
    public static int densityPixelsToPixels(final int dp) {
        return (int) ((float) dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Opens the library's main website with a plain ACTION_VIEW intent rather than
     * customTabsIntent.
     */
    public void onWebsite(View view) {
        Bundle params  = new Bundle();
        params.putString("name", "Home Website");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(currentLibrary.website));
        startActivity(i);
    }

    /**
     * Opens the search filters screen with no extras.
     */
    public void onSearch(View view) {
        Intent intent = new Intent(this, SearchFiltersActivity.class);
        startActivity(intent);
    }

    /**
     * Zero accounts shows a dialog offering setup, and one account opens the digital library card
     * screen; with more than one account nothing happens.
     */
    public void onDigitalLibraryCard(View view) {
        if (accountManager.numberOfAccounts() == 0) {
            // Display Dialog Offering You to Setup an Account
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle("No Accounts Configured").setMessage("You currently have no accounts configured. Would you like to set one up now?").setCancelable(true);

            builder1.setPositiveButton(
                    "Configure",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                            Intent accountSetupIntent = new Intent(CTBaseActivity.this, CTAccountSetupActivity.class);
                            startActivity(accountSetupIntent);
                        }
                    });

            builder1.setNegativeButton(
                    "Close",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert11 = builder1.create();
            alert11.show();
        }
        else if (accountManager.numberOfAccounts() == 1) {
            // start Activity with that account
            Intent digitalLibraryCardIntent = new Intent(this, CTDigitalLibraryCardActivity.class);
            startActivity(digitalLibraryCardIntent);
        }
    }

    /**
     * matches needs the whole string to match, so only a screenName of exactly WELCOME skips
     * navigation. CLEAR_TOP with SINGLE_TOP removes the activities above an existing HomeActivity
     * in the task and reuses that instance.
     */
    public void onHome(View view) {
        Bundle params  = new Bundle();
        params.putString("name", "Navigate Home");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        if (!screenName.matches("WELCOME")) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Confirms first; the Reset button clears the saved library and setup flag, removes every
     * account, and returns to MainActivity.
     */
    public void onReset(View view) {
        Bundle params  = new Bundle();
        params.putString("name", "Reset Library");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Are you sure?");
        builder1.setMessage("Resetting your settings will allow you to pick your home library and re-authenticate again. Are you sure you want to do this?");

        builder1.setPositiveButton(
                "Reset",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CTBaseActivity.this);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Putting null for a SharedPreferences string removes the key, so the next
                        // onCreate reads the empty default and skips loading a saved library.
                        editor.putString("LIBRARY_NAME", null);
                        editor.putBoolean("Skipped First Setup", false);
                        // commit writes synchronously, so MainActivity sees the cleared values
                        // when it starts.
                        editor.commit();

                        accountManager.removeAllAccounts();

                        Intent intent = new Intent(CTBaseActivity.this, MainActivity.class);
                        // CLEAR_TOP removes activities above an existing MainActivity in the task,
                        // and finish closes this screen as well.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });

        builder1.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    // ISBN Finding //
    public void onScanISBN(View view) {
        // Does this device have a camera?
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

            // On devices with a camera, the user chooses between scanning and typing; without one,
            // manual entry opens directly.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Scan ISBN");
            builder.setMessage("Would you like to scan an ISBN using your device camera, or enter it manually?");

            builder.setPositiveButton("Use Camera", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Launches the barcode scanner; the scan result comes back through
                    // onActivityResult.
                    new IntentIntegrator(CTBaseActivity.this).initiateScan();
                }
            });
            builder.setNegativeButton("Manually", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) { enterManualISBN();
                }
            });

            builder.show();
        }
        else enterManualISBN();
    }

    /**
     * Shows a numeric text field in a dialog; the button labelled Search runs the lookup with the
     * text as typed.
     */
    public void enterManualISBN() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter ISBN");
        builder.setMessage("Enter the ISBN you want to search for below.");

        LinearLayout ll = new LinearLayout(this);
        ll.setGravity(Gravity.CENTER);
        ll.setOrientation(LinearLayout.VERTICAL);

        final EditText ISBN = new EditText(this);
        ISBN.setHint("Enter ISBN Here");
        ISBN.setInputType(InputType.TYPE_CLASS_NUMBER);

        ll.addView(ISBN);

        builder.setView(ll);
        builder.setPositiveButton(

                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(
                "Search",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The entry dialog is dismissed first; then a new catalog service is
                        // configured with the API version, library code and this activity as
                        // listener.
                        dialog.dismiss();

                        CTCatalogServices services = new CTCatalogServices(CTBaseActivity.this);
                        services.setAPIVersion(mApiVersion, currentLibrary.code);
                        services.catalogServicesISBNLookupListener = CTBaseActivity.this;

                        // Dismisses any progress dialog from an earlier lookup so it is not left
                        // on screen when replaced.
                        if (pDialog != null) { pDialog.dismiss(); }
                        pDialog = new ProgressDialog(CTBaseActivity.this);
                        pDialog.setMessage("Searching...");
                        pDialog.show();

                        services.lookupISBN(ISBN.getText().toString());
                    }
                });
        // The message view exists only after the dialog is shown, so it is looked up and centred
        // after show.
        AlertDialog alert = builder.show();

        TextView messageText = alert.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER_HORIZONTAL);
        alert.show();
    }
    // ISBN Finding //

    // Catalog Services //
    @Override
    public void didFailWithError(String notification, int taskID) { pDialog.dismiss(); }

    /**
     * Dismisses the progress dialog, then serialises the result with Gson under the extra ITEM for
     * CTItemDetailsActivity; the activity is started from the application context.
     */
    @Override
    public void didReceiveISBNResult(CTSearchResult result) {
        pDialog.dismiss();
        try {
            Intent intent = new Intent(getApplicationContext(), CTItemDetailsActivity.class);

            Gson gson = new Gson();
            intent.putExtra("ITEM", gson.toJson(result));
            startActivity(intent);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Dismisses the progress dialog and shows the lookup's error text in a dialog with a Close
     * button.
     */
    @Override
    public void lookupError(String error) {

        pDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Unable to Find ISBN");
        builder.setMessage(error);

        builder.setPositiveButton(

                "Close",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    // Catalog Services //
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for request codes that are not the scanner's, so those
        // results go to super. A cancelled scan gives a result with null contents, and nothing
        // happens.
        IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            if(scanResult.getContents() != null){
                // handle scan result
                CTCatalogServices services = new CTCatalogServices(this);
                services.setAPIVersion(mApiVersion, currentLibrary.code);
                services.catalogServicesISBNLookupListener = this;

                if (pDialog != null) { pDialog.dismiss(); }
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Searching...");
                pDialog.show();

                services.lookupISBN(scanResult.getContents());
            }
        } else  super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Sets the flag that didSkipFirstSetup reads; onReset sets it back to false.
     */
    public void skipFirstSetup() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Skipped First Setup", true);
        editor.commit();
    }

    /**
     * Returns false until skipFirstSetup has run.
     */
    public boolean didSkipFirstSetup() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean didSkip = prefs.getBoolean("Skipped First Setup", false);
        return didSkip;
    }

    // Keyboard Helper Function
    public static void hideKeyboard(Activity activity) {
        // With no focused view, a new unattached View stands in so getWindowToken can still be
        // called.
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        if (v == null) {
            v = new View(activity);
        }
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On API 21 and above, starting a screen uses fade in and fade out in place of the default
        // transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The fade is applied only when the activity is finishing, so it plays on close but not
        // when another screen covers this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isFinishing())
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
