/*
 * Shows library branches from the locations.json configuration as an expandable list and as
 * markers on an embedded Google MapView. onCreate inflates the branch layout, binds an empty
 * adapter to the list, fills the shared branches list through loadBranchData, then creates the
 * MapView and requests the map asynchronously. onMapReady reads the same list, so the markers
 * match the loaded rows. The activity forwards its lifecycle calls and saved state to the MapView.
 * Row buttons carry their row position as a view tag, which the directions, phone and website
 * handlers use as an index into branches.
 */
package com.pritetor.prairiecat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pritetor.prairiecat.ctactivities.CTBaseActivity;
import com.pritetor.prairiecat.ctobjects.CTLibraryBranch;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>BranchActivity</code> contains a listview of the library's branches
 * together with a google map showing a marker for each branch. The list scrolls
 * to the branch of the currently selected library.
 */
public class BranchActivity extends CTBaseActivity implements OnMapReadyCallback {

    protected ListView lstBranches;
    /**
     * Not read or written anywhere in the app.
     */
    protected int lastSelectedRow = 0;
    /**
     * Backing list shared by the adapter, the map markers and the tag-indexed button handlers; an
     * index in it equals the row position in the list.
     */
    protected ArrayList<CTLibraryBranch> branches = null;
    protected BranchAdapter arrayAdapter;
    protected MapView mMapView;

    protected List<Marker> listOfMarkers;

    /**
     * Key under which the MapView's own state bundle is nested inside the activity's saved state.
     */
    protected static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";

