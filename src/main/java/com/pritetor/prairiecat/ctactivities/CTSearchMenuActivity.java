/*
 * Shows the search menu layout. When one of its buttons calls onStartSearch, it logs the choice to
 * analytics and opens the catalog search screen with that button's tag as the MATERIAL extra.
 */
package com.pritetor.prairiecat.ctactivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import com.pritetor.prairiecat.R;
import com.google.android.gms.analytics.HitBuilders;

public class CTSearchMenuActivity extends CTBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);

        screenName = "Search the Catalog";

        ViewStub layoutStub = findViewById(R.id.includeLayout);
        layoutStub.setLayoutResource(R.layout.layout_searchmenu);
        layoutStub.inflate();

        super.onCreate(savedInstanceState);

        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.setCurrentScreen(this, getLibraryCode()+" - Search Menu", getLibraryCode()+" - Search Menu");

    }



    public void onStartSearch(View view) {

        String materialTag = "";

        // A button without a tag throws here and leaves the material empty, which is then passed
        // on as an empty MATERIAL extra.
        try {

            materialTag = view.getTag().toString();

        } catch (NullPointerException e) {
        }

        // The event action ends with the tag; a tag of X gives "Search Menu - Search X".
        gaTracker.send(new HitBuilders.EventBuilder()
                .setCategory("User Interaction")
                .setAction("Search Menu - Search " + materialTag).build());

        Intent searchIntent = new Intent(this, CTSearchCatalogActivity.class);
        searchIntent.putExtra("MATERIAL", materialTag);

        startActivity(searchIntent);
    }
}
