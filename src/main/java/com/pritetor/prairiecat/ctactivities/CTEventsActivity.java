/*
 * Lists library events and lets the user search them. Tapping a row opens CTEventDetailsActivity
 * with that event serialized as JSON under "CHOSENEVENT". A CTEventManager fetches the events and
 * reports back through this activity, which registers itself as the listener. onSearch opens a
 * progress dialog and starts a query; the manager then calls didReceiveEvents or didFailWithError,
 * and each cancels that dialog. Both the adapter and row clicks read the manager's cached event
 * list. A first search with the current search text runs at the end of onCreate.
 */
package com.pritetor.prairiecat.ctactivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pritetor.cteventsmanager.CTEvent;
import com.pritetor.cteventsmanager.CTEventManager;
import com.pritetor.prairiecat.R;
import com.pritetor.prairiecat.ctadapters.CTEventsAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.util.List;

public class CTEventsActivity extends CTBaseActivity implements CTEventManager.CTEventsListener 
{
    ListView listView;
    Button btnSearch;
    EditText txtSearchTerms;

    CTEventManager eventManager;
    CTEventsAdapter eventsAdapter;
    
    /**
     * Starts empty and is not changed anywhere in this class, so every query passes an empty
     * library.
     */
    String chosenLibrary = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	setContentView(R.layout.activity_main);
    	screenName = "Events";
    	
    	ViewStub stub = findViewById(R.id.includeLayout);
    	stub.setLayoutResource(R.layout.layout_events);
    	stub.inflate();
    	
        super.onCreate(savedInstanceState);

        //initialize ui components
        listView = findViewById(R.id.listView);
        btnSearch = findViewById(R.id.btnSearch);
        txtSearchTerms = findViewById(R.id.txtSearchTerms);
        
        //initialize manager
        eventManager = new CTEventManager(this);
        // The manager gets its API version and library code before any query, because the first
        // query runs at the end of onCreate.
        eventManager.setAPIVersion(mApiVersion, currentLibrary.code);
        eventManager.eventsListener = this;

        //initialize adapters
        eventsAdapter = new CTEventsAdapter(this, R.layout.cell_event, eventManager.getCachedEvents());
        
        //set search return button to start search
        txtSearchTerms.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
        	{
        		// Returning false still lets the system handle the action, such as closing the
        		// keyboard.
        		if (actionId == EditorInfo.IME_ACTION_DONE) 
        		{
        			// The Done key on the search field runs the same search as the search button.
        			onSearch(v);
        		}
        		return false;
        	}
		});
 
        // Set selection listener for list item clicks
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
        	{       	
        		// The clicked position indexes getCachedEvents(), the same source the adapter was
        		// built from, so a row maps to the event it displays.
        		CTEvent selectedEvent = eventManager.getCachedEvents().get(position);
        		
        		// Analytics log to google
        		gaTracker.send(new HitBuilders.EventBuilder()
        			.setCategory("User Interaction")
        			.setAction("Events - View Event Detail")
        			.setLabel(selectedEvent.title)
        			.build());
        		
        		Intent intent = new Intent(getApplicationContext(), CTEventDetailsActivity.class);
                
                Gson gson = new Gson();
                String eventDetailsToJson = gson.toJson(selectedEvent);
        		intent.putExtra("CHOSENEVENT",eventDetailsToJson);
                
                startActivity(intent);
        	}
        });    
        
        // Set screen name for analytics
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
        gaTracker.send(new HitBuilders.EventBuilder()
        	.setCategory("User Interaction")
        	.setAction("Events - View List")
        	.build());
        
        // The sender is not used by onSearch, so null is fine here; this initial search uses
        // whatever is in the search field.
        onSearch(null);
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();

        // Set current firebase screen name for analytics.
        mFirebaseAnalytics.setCurrentScreen(this, getLibraryCode() + " - Event Calendar", getLibraryCode() + " - Event Calendar");
    }
    
    // Show a loading dialog and start the event search
    @Override
    public void onSearch(View sender)
    {
        // Hides the keyboard so the loading dialog and results are not covered.
        CTBaseActivity.hideKeyboard(this);
        
        // Dismissing any earlier dialog before replacing pDialog avoids leaving an orphaned dialog
        // on screen when a search starts before the last one returned.
        if (pDialog!=null) { pDialog.dismiss();}
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading");
        pDialog.show();
        
        eventManager.executeWithQueryAndLibrary(txtSearchTerms.getText().toString(), chosenLibrary);
    }

	/**
	 * message and statusCode are not shown; the user sees a fixed error text.
	 */
	@Override
	public void didFailWithError(String message, int statusCode) 
	{
        // Cancels the dialog opened by onSearch; this assumes onSearch ran first, which onCreate
        // guarantees.
        pDialog.cancel();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error")
                .setMessage("There was an error retrieving events. Please try again later.")
                .setCancelable(true)
                .setPositiveButton("Close",new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                 dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
	}

	/**
	 * The events argument is not read; the adapter shows the manager's cached list, which is
	 * assumed to be refreshed before this callback.
	 */
	@Override
	public void didReceiveEvents(List<CTEvent> events) 
	{
		pDialog.cancel();
        eventsAdapter.notifyDataSetChanged();
        // Setting the adapter on each result attaches it the first time; notifying on both sides
        // redraws the rows whether or not the adapter was already attached.
        listView.setAdapter(eventsAdapter);
        eventsAdapter.notifyDataSetChanged();
	}
}