    /**
     * Index in branches of the branch whose name equals the current library's name; stays 0 when
     * none matches, and the last match wins when names repeat.
     */
    int libraryPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_branchmap);
        stub.inflate();
        screenName = "Library Information";
        super.onCreate(savedInstanceState);

        lstBranches = findViewById(R.id.listView);

        branches = new ArrayList<>();
        // The adapter holds this same list object, so the rows added later in loadBranchData
        // appear once notifyDataSetChanged is called.
        arrayAdapter = new BranchAdapter(this,R.layout.cell_library,branches);
        lstBranches.setAdapter(arrayAdapter);


        lstBranches.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int rowId, long l) {
                RelativeLayout layoutBranchData;
                ImageView imgArrow;
                //loading view and controls
                layoutBranchData = view.findViewById(R.id.layoutBranchData);
                imgArrow = view.findViewById(R.id.imgArrow);

                // Each tap toggles the row's detail section between GONE and VISIBLE.
                if (layoutBranchData.getVisibility() == View.GONE) {
                    layoutBranchData.setVisibility(View.VISIBLE);
                } else {
                    layoutBranchData.setVisibility(View.GONE);
                }
                // When the tapped row is the last one, for example position 4 of 5 (4 + 1 == 5),
                // the list switches to always-scroll mode and jumps to its last item so the
                // expanded details come into view.
                if (branches.size() ==rowId+1) {
                    lstBranches.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    lstBranches.setSelection(arrayAdapter.getCount() - 1);
                }
            }
        });
        //Load the branch configuration file.
        loadBranchData();

        // The map state comes from the nested bundle written in onSaveInstanceState; it stays null
        // on a first launch.
        Bundle mapViewBundle = null;
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
        }

        mMapView = findViewById(R.id.mapView);
        // A MapView needs its host to forward lifecycle calls; its onCreate must run before
        // getMapAsync.
        mMapView.onCreate(mapViewBundle);

        mMapView.getMapAsync(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Reuses a nested bundle if one is already there, otherwise creates and attaches one, then
        // lets the MapView write its state into it.
        Bundle mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY);
        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
        }

        mMapView.onSaveInstanceState(mapViewBundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        try {
            // Scrolls to the current library's branch found in loadBranchData; any failure is only
            // logged.
            lstBranches.smoothScrollToPosition(libraryPosition);
            Log.e("Branches",Integer.toString(libraryPosition));
        } catch (Exception exc) {
            Log.e("Branches",exc.toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mMapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mMapView.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        //Add markers
        for (int i=0; i<branches.size(); i++) {
            CTLibraryBranch currentBranch = branches.get(i);
            // position was built in loadBranchData as latitude, comma and space, longitude; for
            // example "1.5, -2.25" splits into two parts that are parsed back to 1.5 and -2.25.
            String[] currentPosition = currentBranch.position.split(", ");
            double latitude = Double.parseDouble(currentPosition[0]);
            double longitude = Double.parseDouble(currentPosition[1]);
            LatLng branchLocation = new LatLng(latitude, longitude);
            googleMap.addMarker(new MarkerOptions().position(branchLocation).title(currentBranch.name));
        }
        //Move camera to the default map region
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(42.464912, -88.302446), 7.0f));
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                String markerTitle = marker.getTitle();
                //Look up the branch matching the marker
                String branchName;
                int idx = 0;
                while (idx < branches.size()) {
                    CTLibraryBranch currentBranch = branches.get(idx);
                    branchName = currentBranch.name;
                    if (branchName.equalsIgnoreCase(markerTitle)) {
                        idx = branches.size();
                    } else {
                        idx++;
                    }
                }
                // Returning true consumes the click, so the map's default marker behaviour
                // (centering the camera and opening the info window) does not run.
                return true;
            }
        });

    }

    @Override
    protected void onPause() {
        // The MapView is paused and destroyed before the base class, the reverse of onStart and
        // onResume, where the base class goes first.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * Loads branch JSON data into internal object.
     */
    private void loadBranchData() {
        try {
            // Each element needs Name, Website, Address, Phone, Latitude and Longitude; a missing
            // one throws JSONException, which leaves the loop with the branches added so far still
            // in the list and skips the adapter refresh.
            JSONArray branchArray = configurationManager.JSONConfigurationFileAsArray("locations.json");
            CTLibraryBranch branch = null;

            for (int idx = 0; idx < branchArray.length(); idx++) {
                branch = new CTLibraryBranch();

                JSONObject currentBranch = branchArray.getJSONObject(idx);



                branch.name = currentBranch.getString("Name");
                branch.website = currentBranch.getString("Website");
                branch.address = currentBranch.getString("Address");
                branch.phone = currentBranch.getString("Phone");
                // Both coordinates are kept in one string that onMapReady splits on comma and
                // space.
                branch.position = String.valueOf(currentBranch.getDouble("Latitude")) + ", " + String.valueOf(currentBranch.getDouble("Longitude"));


                // optString gives an empty string for a missing day, so the hours text always has
                // seven labelled lines.
                branch.hours = "Monday: " + currentBranch.optString("Monday");
                branch.hours += "\nTuesday: " + currentBranch.optString("Tuesday");
                branch.hours += "\nWednesday: " + currentBranch.optString("Wednesday");
                branch.hours += "\nThursday: " + currentBranch.optString("Thursday");
                branch.hours += "\nFriday: " + currentBranch.optString("Friday");
                branch.hours += "\nSaturday: " + currentBranch.optString("Saturday");
                branch.hours += "\nSunday: " + currentBranch.optString("Sunday");

                branches.add(branch);

                // Exact, case-sensitive name match.
                if (branch.name.equals(currentLibrary.name)) {
                    libraryPosition = idx;
                }
            }
            lstBranches.setAdapter(arrayAdapter);
            arrayAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Displays navigable directions to selected branch on android device. Invokes external
     * maps application.
     * @param v The active <code>View</code> object.
     */
    public void onBranchDirections(View v) {
        //Set analytics data
        Bundle params = new Bundle();
        params.putString("button_name", "Branch Directions");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        // The tag is the row position BranchAdapter stored as an Integer, unboxed here to index
        // branches.
        int currentTag = (int) v.getTag();

        CTLibraryBranch currentBranch = branches.get(currentTag);

        // The maps URL has an empty start address and the encoded branch address as destination,
        // and is handed to whichever app handles ACTION_VIEW for it.
        Intent intentDirections = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/?saddr&daddr=" + Uri.encode(currentBranch.address) + "&directionsmode=driving"));
        startActivity(intentDirections);
    }

    /**
     * Initiates a phone call to the branch's telephone number.
     * @param v The active <code>View</code> object.
     */
    public void onBranchPhone(View v) {
        Bundle params = new Bundle();
        params.putString("button_name", "Branch Phone");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        int currentTag = (int) v.getTag();

        CTLibraryBranch currentBranch = branches.get(currentTag);

        Intent callIntent = new Intent(Intent.ACTION_VIEW);
        // Dashes are removed, so 555-123-4567 becomes tel:5551234567; ACTION_VIEW on a tel: URI
        // opens the dialer without placing the call.
        callIntent.setData(Uri.parse("tel:" + currentBranch.phone.replace("-","")));
        startActivity(callIntent);
    }

    /**
     * Opens the branch's homepage in a custom tab.
     * @param v The active <code>View</code> object.
     */
    public void onBranchWebsite(View v) {
        Bundle params = new Bundle();
        params.putString("button_name", "Branch Website");
        mFirebaseAnalytics.logEvent("user_interaction", params);

        int currentTag = (int) v.getTag();

        CTLibraryBranch currentBranch = branches.get(currentTag);

        // Opens the branch homepage in the shared custom tab intent.
        customTabsIntent.launchUrl(this, Uri.parse(currentBranch.website));
    }
}
