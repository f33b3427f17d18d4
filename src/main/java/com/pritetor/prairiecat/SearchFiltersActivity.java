/*
 * Search form that gathers terms, a material type, a library location and an availability choice,
 * then hands them to SearchCatalogActivity. onCreate inflates the filter layout into the shared
 * activity layout, fills the material and location spinners from string-array resources and
 * prefills the terms from a QUERY extra. onFilterSearch runs from the button or the keyboard Done
 * action. It turns "All" choices into empty strings and starts the catalog screen with the term, a
 * params map and the checkbox state.
 */
package com.pritetor.prairiecat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritetor.ctsearchmanager.CTSearchResult;
import com.pritetor.prairiecat.ctactivities.CTBaseActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class SearchFiltersActivity extends CTBaseActivity implements AdapterView.OnItemSelectedListener{

    TextView txtTitle;
    EditText txtSearchTerms;
    Spinner spnrMaterial;
    Spinner spnrLocation;
    Spinner spnrAudience;

    CheckBox cbLimitAvailable;
    Button btnFilter;
    WebView webView;
    JSONArray jsonItems=null;

    CTSearchResult displayItem;

    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        screenName = "Search the Catalog";

        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_searchfilter);
        stub.inflate();

        super.onCreate(savedInstanceState);
        spnrMaterial = findViewById(R.id.spnrMaterial);
        spnrLocation = findViewById(R.id.spnrLocation);
        spnrAudience = findViewById(R.id.spnrAudience);
        txtSearchTerms = findViewById(R.id.txtSearchTerms);
        cbLimitAvailable = findViewById(R.id.cbLimitToAvailable);
        Bundle extras = getIntent().getExtras();

        // Material labels come from a resource array; in onFilterSearch, any label containing All
        // is treated as no material filter.
        List<String> materialList = Arrays.asList(getResources().getStringArray(R.array.materials));

        //Library list is stored in a string resource
        List<String> locationList = Arrays.asList(getResources().getStringArray(R.array.libraries));

        // The closed spinner shows the single-line item layout, while the open list uses the
        // dropdown layout.
        ArrayAdapter<String> dataAdapterMaterial = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, materialList);
        dataAdapterMaterial.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnrMaterial.setAdapter(dataAdapterMaterial);
        spnrMaterial.setOnItemSelectedListener(this);

        ArrayAdapter<String> dataAdapterLocation = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, locationList);
        dataAdapterLocation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnrLocation.setAdapter(dataAdapterLocation);
        spnrLocation.setOnItemSelectedListener(this);

        // QUERY is set when SearchCatalogActivity opens this screen with terms already typed.
        if (extras != null) {
            String queryString = extras.getString("QUERY", "");
            txtSearchTerms.setText(queryString);
        }

        txtSearchTerms.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done key is handled: it hides the keyboard and runs the same search as
                // the button. Returning false for other actions leaves them to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    Log.e("Done", "Action Done");
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    onFilterSearch(null);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Any spinner choice, or none, hides the keyboard and keeps it hidden while the filters
        // are being set.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        hideKeyboard(this);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        hideKeyboard(this);
    }

    public void onFilterSearch (View view){

        hideKeyboard(this);
        // Empty terms stop here with a dialog, so this screen never opens SearchCatalogActivity
        // with an empty term.
        if (txtSearchTerms.getText().toString().length() == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("No Search Query")
                    .setMessage("You must enter a search query.")
                    .setCancelable(true)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        else {
            String mat = "";
            String loc = "";

            // A label containing All becomes "", meaning no material filter; any other label is
            // sent as it stands. Example: "All Items" gives material "", and "Books" gives
            // "Books".
            if (!spnrMaterial.getSelectedItem().toString().contains("All")) {
                mat = spnrMaterial.getSelectedItem().toString();
            }

            // This test is narrower: only labels containing All Lib mean every library, so another
            // label that contains All is still sent as a scope.
            if (!spnrLocation.getSelectedItem().toString().contains("All Lib")) {
                loc = spnrLocation.getSelectedItem().toString();
            }

            // The raw HashMap is Serializable, so it can travel as the params extra that
            // SearchCatalogActivity casts back. audience is always empty from this screen.
            HashMap dict = new HashMap();
            dict.put("material", mat);
            dict.put("scope", loc);
            dict.put("audience", "");

            Intent intent = new Intent(this, SearchCatalogActivity.class);
            intent.putExtra("searchterm", txtSearchTerms.getText().toString());
            intent.putExtra("params", dict);
            // The availability choice travels as its own boolean extra, separate from the params
            // map.
            intent.putExtra("LIMITTOAVAILABLE", cbLimitAvailable.isChecked());
            startActivity(intent);
        }
    }


}
