/*
 * Shows the chosen patron's name and barcode and offers four actions. Checkouts, holds and fines
 * each log a user_interaction analytics event, then open CTManageAccountItemsActivity with the
 * account re-serialized as JSON under CHOSENACCOUNT and a RequestType that picks which list to
 * show. The fourth action opens the library's online account page outside the app. The patron is
 * read from the intent in onCreate, so every handler depends on that having run first.
 */
package com.pritetor.prairiecat.ctactivities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.prairiecat.R;
import com.google.gson.Gson;

public class CTAccountItemsChoiceActivity extends CTBaseActivity {
    //------------------------------------------------------------------------------------------
    //    Member Variables
    //------------------------------------------------------------------------------------------

    CTPatronAccount chosenPatron;
    /**
     * Filled once in onCreate and not updated afterwards.
     */
    TextView lblPatronName;
    TextView lblViewRecord;


    //------------------------------------------------------------------------------------------
    //    onCreate()
    //------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The stub is inflated into activity_main and screenName is set before super.onCreate,
        // matching the other activities.
        setContentView(R.layout.activity_main);
        screenName = "MY ACCOUNT";
        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_accountchoice);
        stub.inflate();
        super.onCreate(savedInstanceState);

        this.lblPatronName = findViewById(R.id.lblPatronName);

        // -- Get the selected account object from the intent
        chosenPatron =  new Gson().fromJson(getIntent().getStringExtra("CHOSENACCOUNT"), CTPatronAccount.class);

        // For a patron named "Ann Lee" with barcode "2100" this shows "Ann Lee - 2100".
        lblPatronName.setText(chosenPatron.name + " - " + chosenPatron.barcode);



    } //END - onCreate()

    //------------------------------------------------------------------------------------------
    //    onResume()
    //------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        // The Firebase screen is set on every resume, so coming back from a pushed list screen
        // records it again.
        super.onResume();

        // Set screen name.
        mFirebaseAnalytics.setCurrentScreen(this, getLibraryCode() + " - My Account", getLibraryCode() + " - My Account");
    }


    //------------------------------------------------------------------------------------------
    //    Activity Buttons
    //------------------------------------------------------------------------------------------

    public void onCheckouts(View v)
    {
        // The "name" parameter tells the three button events apart under the single
        // user_interaction event.
        Bundle params = new Bundle();
        params.putString("name", "My Checkouts");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        Intent checkoutsIntent = new Intent(this, CTManageAccountItemsActivity.class);
        // The account is passed on as JSON in the same way this activity received it.
        checkoutsIntent.putExtra("CHOSENACCOUNT", new Gson().toJson(chosenPatron));
        // The enum goes into the intent as a Serializable extra; only this value differs between
        // the three buttons.
        checkoutsIntent.putExtra("RequestType", CTManageAccountItemsActivity.ManageAccountType.CHECKOUTS);
        startActivity(checkoutsIntent);

    } //END - onCheckouts()


    /**
     * Same flow as onCheckouts, with HOLDS as the request type.
     */
    public void onHolds(View v)
    {
        Bundle params = new Bundle();
        params.putString("name", "My Holds");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        Intent holdsIntent = new Intent(this, CTManageAccountItemsActivity.class);
        holdsIntent.putExtra("CHOSENACCOUNT", new Gson().toJson(chosenPatron));
        holdsIntent.putExtra("RequestType", CTManageAccountItemsActivity.ManageAccountType.HOLDS);
        startActivity(holdsIntent);

    } //END - onHolds()

    /**
     * Same flow again, with BILLS as the request type and "My Fines & Fees" as the event name.
     */
    public void onBills(View v)
    {
        Bundle params = new Bundle();
        params.putString("name", "My Fines & Fees");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        Intent billsIntent = new Intent(this, CTManageAccountItemsActivity.class);
        billsIntent.putExtra("CHOSENACCOUNT", new Gson().toJson(chosenPatron));
        billsIntent.putExtra("RequestType", CTManageAccountItemsActivity.ManageAccountType.BILLS);
        startActivity(billsIntent);

    } //END - onBills()

    public void onViewRecordOnline(View v) {
        // getWebsiteByKey supplies the URL, and ACTION_VIEW hands it to whatever app handles web
        // links.
        Intent viewAccountOnline = new Intent(Intent.ACTION_VIEW, Uri.parse(getWebsiteByKey("opacAccount")));
        startActivity(viewAccountOnline);

    } //END - onViewRecordOnline()


} //END - CTAccountItemsChoiceActivity
