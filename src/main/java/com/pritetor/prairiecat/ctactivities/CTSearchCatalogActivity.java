/*
 * Searches the library catalog. The user types terms, and onSearch sends them, with the material
 * code chosen on the previous screen, to a catalog services manager. The manager's callbacks then
 * show results, a no-results alert or an error. The results list is built over the manager's
 * cached results, which the row click handler also reads to pass the tapped result as JSON to the
 * item details screen. onSearch opens a progress dialog that each callback closes. The MATERIAL
 * and LIMITTOAVAILABLE extras set the search options.
 */
package com.pritetor.prairiecat.ctactivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritetor.ctsearchmanager.CTCatalogServices;
import com.pritetor.ctsearchmanager.CTSearchResult;
import com.pritetor.prairiecat.R;
import com.pritetor.prairiecat.ctadapters.CTSearchResultsAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.util.List;

public class CTSearchCatalogActivity extends CTBaseActivity implements
		CTCatalogServices.CTCatalogServicesSearchListener {

    // Instance Vars
    protected EditText txtSearchTerms;
    protected ListView listView;
    protected Button btnSearch;

    /**
     * Material filter from the MATERIAL extra; empty when the activity was started without extras.
     */
    protected String materialCode;
    /**
     * When true, each query is sent with a LIMITAVAIL prefix.
     */
    protected boolean limitToAvailable = false;

    protected CTCatalogServices catalogServicesManager;

    protected CTSearchResultsAdapter searchResultsAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);

        screenName = "Search the Catalog";

        // The search layout is inflated into the main layout's stub before the base class setup,
        // then its views are looked up.
        ViewStub layoutStub = findViewById(R.id.includeLayout);
        layoutStub.setLayoutResource(R.layout.layout_search);
        layoutStub.inflate();

        super.onCreate(savedInstanceState);

        listView = findViewById(R.id.listView);
        btnSearch = findViewById(R.id.btnSearch);
        txtSearchTerms = findViewById(R.id.txtSearchTerms);


        txtSearchTerms.setOnEditorActionListener( new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {

                // Only the keyboard's Done action starts a search; returning false lets the editor
                // carry on with its default handling of the action.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    onSearch(view);
                return false;
            }
        });

        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {


                // Row position is read from the manager's cached results, the same list the adapter
                // shows, so the two must stay in step.
                CTSearchResult selectedItem = catalogServicesManager
                        .getCachedSearchResults().get(position);

                Intent detailsIntent = new Intent(getApplicationContext(),
                        CTItemDetailsActivity.class);
                // The details screen receives the result serialized to JSON under the ITEM key,
                // the same key and form the request screen reads.
                detailsIntent.putExtra("ITEM", new Gson().toJson(selectedItem));

                startActivity(detailsIntent);

            }
        });

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            materialCode = extras.getString("MATERIAL");

            Log.d("Material", "The chosen material is " + materialCode);

            // Defaults to false if the extra is absent.
            limitToAvailable = extras.getBoolean("LIMITTOAVAILABLE", false);

        } else {

            materialCode = "";
        }

        // The manager is set to the API version and current library code from the base class, and
        // this activity receives its search callbacks.
        catalogServicesManager = new CTCatalogServices(this);
        catalogServicesManager.setAPIVersion(mApiVersion, currentLibrary.code);
        catalogServicesManager.catalogServicesSearchListener = this;

        // The adapter is built over the list returned by getCachedSearchResults, the same source
        // the row click handler reads by position.
        searchResultsAdapter = new CTSearchResultsAdapter(
                this, R.layout.cell_item,
                catalogServicesManager.getCachedSearchResults());

        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    @Override
    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.setCurrentScreen(this, getLibraryCode()+" - Search Catalog", getLibraryCode()+" - Search Catalog");


    }

    @Override
    public void onSearch(View view) {

        hideKeyboard(this);

        // Only an empty box is refused; terms made only of spaces are still sent.
        if (txtSearchTerms.getText().toString().length() == 0) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("No Search Terms")
                    .setMessage("You must enter search terms.")
                    .setCancelable(true)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();

            alert.show();

            return;
        }

        // Any progress dialog left from an earlier search is dismissed before a new one is shown.
        if (pDialog != null)
            pDialog.dismiss();
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Searching");
        pDialog.show();

        String searchQuery = txtSearchTerms.getText().toString();

        // If enabled, prefix the search query with the LIMITAVAIL token
        if(limitToAvailable) {

            // Terms "river" are sent as "LIMITAVAILriver".
            searchQuery = "LIMITAVAIL" + searchQuery;
        }

        Bundle bundle = new Bundle();
        bundle.putString("search_type", materialCode);
        // Analytics gets the terms as typed, without the LIMITAVAIL prefix.
        bundle.putString("search_query", txtSearchTerms.getText().toString());

        mFirebaseAnalytics.logEvent("catalog_search", bundle);

        // Results come back through didReceiveResults, didFailWithoutResults or didFailWithError.
        catalogServicesManager.executeWithSearchQuery(searchQuery,
                materialCode, "");

    }

    @Override
    public void didFailWithError(String error, int errorCode) {

        // Closes the searching dialog before showing a fixed message; the error text and code
        // passed in are not displayed.
        pDialog.cancel();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Error")
                .setMessage(
                        "There was an error retrieving events. Please try again later.")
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

    public void didFailWithoutResults() {

        // Closes the searching dialog and tells the user the query matched nothing.
        pDialog.cancel();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("No Results")
                .setMessage("Your search query returned no results")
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
    public void didReceiveResults(List<CTSearchResult> cachedResults) {
        // The adapter is attached in this callback, so until the first results arrive the list has
        // no adapter.
        pDialog.cancel();

        searchResultsAdapter.notifyDataSetChanged();

        listView.setAdapter(searchResultsAdapter);

        searchResultsAdapter.notifyDataSetChanged();

    }
}
