/*
 * Shows one event's title, summary, date and time from a JSON "CHOSENEVENT" extra and provides two
 * button handlers. One handler opens the event's link in a custom tab; the other hands the event
 * to a calendar app through an ACTION_EDIT intent. Both handlers log a Firebase "user_interaction"
 * event first. Start and end times are parsed from "yyyyMMdd'T'HHmmss" strings. An unparsable
 * start falls back to the current time, and a bad or null end falls back to start plus 45 minutes.
 */
package com.pritetor.prairiecat.ctactivities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.pritetor.cteventsmanager.CTEvent;
import com.pritetor.prairiecat.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CTEventDetailsActivity extends CTBaseActivity 
{
    CTEvent chosenEvent;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	setContentView(R.layout.activity_main);
    	screenName = "Event Details";
    	
    	ViewStub stub = findViewById(R.id.includeLayout);
    	stub.setLayoutResource(R.layout.layout_eventdetails);
    	stub.inflate();
        
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        Gson gson = new Gson();
        // chosenEvent is read by both button handlers, so it must be set here before either
        // handler can run.
        chosenEvent = gson.fromJson(extras.getString("CHOSENEVENT"), CTEvent.class);
        
        TextView lblEventTitle = findViewById(R.id.eventTitle);
        TextView lblEventDetails = findViewById(R.id.eventDetails);
        TextView lblEventDate = findViewById(R.id.eventDate);
        TextView lblEventTime = findViewById(R.id.eventTime);
        
        lblEventTitle.setText(chosenEvent.title);
        lblEventDetails.setText(chosenEvent.summary);
        lblEventDate.setText(chosenEvent.date);
        lblEventTime.setText(chosenEvent.time);
        
        // Set screen name for analytics
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();

        // Set current firebase screen name for analytics.
        mFirebaseAnalytics.setCurrentScreen(this, getLibraryCode() + " - Event Details", getLibraryCode() + " - Event Details");
    }
    
	public void registerOnline(View sender) 
	{
		Bundle analyticsBundle = new Bundle();
		analyticsBundle.putString("name", "Register Online");
		mFirebaseAnalytics.logEvent("user_interaction", analyticsBundle);
		
		//Open event registration link in browser tab
		customTabsIntent.launchUrl(this, Uri.parse(chosenEvent.link));
	}
   
	public void onAddToCalendar(View sender)
	{
		Bundle analyticsBundle = new Bundle();
		analyticsBundle.putString("name", "Add to Calendar");
		mFirebaseAnalytics.logEvent("user_interaction", analyticsBundle);
		
		// ACTION_EDIT with the calendar event MIME type asks a calendar app to open a prefilled
		// new event; the extras below are the fields that app reads.
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");

		// The pattern has no time zone, so strings are read in the device's default zone. The
		// expected form is eight date digits, a literal T, then six time digits such as 183000.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		Date beginTime = new Date();
		try 
		{
			// If parsing fails, beginTime keeps the current time set above, and the event is
			// proposed as starting now.
			beginTime = sdf.parse(chosenEvent.iCalStart);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		
		// Calendar extras take epoch milliseconds, so Date values are converted with getTime().
		intent.putExtra("beginTime", beginTime.getTime());
		intent.putExtra("allDay", false);
		
		// A missing calendar app throws from either startActivity and is caught below.
		try
		{
			try 
			{
				// A null iCalEnd raises NullPointerException from parse, and the catch below
				// handles that case alongside a bad format.
				Date endTime = sdf.parse(chosenEvent.iCalEnd);
				intent.putExtra("endTime", endTime.getTime());
				intent.putExtra("title", chosenEvent.title);
				intent.putExtra("description", chosenEvent.summary);
				// Location and library are joined as "location - library".
				intent.putExtra("eventLocation", chosenEvent.location + " - " + chosenEvent.library);
				startActivity(intent);
			} 
			catch (ParseException | NullPointerException e) 
			{
				e.printStackTrace();
				// Without a parsable (or any) end time, assume a 45 minute event
				Date endTime = new Date(beginTime.getTime() + (45 * 60000));
				intent.putExtra("endTime", endTime.getTime());
				intent.putExtra("title", chosenEvent.title);
				intent.putExtra("description", chosenEvent.summary);
				intent.putExtra("eventLocation", chosenEvent.location + " - " + chosenEvent.library);
				startActivity(intent);
			}
		}
		catch (Exception ex)
		{
			// A list dialog closes when an item is tapped, so the empty listener is enough for the
			// single "Close" entry to dismiss it.
			CharSequence[] items = {"Close"};
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Unable to Store Event. Do you have a calendar installed?");
			
			alertDialog.setItems(items, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					
				}
			});
			alertDialog.show();
		}
	}
}
