/*
 * Lists every account held by accountManager in a ListView, with actions to add an account and to
 * remove one. The list is re-read and a fresh adapter attached in both onCreate and onResume, so
 * an account added in CTAccountSetupActivity shows up on return. Removal asks for confirmation
 * first, then finds the account from the clicked view's tag and removes it by barcode. onCreate
 * sends a tracker screen view and onResume sets the Firebase screen name.
 */
package com.pritetor.prairiecat.ctactivities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ListView;

import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.prairiecat.R;
import com.pritetor.prairiecat.ctadapters.CTAccountListingAdapter;
import com.google.android.gms.analytics.HitBuilders;

import java.util.List;

public class CTAccountListingActivity extends CTBaseActivity {
    //------------------------------------------------------------------------------------------
    //    Member Variables
    //------------------------------------------------------------------------------------------

    List<CTPatronAccount> patronAccounts = null; //-- For accounts listing
    /**
     * Replaced on every onResume; removeAccount notifies whichever adapter is current when the
     * dialog is confirmed.
     */
    CTAccountListingAdapter accountListingAdapter; //-- For accounts listing

    ListView listView;
    Button btnAddAccount;


    //------------------------------------------------------------------------------------------
    //    onCreate()
    //------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        screenName = "Accounts";
        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_accountlisting);
        stub.inflate();
        super.onCreate(savedInstanceState);



        listView = findViewById(R.id.listView);
        btnAddAccount = findViewById(R.id.btnAddAccount);

        // -- Create & set the adapter for our ListView (The list of library accounts tied to this app)
        patronAccounts = accountManager.getAllStoredAccounts();
        Log.e("ACCOUNTS", patronAccounts.toString());
        // Each row is built from the cell_account layout over the patronAccounts list.
        accountListingAdapter = new CTAccountListingAdapter(this, R.layout.cell_account, patronAccounts);
        accountListingAdapter.notifyDataSetChanged();
        listView.setAdapter(accountListingAdapter);
        accountListingAdapter.notifyDataSetChanged();

        // Analytics
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

    } //END - onCreate()

    //------------------------------------------------------------------------------------------
    //    onResume()
    //------------------------------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();

        // -- Create & set the adapter for our ListView (The list of library accounts tied to this app)
        patronAccounts = accountManager.getAllStoredAccounts();
        Log.e("ACCOUNTS", patronAccounts.toString());
        // Rebuilt after onCreate's own setup as well, because onResume always follows onCreate;
        // this second pass is what picks up later changes.
        accountListingAdapter = new CTAccountListingAdapter(this, R.layout.cell_account, patronAccounts);
        accountListingAdapter.notifyDataSetChanged();
        listView.setAdapter(accountListingAdapter);
        accountListingAdapter.notifyDataSetChanged();

        // Set screen name.
        mFirebaseAnalytics.setCurrentScreen(this, getLibraryCode() + " - Account Listing", getLibraryCode() + " - Account Listing");

    } //END - onResume()


    public void onAddAccount(View v)
    {
        Bundle params = new Bundle();
        params.putString("name", "Add Account");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        Intent mainIntent = new Intent(this, CTAccountSetupActivity.class);
        startActivity(mainIntent);

    } //END - onAddAccount()

    /**
     * The clicked view's tag must be an Integer position into patronAccounts. It is read only when
     * Remove is tapped, not when the dialog opens.
     */
    public void removeAccount(View view) {
        AlertDialog.Builder removeAccountDialog = new AlertDialog.Builder(this);

        removeAccountDialog.setTitle("Remove Account");
        removeAccountDialog.setMessage("Are you sure you want to remove this account?");
        removeAccountDialog.setPositiveButton("Remove", (dialog, which) -> {

            // A tag of 2 selects the third stored account, and its barcode is what gets removed.
            CTPatronAccount chosenPatronAccount = patronAccounts.get((Integer)view.getTag());
            // REMOVE the account from the accounts array
            accountManager.removeAccountWithBarcode(chosenPatronAccount.barcode);
            // The whole list is re-read from accountManager on the next onResume regardless.
            accountListingAdapter.notifyDataSetChanged();

            dialog.dismiss();
        });

        removeAccountDialog.setNegativeButton("Cancel",  (dialog, which) -> {
            // cancel() fires any cancel listener before dismissing; none is set here, so nothing
            // changes.
            dialog.cancel();
        });

        removeAccountDialog.show();
    }

} //END - CTAccountListingActivity
