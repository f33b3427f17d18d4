/*
 * Shows the account menu and sends each menu action to a screen for one stored patron account. The
 * digital card, checkouts, holds, bills, reading history and self-checkout handlers share one
 * pattern: they read the account count from the inherited accountManager, then either show a
 * no-account dialog (zero), open the destination with the only account (one), or show a picker of
 * account names (more than one). The chosen account travels as Gson JSON under "CHOSENACCOUNT";
 * manage-items screens also get a ManageAccountType under "RequestType". Self checkout runs only
 * after the camera permission is granted, going through onRequestPermissionsResult when the user
 * must be asked.
 */
package com.pritetor.prairiecat.ctactivities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.prairiecat.R;
import com.pritetor.prairiecat.ctactivities.CTManageAccountItemsActivity.ManageAccountType;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.util.List;

/**
 * Activity providing access to Account Menu and Digital Library Card
 */
public class CTAccountMenuActivity extends CTBaseActivity
{
    /**
     * Request code given to requestPermissions and matched again in onRequestPermissionsResult;
     * the value only has to be the same in both places.
     */
    private static final int CAMERA_PERMISSION = 100;

    /**
     * On Create
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The content view must be set before the ViewStub is looked up, because the stub lives
        // inside activity_main.
        setContentView(R.layout.activity_main);
        // Set the name of the Screen (for Analytics)
        screenName = "My Account";
        // Inflate the account menu into the stub
        ViewStub stub = findViewById(R.id.includeLayout);
        // The layout resource has to be set before inflate; a ViewStub can only be inflated once,
        // after which it is replaced in the view hierarchy by layout_account.
        stub.setLayoutResource(R.layout.layout_account);
        stub.inflate();
        // Call super afterwards, once the layout exists
        super.onCreate(savedInstanceState);
        // @Analytics: Send the name of the Screen for Analytics 
        gaTracker.setScreenName(screenName);
        // The screen name is set on the tracker first, so this screen-view hit and later hits from
        // the tracker carry "My Account".
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a child screen registers this screen again; with
        // a library code of "ABC" both the screen name and class override become "ABC - Account
        // Menu".
        mFirebaseAnalytics.setCurrentScreen(this, getLibraryCode()+" - Account Menu", getLibraryCode()+" - Account Menu");
    }

    /**
     * Load Digital Library Card Activity
     */
    @Override
    public void onDigitalLibraryCard(View v)
    {
        // Most handlers log the same "user_interaction" event and tell the actions apart only by
        // the "name" parameter.
        Bundle params = new Bundle();
        params.putString("name", "Digital Library Card");
        mFirebaseAnalytics.logEvent("user_interaction", params);
        
        
        // These are three separate ifs rather than else-if; with an unchanged count only one of
        // them matches, and showing the configuration dialog does not stop the method.
        if (this.accountManager.numberOfAccounts() == 0) 
        {
            Log.e("viewrecord","0 accounts");
            showAccountConfigurationMessage();
        }
         
        // With exactly one account there is nothing to choose, so index 0 is opened directly
        // without a dialog.
        if (this.accountManager.numberOfAccounts() == 1) 
        {
            Log.e("viewrecord","More accounts");
            //Create intent
            CTPatronAccount account = accountManager.getAllStoredAccounts().get(0);
            // The account is passed as a JSON string, not as an object, so the card activity has
            // to turn "CHOSENACCOUNT" back into a CTPatronAccount.
            Intent intent = new Intent(this, CTDigitalLibraryCardActivity.class);
            //Put extra to Intent
            intent.putExtra("CHOSENACCOUNT", new Gson().toJson(account));
            //Start Intent
            this.startActivity(intent);
        }
        
        if (this.accountManager.numberOfAccounts() > 1) 
        {
            //Get Accounts
            List<CTPatronAccount> acc = this.accountManager.getAllStoredAccounts();
            
            // One label per account, filled in list order, so dialog row i corresponds to list
            // index i.
            CharSequence[] cs = new CharSequence[acc.size()];
            
            for (int i = 0; i < acc.size(); i++) 
            {
                cs[i] = acc.get(i).name;
            }
            //Create Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pick an account");
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                // The tapped row index is looked up again in a fresh getAllStoredAccounts call,
                // which relies on that list keeping the order used to build the labels; tapping
                // the second name (item 1) opens the account at index 1.
                public void onClick(DialogInterface dialog, int item) {
                    Log.e("viewrecord","More accounts");
                    //Create intent
                    CTPatronAccount account = accountManager.getAllStoredAccounts().get(item);
                    // Inside the anonymous listener `this` is the listener, not the activity, so
                    // the application context is used to build the intent.
                    Intent intent = new Intent(getApplicationContext(), CTDigitalLibraryCardActivity.class);
                    //Put extra to Intent
                    intent.putExtra("CHOSENACCOUNT", new Gson().toJson(account));
                    //Start Intent
                    startActivity(intent);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }

        
    }
    
    
    /**
     * Load the Account Listing View
     * @param v
     */
    public void onAccountListing(View v)
    {
        Bundle params = new Bundle();
        params.putString("name", "Account Listing");
        mFirebaseAnalytics.logEvent("user_interaction", params);
        // Opens the account listing whatever the number of stored accounts, including zero.
        Intent i = new Intent(this,CTAccountListingActivity.class);
        this.startActivity(i);        
    }
    
    
    /**
     * Load Account Setup View
     * @param v
     */
    public void onAccountSetup(View v)
    {
        // Unlike the other menu actions, setup logs no analytics event and needs no stored
        // account.
        Intent i = new Intent(this,CTAccountSetupActivity.class);
        this.startActivity(i);        
    }

   
    /**
     * Show message if no accounts are configured ...
     */
    protected void showAccountConfigurationMessage()
    {
        // Shared zero-account prompt for the digital card, checkouts, holds, bills and reading
        // history actions; the dialog is cancelable, so back or an outside tap closes it like
        // "Close".
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Accounts Configured")
               .setMessage("You currently have no accounts configured. Would you like to set one up now?")
               .setCancelable(true)
               .setPositiveButton("Configure", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // The qualified CTAccountMenuActivity.this is needed because a plain
                        // `this` here would be the click listener.
                        Intent i = new Intent(CTAccountMenuActivity.this,CTAccountSetupActivity.class);
                        startActivity(i);
                   }
               })
               .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   } 
               });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Load My Checkouts
     * @param v
     */
    public void onCheckouts(View v)
    {
        Bundle params = new Bundle();
        params.putString("name", "My Checkouts");
        mFirebaseAnalytics.logEvent("user_interaction", params);
        // Returning early on zero means the if/else-if below only has to handle one or more
        // accounts.
        if (this.accountManager.numberOfAccounts() == 0) 
        {
            showAccountConfigurationMessage();
            return ;
        }
         
        if (this.accountManager.numberOfAccounts() == 1) 
        {
            //Create intent
            Intent intent = new Intent(this, CTManageAccountItemsActivity.class);
            CTPatronAccount account = accountManager.getAllStoredAccounts().get(0);
            // Writes the whole account through its toString at debug level, both here and in the
            // picker path.
            Log.d("MainAccount",account.toString());
            //Put extra to Intent
            intent.putExtra("CHOSENACCOUNT", new Gson().toJson(account));
            // Only this request type tells checkouts apart from the holds, bills and
            // reading-history handlers, which otherwise build the same intent for
            // CTManageAccountItemsActivity.
            intent.putExtra("RequestType", ManageAccountType.CHECKOUTS);
            //Start Intent
            this.startActivity(intent);
        }
        
        else if (this.accountManager.numberOfAccounts() > 1) 
        {
            //Get Accounts
            List<CTPatronAccount> acc = this.accountManager.getAllStoredAccounts();
            
            // Same label-building step as the digital card picker: row index equals list index.
            CharSequence[] cs = new CharSequence[acc.size()];
            
            for (int i = 0; i < acc.size(); i++) 
            {
                cs[i] = acc.get(i).name;
            }
            //Create Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pick an account");
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    //Create intent
                    Intent intent = new Intent(getApplicationContext(), CTManageAccountItemsActivity.class);
                    // The account is read again when the row is tapped, not captured when the
                    // dialog is built.
                    CTPatronAccount account = accountManager.getAllStoredAccounts().get(item);
                    Log.d("MainAccount",account.toString());
                    //Put extra to Intent
                    intent.putExtra("CHOSENACCOUNT", new Gson().toJson(account));
                    intent.putExtra("RequestType", ManageAccountType.CHECKOUTS);
                    //Start Intent
                    startActivity(intent);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }

    }

    
    /**
     * Load My Holds
     * @param v
     */
    public void onHolds(View v)
    {
        Bundle params = new Bundle();
        params.putString("name", "My Holds");
        mFirebaseAnalytics.logEvent("user_interaction", params);
        // Same structure as onCheckouts; here the dialog builder is created before the labels,
        // which makes no difference because the items are only attached afterwards.
        if (accountManager.numberOfAccounts() == 0) 
        {
            showAccountConfigurationMessage();
            return ;
        }
         
        if (this.accountManager.numberOfAccounts() == 1) 
        {
            //Create intent
            Intent intent = new Intent(this, CTManageAccountItemsActivity.class);
            CTPatronAccount account = accountManager.getAllStoredAccounts().get(0);
            Log.d("MainAccount",account.toString());
            //Put extra to Intent
            intent.putExtra("CHOSENACCOUNT", new Gson().toJson(account));
            // HOLDS is the only value that separates this intent from the checkouts one.
            intent.putExtra("RequestType", ManageAccountType.HOLDS);
            //Start Intent
            this.startActivity(intent);
        }
        
        else if (this.accountManager.numberOfAccounts() > 1) 
        {
            //Create Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pick an account");
            //Get Accounts
            List<CTPatronAccount> acc = this.accountManager.getAllStoredAccounts();
            
            CharSequence[] cs = new CharSequence[acc.size()];
            
            for (int i = 0; i < acc.size(); i++) 
            {
                cs[i] = acc.get(i).name;
            }
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    //Create intent
                    Intent intent = new Intent(getApplicationContext(), CTManageAccountItemsActivity.class);
                    CTPatronAccount account = accountManager.getAllStoredAccounts().get(item);
                    Log.d("MainAccount",account.toString());
                    //Put extra to Intent
                    intent.putExtra("CHOSENACCOUNT", new Gson().toJson(account));
                    // The picker path has to pass the same request type as the single-account path
                    // so both routes open the same list.
                    intent.putExtra("RequestType", ManageAccountType.HOLDS);
                    //Start Intent
                    startActivity(intent);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }

    }

    
    /**
     * Bills
     * @param v
     */
    public void onBills(View v)
    {
        Bundle params = new Bundle();
        // The analytics name is "Fines & Fees" while the request type sent is BILLS.
        params.putString("name", "Fines & Fees");
        mFirebaseAnalytics.logEvent("user_interaction", params);
        if (this.accountManager.numberOfAccounts() == 0) 
        {
            showAccountConfigurationMessage();
            return ;
        }
         
        if (this.accountManager.numberOfAccounts() == 1) 
        {
            //Create intent
            Intent intent = new Intent(this, CTManageAccountItemsActivity.class);
            CTPatronAccount account = accountManager.getAllStoredAccounts().get(0);
            Log.d("MainAccount",account.toString());
            //Put extra to Intent
            intent.putExtra("CHOSENACCOUNT", new Gson().toJson(account));
            // BILLS selects the fines-and-fees listing in CTManageAccountItemsActivity.
            intent.putExtra("RequestType", ManageAccountType.BILLS);
            //Start Intent
            this.startActivity(intent);
        }
        
        else if (this.accountManager.numberOfAccounts() > 1) 
        {
            //Create Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pick an account");
            //Get Accounts
            List<CTPatronAccount> acc = this.accountManager.getAllStoredAccounts();
            
            CharSequence[] cs = new CharSequence[acc.size()];
            
            for (int i = 0; i < acc.size(); i++) 
            {
                cs[i] = acc.get(i).name;
            }
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    //Create intent
                    Intent intent = new Intent(getApplicationContext(), CTManageAccountItemsActivity.class);
                    CTPatronAccount account = accountManager.getAllStoredAccounts().get(item);
                    Log.d("MainAccount",account.toString());
                    //Put extra to Intent
                    intent.putExtra("CHOSENACCOUNT", new Gson().toJson(account));
                    intent.putExtra("RequestType", ManageAccountType.BILLS);
                    //Start Intent
                    startActivity(intent);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }

    }

    /**
     * View Reading History
     * @param v
     */
    public void onReadingHistory(View v)
    {
        // This action reports through the Google Analytics tracker with a category and action, not
        // through the Firebase "user_interaction" event used by the other items.
        this.gaTracker.send(new HitBuilders.EventBuilder().setCategory("User Interaction").setAction("Account - My Reading History").build());
        if (this.accountManager.numberOfAccounts() == 0) 
        {
            showAccountConfigurationMessage();
            return ;
        }
         
        if (this.accountManager.numberOfAccounts() == 1) 
        {
            //Create intent
            Intent intent = new Intent(this, CTManageAccountItemsActivity.class);
            CTPatronAccount account = accountManager.getAllStoredAccounts().get(0);
            Log.d("MainAccount",account.toString());
            //Put extra to Intent
            intent.putExtra("CHOSENACCOUNT", new Gson().toJson(account));
            // READING_HISTORY is the only value that separates this intent from the other
            // manage-items requests.
            intent.putExtra("RequestType", ManageAccountType.READING_HISTORY);
            //Start Intent
            this.startActivity(intent);
        }
        
        else if (this.accountManager.numberOfAccounts() > 1) 
        {
            //Create Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pick an account");
            //Get Accounts
            List<CTPatronAccount> acc = this.accountManager.getAllStoredAccounts();
            
            CharSequence[] cs = new CharSequence[acc.size()];
            
            for (int i = 0; i < acc.size(); i++) 
            {
                cs[i] = acc.get(i).name;
            }
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    //Create intent
                    Intent intent = new Intent(getApplicationContext(), CTManageAccountItemsActivity.class);
                    CTPatronAccount account = accountManager.getAllStoredAccounts().get(item);
                    Log.d("MainAccount",account.toString());
                    //Put extra to Intent
                    intent.putExtra("CHOSENACCOUNT", new Gson().toJson(account));
                    // Kept the same as the single-account branch so both routes ask for reading
                    // history.
                    intent.putExtra("RequestType", ManageAccountType.READING_HISTORY);
                    //Start Intent
                    startActivity(intent);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }

    }
    
    
    /**
     * Self Checkout; asks for the camera permission first if needed
     * @param v
     */
    public void onSelfCheckout(View v)
    {

        // Checked at runtime each tap; once granted, the request dialog is skipped and onSelfCheck
        // runs directly.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // The request is asynchronous: this method returns, and the flow resumes in
            // onRequestPermissionsResult with CAMERA_PERMISSION as the request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION);

        }else{
            onSelfCheck();
        }

        
    }

    /**
     * Account routing for self checkout, reached either directly or after the permission is
     * granted; its zero-account dialog only offers "Close" and, unlike
     * showAccountConfigurationMessage, no way to set an account up.
     */
    public void onSelfCheck(){
        if (this.accountManager.numberOfAccounts() == 0)
        {
            Log.e("viewrecord","0 accounts");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Accounts Configured");
            builder.setMessage("You have no accounts configured. You must configure an account before you can access this feature.")
                    .setCancelable(true)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        // Separate ifs as in onDigitalLibraryCard; with one account the self-checkout screen opens
        // at once.
        if (this.accountManager.numberOfAccounts() == 1)
        {
            //Create intent
            CTPatronAccount account = accountManager.getAllStoredAccounts().get(0);
            // The self-checkout screen receives only "CHOSENACCOUNT" and no request type.
            Intent intent = new Intent(this, CTSelfCheckoutActivity.class);
            //Put extra to Intent
            intent.putExtra("CHOSENACCOUNT", new Gson().toJson(account));
            //Start Intent
            this.startActivity(intent);
        }

        if (this.accountManager.numberOfAccounts() > 1)
        {
            //Get Accounts
            List<CTPatronAccount> acc = this.accountManager.getAllStoredAccounts();

            // Labels follow list order so the tapped row index can be used to fetch the account
            // below.
            CharSequence[] cs = new CharSequence[acc.size()];

            for (int i = 0; i < acc.size(); i++)
            {
                cs[i] = acc.get(i).name;
            }
            //Create Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pick an account");
            builder.setItems(cs, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    Log.e("viewrecord","More accounts");
                    //Create intent
                    CTPatronAccount account = accountManager.getAllStoredAccounts().get(item);
                    Intent intent = new Intent(getApplicationContext(), CTSelfCheckoutActivity.class);
                    //Put extra to Intent
                    intent.putExtra("CHOSENACCOUNT", new Gson().toJson(account));
                    //Start Intent
                    startActivity(intent);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only CAMERA_PERMISSION is handled; results for any other request code are ignored.
        switch (requestCode) {
            case CAMERA_PERMISSION: {
                // An empty grantResults array means the request was interrupted, so both the
                // length and the first result are checked; a denial leads to no message or retry.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    onSelfCheck();

                }
                return;
            }

        }
    }




}
