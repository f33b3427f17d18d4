/*
 * Shows a catalog item passed as JSON under "ITEM" and loads its HTML details from
 * CTCatalogServices into a WebView. A progress dialog stays up from the request until
 * didReceiveItemDetails or didFailWithError cancels it. onTouchItemDetails opens or collapses the
 * details section and moves the request bar between the bottom of the screen and a spot below the
 * details. onRequestItem opens a digital item's link in a custom tab. For other items it forwards
 * the item to CTRequestItemActivity, or offers account setup when no account is stored.
 */
package com.pritetor.prairiecat.ctactivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pritetor.ctsearchmanager.CTCatalogServices;
import com.pritetor.ctsearchmanager.CTSearchResult;
import com.pritetor.prairiecat.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

public class CTItemDetailsActivity extends CTBaseActivity implements CTCatalogServices.CTCatalogServicesItemDetailsListener
{
	TextView lblActionTitle;
    WebView webView;
    Button btnRequest;
    LinearLayout layoutRequest;
    
    CTSearchResult displayItem;
    
    CTCatalogServices catalogServices;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	setContentView(R.layout.activity_main);
    	screenName = "Item Details";
    	
    	ViewStub stub = findViewById(R.id.includeLayout);
    	stub.setLayoutResource(R.layout.layout_itemdetails);
    	stub.inflate();
        
        super.onCreate(savedInstanceState);
        
        webView = findViewById(R.id.webView);
        lblActionTitle = findViewById(R.id.lblActionTitle);
        layoutRequest = findViewById(R.id.layoutRequest);
        
        Bundle extras = getIntent().getExtras();
        Gson gson = new Gson();
                       
        displayItem = gson.fromJson(extras.getString("ITEM"), CTSearchResult.class);
        
        // Digital items relabel the action; other items keep the layout's default title.
        if(displayItem.isDigital)
        {
        	lblActionTitle.setText("VIEW DIGITAL CONTENT");
        }
        
        catalogServices = new CTCatalogServices(this);
        catalogServices.setAPIVersion(mApiVersion, currentLibrary.code);
        // The listener is set before retrieveItemDetails, so the result callback reaches this
        // activity.
        catalogServices.catalogServicesItemDetailsListener = this;
        
        if(pDialog!=null){pDialog.dismiss();}
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();
        
        // The request runs asynchronously; the layout setup below continues while the dialog is
        // shown.
        catalogServices.retrieveItemDetails(displayItem.recordId);
        
        //Set Card detail view open to initialize
        RelativeLayout layoutDetails = findViewById(R.id.layoutCellContent);
        ImageView imgArrow = findViewById(R.id.imgArrow);
        
        // Starts in the same open state that onTouchItemDetails produces: up arrow, details
        // visible, and the request bar pinned to the parent's bottom.
        imgArrow.setImageResource(R.drawable.cell_arrowup_dark);
        layoutDetails.setVisibility(View.VISIBLE);
        
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) layoutRequest.getLayoutParams();
        rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // An anchor of 0 removes the BELOW rule, which would otherwise conflict with bottom
        // alignment.
        rp.addRule(RelativeLayout.BELOW, 0);
        layoutRequest.setLayoutParams(rp);
        
        // Set screen name for analytics
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();

        // Set current firebase screen name for analytics.
        mFirebaseAnalytics.setCurrentScreen(this, getLibraryCode() + " - Item Details", getLibraryCode() + " - Item Details");
    }
    
    /**
     * Switches between the two states by checking only for GONE, so any other visibility counts as
     * open and the next tap collapses it.
     */
    public void onTouchItemDetails(View sender)
    {
    	//Toggle the collapsible details section
    	
    	RelativeLayout layoutDetails = findViewById(R.id.layoutCellContent);
    	ImageView imgArrow = findViewById(R.id.imgArrow);
    	
    	if(layoutDetails.getVisibility()==View.GONE)
    	{
    		imgArrow.setImageResource(R.drawable.cell_arrowup_dark);
    		layoutDetails.setVisibility(View.VISIBLE);
    		
    		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) layoutRequest.getLayoutParams();
            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rp.addRule(RelativeLayout.BELOW, 0);
            layoutRequest.setLayoutParams(rp);
    	}
    	else
    	{
    		imgArrow.setImageResource(R.drawable.cell_arrowdown_dark);
    		layoutDetails.setVisibility(View.GONE);
    		
    		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) layoutRequest.getLayoutParams();
            // ALIGN_PARENT_BOTTOM with anchor 0 removes the open state's rule.
            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            rp.addRule(RelativeLayout.BELOW,R.id.layoutDetails);
            // setLayoutParams is called again so the edited rules trigger a new layout pass.
            layoutRequest.setLayoutParams(rp);
    	}
    	
    	
    }
    
    public void onRequestItem(View sender)
    {
    	// Digital items need no account because they only open a link; physical items go through a
    	// request that needs a patron account.
    	if(displayItem.isDigital)
    	{
    		//Analytics log to firebase
			Bundle analyticsBundle = new Bundle();
			analyticsBundle.putString("name", "View Digital Item");
			mFirebaseAnalytics.logEvent("user_interaction", analyticsBundle);
    		
    		//Open item in browser tab
    		customTabsIntent.launchUrl(this, Uri.parse(displayItem.link));
    	}
    	else
    	{
    	      // A request needs at least one stored patron account, so with none the user is
    	      // offered account setup instead.
    	      if(accountManager.numberOfAccounts()>0)
    	      {
    	    	  Intent intent = new Intent(this, CTRequestItemActivity.class);
    	 		  Gson gson = new Gson();
                  String toJson = gson.toJson(displayItem);
    	 		  // The item is serialized again under the same "ITEM" key this activity reads, so
    	 		  // CTRequestItemActivity receives it in the same format.
    	 		  intent.putExtra("ITEM",toJson);
    	 		  startActivity(intent);
    	      }
    	      else
    	      {
    	    	  AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		        builder.setTitle("No Accounts Configured")
    		                .setMessage("You currently have no accounts configured. Would you like to set one up now?")
    		                .setCancelable(true)
    		                .setPositiveButton("Configure",new DialogInterface.OnClickListener() 
    		        {
    		            public void onClick(DialogInterface dialog, int id) 
    		            {
    		            	 dialog.cancel();
    		            	 // The outer activity is named explicitly because a bare "this" inside
    		            	 // the listener would refer to the listener object.
    		            	 startActivity(new Intent(CTItemDetailsActivity.this, CTAccountSetupActivity.class));
    		            }
    		        }).setNegativeButton("Close",new DialogInterface.OnClickListener() 
    		        {
    		            public void onClick(DialogInterface dialog, int id) 
    		            {
    		            	 dialog.cancel();
    		            }
    		        });
    		        AlertDialog alert = builder.create();
    		        alert.show();
    	      }
    	}
    }

	/**
	 * message and statusCode are not shown; the user sees a fixed error text.
	 */
	@Override
	public void didFailWithError(String message, int statusCode) 
	{
		// On failure the dialog is closed and a message says the details could not be loaded.
		pDialog.cancel();
		new AlertDialog.Builder(this).setTitle("Error")
				.setMessage("There was an error retrieving item details. Please try again later.")
				.setPositiveButton("Close", null).show();
	}

	@Override
	public void didReceiveItemDetails(String itemHtml) 
	{
		pDialog.cancel();
		// The HTML is loaded with an empty base URL and history URL and is declared as UTF-8
		// text/html.
		webView.loadDataWithBaseURL("", itemHtml, "text/html", "UTF-8", "");
	}
    
}
