/*
 * Library picker. onCreate tints the top and bottom bars from the configured barColors. If
 * LIBRARY_NAME is already stored in default preferences, it starts HomeActivity and finishes. The
 * spinner lists the library names, onItemSelected keeps the current choice, and doNext saves that
 * choice as LIBRARY_NAME before opening the home screen.
 */
package com.pritetor.prairiecat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pritetor.prairiecat.ctactivities.CTBaseActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends CTBaseActivity implements AdapterView.OnItemSelectedListener {

    SharedPreferences prefs;
    private Spinner librarySpinner;

    private String selectedLibraryName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_nobottom);
        screenName = "WELCOME";

        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_main);
        stub.inflate();
        super.onCreate(savedInstanceState);

        try {
            // barColors must hold integer red, green and blue values. If the object or any key is
            // missing, the exception is caught and both bars keep their default colour. Example:
            // {red:0, green:90, blue:160} gives both bars rgb(0,90,160).
            JSONObject barColor = configInterface.getJSONObject("barColors");
            topNavBar.setBackgroundColor(Color.rgb(barColor.getInt("red"), barColor.getInt("green"), barColor.getInt("blue")));
            bottomToolbar.setBackgroundColor(Color.rgb(barColor.getInt("red"), barColor.getInt("green"), barColor.getInt("blue")));
        } catch (Exception e){
            e.printStackTrace();
        }

        // This field hides any prefs of the base class; doNext writes through this one.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Any non-empty saved name means a library was chosen earlier, so the picker hands over to
        // the home screen.
        if (prefs.getString("LIBRARY_NAME", "").length() > 0){
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        }

        //Configure library spinner
        Spinner spnr = findViewById(R.id.librarySpinner);
        spnr.setOnItemSelectedListener(this);

        ArrayList<String> list = getLibraryNames();

        // Both overrides force black text. Dropdown rows are built with getView, not the dropdown
        // view, and then given a white background.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, list) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv=view.findViewById(android.R.id.text1);
                view.setBackgroundColor(Color.WHITE);
                tv.setTextColor(Color.BLACK);
                return view;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv=view.findViewById(android.R.id.text1);
                tv.setTextColor(Color.BLACK);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnr.setAdapter(adapter);
        lblTopTitle.setText("WELCOME");
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A Spinner also reports its initial selection, so with a non-empty list a name is set
        // before the user touches it.
        selectedLibraryName = parent.getItemAtPosition(position).toString();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void doNext (View view){
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the next start of this screen finds the name and goes
        // straight to the home screen.
        editor.putString("LIBRARY_NAME", selectedLibraryName);
        editor.commit();

        Intent intent = new Intent(MainActivity.this, HomeActivity.class);
        startActivity(intent);
    }

    /**
     * Only informs the user; no state changes.
     */
    public void onMissingLibrary (View view){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Missing Library");

        // Setting Dialog Message
        alertDialog.setMessage("Not all PrairieCat Libraries participate in this service. Please check your local library website for more information on digital services provided!");

        alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.setCancelable(true);
        alertDialog.show();
    }

}
