/*
 * Lists the digital services configured for the current library and opens the chosen one in a
 * custom tab. onCreate reads digitalcollections.json through configurationManager and takes the
 * array stored under the library's code. It turns each entry into a CTDigitalService, sorts them
 * by name and hands the list to DigitalCollectionsAdapter. A screen view goes to Google Analytics
 * once per creation and to Firebase on every resume.
 */
package com.pritetor.prairiecat;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pritetor.prairiecat.ctactivities.CTBaseActivity;
import com.pritetor.prairiecat.ctobjects.CTDigitalService;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DigitalCollectionsActivity extends CTBaseActivity
{
    DigitalCollectionsAdapter mArrayAdapter;
    JSONArray mServicesArray;
    ListView mServicesListView;
    ArrayList<CTDigitalService> mServices = null;

    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_main);

        this.screenName = "Digital Collections";
        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_list);
        stub.inflate();
        super.onCreate(savedInstanceState);

        this.mServicesListView = findViewById(R.id.listView);
        this.mServices = new ArrayList<>();

        this.mServicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id)
            {
                // position indexes straight into mServices because the adapter is built on this
                // same list after sorting, so row and list index match.
                CTDigitalService currentService = DigitalCollectionsActivity.this.mServices.get(position);

                try
                {
                    DigitalCollectionsActivity.this.customTabsIntent.launchUrl(DigitalCollectionsActivity.this, Uri.parse(currentService.serviceURL));
                } catch (Exception ex)
                {
                    // A launch failure is only logged, with the URL appended so the bad link shows
                    // in the log.
                    Log.e("Error", ex.toString() + currentService.serviceURL);
                }
            }
        });
        this.mServicesListView.requestFocus();

        try
        {
            JSONObject allDigitalCollections = this.configurationManager.JSONConfigurationFileAsObject("digitalcollections.json");

            // optJSONArray returns null when the library code has no entry; the toString call
            // below then throws, the catch logs it, and the list stays empty.
            JSONArray onlineServices = allDigitalCollections.optJSONArray(this.currentLibrary.code);
            Log.e("T", onlineServices.toString());
            for (int i = 0; i < onlineServices.length(); i++)
            {
                JSONObject foundService = onlineServices.optJSONObject(i);
                CTDigitalService newService = new CTDigitalService();
                // optString yields "" for a missing key, so serviceName is never null and the
                // comparator below cannot meet a null.
                newService.serviceName = foundService.optString("name");
                newService.serviceURL = foundService.optString("link");
                newService.serviceImage = foundService.optString("icon");
                newService.serviceDescription = foundService.optString("description");
                this.mServices.add(newService);
            }
        } catch (Exception ex)
        {
            Log.e("Error", ex.toString());
        }

        // Sorting runs after loading and before setAdapter. String.compareTo is case-sensitive, so
        // "Zinio" sorts before "hoopla" because uppercase letters come first.
        Collections.sort(this.mServices, new Comparator<CTDigitalService>()
        {
            public int compare(CTDigitalService o1, CTDigitalService o2)
            {
                return o1.serviceName.compareTo(o2.serviceName);
            }
        });

        this.mArrayAdapter = new DigitalCollectionsAdapter(this, R.layout.cell_digitalservice, this.mServices);
        this.mServicesListView.setAdapter(this.mArrayAdapter);
        gaTracker.setScreenName(this.getLibraryCode() + " - DIGITAL COLLECTIONS");
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, unlike the Google Analytics hit sent from onCreate.
        mFirebaseAnalytics.setCurrentScreen(this, this.getLibraryCode() + " - Digital Collections", this.getLibraryCode() + " - Digital Collections");
    }
}
