/*
 * Lets the user place a hold on one catalog item. It decodes the item passed as JSON in the ITEM
 * extra, fills spinners for volume, stored account and pickup location, and sends the request
 * through the shared account manager. Choosing an account moves the pickup spinner to that
 * account's home pickup location. onRequestItem shows a progress dialog and registers this
 * activity as the request listener before calling requestItem. didFailWithError or
 * itemRequestSuccessful then close that dialog and show the outcome. Spinner positions are turned
 * back into data by index, so the account list and the pickup code list must keep the order they
 * were built in.
 */
package com.pritetor.prairiecat.ctactivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.ctsearchmanager.CTSearchResult;
import com.pritetor.prairiecat.R;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CTRequestItemActivity extends CTBaseActivity implements
		CTAccountManager.CTAccountRequestListener {

	// Instance Vars

	Spinner spnrAccounts;
	Spinner spnrLocation;
	Spinner spnrVolumes;

	Button btnRequest;

	TextView txtTitle;

	CTSearchResult displayItem;
	SharedPreferences preferences;
    WebView webView;

	/**
	 * Pickup codes in the same order as the names shown in the pickup spinner, so a spinner
	 * position indexes this list directly.
	 */
	ArrayList<String> pickupLocationCodes = new ArrayList<String>();

	JSONArray jsonItems = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.activity_main);
		screenName = "REQUEST ITEM";

		// The request form is inflated into the main layout's stub before the base class's
		// onCreate runs, and the spinners are looked up only after both.
		ViewStub layoutStub = findViewById(R.id.includeLayout);
		layoutStub.setLayoutResource(R.layout.dialog_requestitem);
		layoutStub.inflate();

		super.onCreate(savedInstanceState);

        spnrAccounts = findViewById(R.id.accountSpinner);
        spnrLocation = findViewById(R.id.pickupSpinner);
        spnrVolumes = findViewById(R.id.volumeSpinner);

		Bundle extras = getIntent().getExtras();
		// Requires an ITEM extra holding the item as JSON, which Gson decodes back into a search
		// result.
		displayItem = new Gson().fromJson(extras.getString("ITEM"),
                CTSearchResult.class);

		ArrayAdapter<String> volumeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,
				displayItem.getVolumeLabels());
		volumeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnrVolumes.setAdapter(volumeAdapter);

		ArrayList<String> pickupLocations = new ArrayList<String>();
		ArrayList<String> accountNames = new ArrayList<String>();

		// Account names are added in stored order, so spinner position N is account N of
		// getAllStoredAccounts; onRequestItem and the selection listener both rely on this.
		for (CTPatronAccount accountDetails : accountManager
				.getAllStoredAccounts()) {

			accountNames.add(accountDetails.name);
		}

		try {

			// Each key of the config's pickupLocations object is a display name and its value is
			// the code sent with the request. Names and codes are appended together so both lists
			// share indexes. A JSON error is only logged and keeps whatever was added so far.
			for (int i = 0; i < configLibraryInformation
					.getJSONObject("pickupLocations").names().length(); i++) {

				pickupLocations.add(configLibraryInformation
						.getJSONObject("pickupLocations").names().getString(i));
				pickupLocationCodes.add(configLibraryInformation
						.getJSONObject("pickupLocations").getString(
								pickupLocations.get(i)));

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, accountNames);
        accountAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnrAccounts.setAdapter(accountAdapter);

		ArrayAdapter<String> locationAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, pickupLocations);
        locationAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnrLocation.setAdapter(locationAdapter);
        spnrAccounts
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {

						Object item = parent.getItemAtPosition(pos);
						System.out.println(item.toString());

						try {
							// Looks up the chosen account's home pickup code and finds its
							// position among the pickup codes.
							String pickupCode = accountManager
									.getAllStoredAccounts()
                                    .get(spnrAccounts.getSelectedItemPosition()).pickupLibrary;
							int locationIndex = pickupLocationCodes
									.indexOf(pickupCode);

							Log.e("Pickup code", pickupCode);

							// Index 0 and a missing code (indexOf gives -1) both select the first
							// location; a code at index 3 selects the fourth entry.
							if (locationIndex > 0) {

                                spnrLocation
										.setSelection(locationIndex);
							} else {

                                spnrLocation.setSelection(0);
							}

						} catch (Exception ex) {
							ex.printStackTrace();
                            spnrLocation.setSelection(0);
						}

					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});



	}

	@Override
	protected void onResume() {
		super.onResume();

        mFirebaseAnalytics.setCurrentScreen(this, getLibraryCode()+" - Request Item", getLibraryCode()+" - Request Item");


	}

	public void onRequestItem(View view) {

		if (pDialog != null)
			pDialog.dismiss();
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("Requesting...");
		pDialog.show();

		// The spinner position is mapped back to its code through the parallel list, so the code,
		// not the display name, is sent.
		String pickupLocation = pickupLocationCodes.get(spnrLocation
				.getSelectedItemPosition());
		
		String volume = "";

        // Items with no volume labels send an empty volume string; otherwise the selected label's
        // position picks the volume id.
        if(displayItem.getVolumeLabels().size() > 0) {

			volume = displayItem.getVolumeId(spnrVolumes
					.getSelectedItemPosition());
        }

        // Logs the request to analytics before it is sent, with the same item id, pickup code and
        // volume.
        Bundle bundle = new Bundle();

        bundle.putString("item_id", displayItem.recordId);
        bundle.putString("pickup_location",pickupLocation);
        bundle.putString("volume",volume);

        mFirebaseAnalytics.logEvent("item_request",bundle);

		CTPatronAccount patronAccount = accountManager.getAllStoredAccounts()
				.get(spnrAccounts.getSelectedItemPosition());

		// The listener is set before requestItem so the reply reaches this activity's callbacks,
		// which close the progress dialog opened above.
		accountManager.itemRequestListener = this;
		accountManager.requestItem(displayItem.recordId, patronAccount,
				pickupLocation, volume);

	}

	@Override
	public void didFailWithError(String error, int errorCode) {

		// Closes the progress dialog from onRequestItem, then shows the error text passed in by
		// the account manager.
		pDialog.cancel();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Error Requesting Item").setMessage(error)
				.setCancelable(true)
				.setPositiveButton("Close", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();

		alert.show();

	}

	@Override
	public void itemRequestSuccessful(final boolean requestSucceeded, String message,
			CTPatronAccount patronAccount) {

		pDialog.cancel();

		String title = "Request Successful";

		// A completed request that was refused keeps the returned message but gets a failure
		// title.
		if (!requestSucceeded) {
			title = "Unable to Request";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title).setMessage(message).setCancelable(true)
				.setPositiveButton("Close", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

						// Closing the dialog leaves this screen only after a successful request;
						// after a refusal the form stays open to try again.
						if (requestSucceeded) {
							finish();
						}
					}
				});
		AlertDialog alert = builder.create();

		alert.show();

	}
}
