/*
 * Catalog search screen built on a base search activity. onCreate reads the launching extras
 * (material code, search term and an optional params map) and runs a search straight away when a
 * map or a non-empty term arrives. onSearch checks for terms, shows a progress dialog, logs the
 * search to analytics and passes the query to the catalog services manager, with or without the
 * custom params. The overridden result callbacks close the dialog and then either show the list or
 * explain the outcome in a dialog.
 */
package com.pritetor.prairiecat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pritetor.ctsearchmanager.CTSearchResult;
import com.pritetor.prairiecat.ctactivities.CTSearchCatalogActivity;

import java.util.HashMap;
import java.util.List;

public class SearchCatalogActivity extends CTSearchCatalogActivity {

/**
 * Holds the filter map sent by SearchFiltersActivity. It is null when the screen opens without
 * one, and that sends onSearch down the plain search path.
 */
protected HashMap customParams;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();

        lblTopTitle.setText("Search Catalog");
        ImageView img = findViewById(R.id.imgFilter);
        img.setVisibility(View.VISIBLE);

        if (extras != null) {
            // This is null when the extras lack MATERIAL; without any extras it is set to the
            // empty string below.
            materialCode =  extras.getString("MATERIAL");

            Intent launchingIntent =  getIntent();

            try{
                // The term goes into the text field before searching because onSearch reads the
                // query from that field, not from the extras.
                String queryString = extras.getString("searchterm", "");
                customParams = (HashMap)launchingIntent.getSerializableExtra("params");
                txtSearchTerms.setText(queryString);
                if (customParams != null){
                    // A params map starts a search even with an empty term, but onSearch then
                    // stops at the no-terms dialog.
                    onSearch(null);
                }
                else if (queryString.length() > 0){
                    onSearch(null);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
        else{
            materialCode = "";
        }
    }

    public void onFilter (View view){
        Intent intent =  new Intent(this, SearchFiltersActivity.class);
        // The current terms are forwarded as QUERY so the filter screen can prefill its own field.
        if (txtSearchTerms.getText().length() > 0){
            intent.putExtra("QUERY", txtSearchTerms.getText().toString());
        }
        startActivity(intent);
    }

    @Override
    public void onSearch(View view){
        hideKeyboard(this);
        // An empty field only shows a dialog; no request is made and no progress dialog is opened.
        if (txtSearchTerms.getText().toString().length() == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Search Terms")
                    .setMessage("You must enter search terms.")
                    .setCancelable(true)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        else{
            if (customParams != null){
            // A dialog left from an earlier search is dismissed before the reference is replaced,
            // so only one progress dialog is on screen.
            if (pDialog != null){
                pDialog.dismiss();
            }
            pDialog = new ProgressDialog(this);
            pDialog.setMessage("Searching");
            pDialog.show();

                Bundle params = new Bundle();
                params.putString("search_type", materialCode);
                params.putString("search_query", txtSearchTerms.getText().toString());
                params.putString("library", getLibraryCode());
                mFirebaseAnalytics.logEvent("catalog_search", params);

                // The custom params map carries material, scope and audience for this search; the
                // LIMITAVAIL prefix limits it to available items.
                catalogServicesManager.executeWithSearchQuery((limitToAvailable ? "LIMITAVAIL" : "") + txtSearchTerms.getText().toString(), customParams);
}
            else{
                Bundle params = new Bundle();
                params.putString("search_type", materialCode);
                params.putString("search_query", txtSearchTerms.getText().toString());
                params.putString("library", getLibraryCode());
                mFirebaseAnalytics.logEvent("catalog_search", params);

                if (pDialog != null) {
                    pDialog.dismiss();
                }
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Searching");
                pDialog.show();
                // The plain path sends the raw terms, with no availability prefix and no params
                // map.
                catalogServicesManager.executeWithSearchQuery(txtSearchTerms.getText().toString());
            }
        }
    }

    @Override
    public void didFailWithError(String code, int errorCode) {
        // Relies on pDialog having been shown by onSearch; it is closed before the error dialog
        // opens.
        pDialog.cancel();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error")
                .setMessage("There was an error retrieving results. Please try again later.")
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
    public void didReceiveResults(List<CTSearchResult> results) {
        // cancel already closes the dialog, so the isShowing check only guards a second time. The
        // adapter is notified of changes both before and after it is attached to the list.
        pDialog.cancel();
        if (pDialog.isShowing()) {
            pDialog.dismiss();
        }
        searchResultsAdapter.notifyDataSetChanged();
        listView.setAdapter(searchResultsAdapter);
        searchResultsAdapter.notifyDataSetChanged();
    }

    @Override
    public void didFailWithoutResults() {
        // Reached when the search finished without matches, as distinct from didFailWithError.
        pDialog.cancel();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("No Results")
                .setMessage("Your search query returned no results")
                .setCancelable(true)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
