/*
 * Collects a barcode and password and has the inherited account manager validate them
 * asynchronously. onResume installs a validation listener whose callbacks close the shared
 * progress dialog and report the result; on success it adds the account and closes the screen once
 * the user dismisses the success dialog. onValidate checks for a barcode, starts validation and
 * shows that progress dialog, while the other buttons skip setup or open the forgot-password page
 * in a custom tab.
 */
package com.pritetor.prairiecat.ctactivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.prairiecat.R;

/**
 * Activity for Account Setup configuration
 *
 */
public class CTAccountSetupActivity extends CTBaseActivity
{
    EditText txtBarcode;
    EditText txtPassword;
    /**
     * On Create
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The layout is set before super.onCreate, and the two fields are looked up afterwards.
        setContentView(R.layout.dialog_accountsetup);

        super.onCreate(savedInstanceState);
        this.txtBarcode = findViewById(R.id.txtBarcode);
        this.txtPassword = findViewById(R.id.txtPassword);
        // Asks the window to blur whatever lies behind this dialog-style screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        // Replaces the no-op listener set up in CTApplication on each resume, so validation
        // callbacks reach this screen's dialogs.
        this.accountManager.validationListener = new CTAccountManager.CTAccountValidationListener() {

            @Override
            public void validationFailed(String blockingMessage) {
                
            }
            
            // Shown when the credentials are rejected: the progress dialog is closed and the user
            // stays on the form to try again.
            @Override
            public void validationFailed()
            {
                //Cancel Progress Dialog
                pDialog.cancel();
                //Show Alert Dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(CTAccountSetupActivity.this);
                builder.setTitle("Invalid Information")
                       .setMessage("The information provided is incorrect. Please try again.")
                       .setCancelable(true)
                       .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                           }
                       });
                AlertDialog alert = builder.create();
                alert.show();
            }


            // On success the account is added to the manager before the confirmation appears, so
            // it is stored even if the dialog is not closed with its button.
            @Override
            public void onAccountValidated(CTPatronAccount account)
            {
                //Cancel Progress Dialog
                pDialog.cancel();
                //Add account
               accountManager.addAccount(account);

                //Show Alert Dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(CTAccountSetupActivity.this);
                builder.setTitle("Success")
                       .setMessage("This account has been authenticated successfully and is now available for use.")
                       .setCancelable(true)
                       .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // The activity finishes only after the user taps Close in the
                                // success dialog.
                                finish();
                           }
                       });
                AlertDialog alert = builder.create();
                alert.show();

            }

            // This outcome only closes the progress dialog and shows no message.
            @Override
            public void onAccountInvalidated(CTPatronAccount account)
            {
                //Cancel Progress Dialog
                pDialog.cancel();
            }

            // Any connection or system error ends in the same generic message.
            @Override
            public void didFailWithError(String localizedDescription, int code)
            {
                //Cancel Progress Dialog
                pDialog.cancel();
                //Show Alert Dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(CTAccountSetupActivity.this);
                builder.setTitle("Error")
                       .setMessage("There was an error connecting to the system. Please try again later.")
                       .setCancelable(true)
                       .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                           }
                       });
                AlertDialog alert = builder.create();
                alert.show();
            }
        };
        mFirebaseAnalytics.setCurrentScreen(this, getLibraryCode()+" - Account Setup", getLibraryCode()+" - Account Setup");
    }

    
    /**
     * Validate Account
     * @param v
     */
    public void onValidate(View v)
    {
        Bundle params = new Bundle();
        params.putString("name", "Validate Account");
        mFirebaseAnalytics.logEvent("user_interaction", params);
        // An empty barcode stops here with a dialog, before any validation request or progress
        // dialog.
        if (txtBarcode.getText().toString().length() == 0) 
        {
            //Show Alert Dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Barcode Provided")
                   .setMessage("You must provide a barcode.")
                   .setCancelable(true)
                   .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       } 
                   });
            AlertDialog alert = builder.create();
            alert.show();
            return ;
        }
        
        if (txtPassword.getText().toString().length() == 0 && this.currentLibrary.requiresPassword) 
        {
            txtPassword.setText("");
        }
        
        // Sends the entered barcode and password; the outcome arrives later through the listener
        // set in onResume.
        this.accountManager.validateCredentials(txtBarcode.getText().toString(), txtPassword.getText().toString());
        
        // Dismisses any progress dialog left from an earlier attempt so only one is on screen.
        if (pDialog != null) 
        {
            pDialog.dismiss();
        }
        // Stored in the shared pDialog field so the listener callbacks can cancel it.
        pDialog = new ProgressDialog(this);
        pDialog.setTitle("Checking...");
        pDialog.show();
       
    }
    
    public void onSkip(View v){
        // Records the skip through the base class before closing this screen.
        skipFirstSetup();
        finish();
    }

    public void forgotPin(View v){

        // The page address comes from the global website configuration under the "forgotPassword"
        // key and opens in a custom tab.
        customTabsIntent.launchUrl(this, Uri.parse(getGlobalWebsiteByKey("forgotPassword")));

    }

}
