/*
 * Shows a patron's digital library card: the barcode, name and expiry labels, a card background
 * picked by library code, and a Code 128 image of the barcode. The patron comes from a JSON intent
 * extra "CHOSENACCOUNT". If that extra is missing or cannot be parsed, the first stored account is
 * used instead. The label and image views are looked up only after the stub is inflated, because
 * they belong to the inflated layout. Analytics screen hits are sent once in onCreate, and the
 * Firebase screen name is set again on every onResume.
 */
package com.pritetor.prairiecat.ctactivities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.prairiecat.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

public class CTDigitalLibraryCardActivity extends CTBaseActivity  {    
    TextView lblPatronBarcode;
    TextView lblPatronName;
    TextView lblPatronExpiration;
    ImageView imgLibraryCard;
    ImageView imgBarcode;
    
    CTPatronAccount currentPatronAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        
        setContentView(R.layout.activity_main);
        screenName = "Digital Library Card";
        
        // The shared activity_main layout holds a placeholder stub that is replaced here by the
        // card layout, so the label and image lookups below only succeed after inflate().
        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_digitalcard);
        stub.inflate();
        
        super.onCreate(savedInstanceState);
        
        lblPatronBarcode = findViewById(R.id.lblBarcode);
        lblPatronName = findViewById(R.id.lblName);
        lblPatronExpiration = findViewById(R.id.lblExpiration);
        imgLibraryCard = findViewById(R.id.imgLibraryCard);
        imgBarcode = findViewById(R.id.imgBarcode);
        
        // Builds a drawable name from the library code, so a code "XYZ" looks up "card_XYZ".
        // getIdentifier returns 0 when no such drawable exists, and a resource id of 0 leaves the
        // card with no background.
        imgLibraryCard.setBackgroundResource(this.getResources().getIdentifier("card_" + this.getLibraryCode(), "drawable", this.getPackageName()));
        
        //Find selected patron account if one exists, otherwise simply use the first account in the account manager
        try
        {
            Gson gson = new Gson();
            String chosenAccountString = this.getIntent().getStringExtra("CHOSENACCOUNT");
            // Gson returns null for a null string, which covers a missing extra. Malformed JSON
            // throws instead and lands in the catch below, so both cases end on the first stored
            // account.
            currentPatronAccount = gson.fromJson(chosenAccountString, CTPatronAccount.class);
            if(currentPatronAccount == null)
            {
                currentPatronAccount = accountManager.getAllStoredAccounts().get(0);
            }
            
        }
        catch(Exception ex)
        {
            currentPatronAccount = accountManager.getAllStoredAccounts().get(0);
        }
        
        
         try 
         {

             lblPatronBarcode.setText(currentPatronAccount.barcode);
             lblPatronName.setText(currentPatronAccount.name);
             lblPatronExpiration.setText("Expires: " + currentPatronAccount.expirationDate);
             
             // The requested size is 260 by 60, passed through densityPixelsToPixels. The actual
             // image width can differ from this, as createBarcodeBitmap explains.
             imgBarcode.setImageBitmap(createBarcodeBitmap(
            		 currentPatronAccount.barcode,
            		 densityPixelsToPixels(260), 
            		 densityPixelsToPixels(60)));
             
	            
         } 
         catch (WriterException e) 
         {
	         // An encoding failure is only logged. The text labels above are already filled, so
	         // the screen shows the card with an empty barcode image.
	         e.printStackTrace();
         }
                    
         // Set screen name for analytics
         gaTracker.setScreenName(screenName);
         gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
         gaTracker.send(new HitBuilders.EventBuilder()
	         .setCategory("User Interaction")
	         .setAction("Welcome - Digital Library Card")
	         .build());
         
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();

        // Set current firebase screen name for analytics.
        mFirebaseAnalytics.setCurrentScreen(this, getLibraryCode() + " - Digital Library Card", getLibraryCode() + " - Digital Library Card");
    }
 
    /**
     * Encodes the value as a single-row Code 128 matrix and stretches each module vertically to
     * barcodeHeight. ZXing widens the matrix to the code's minimum width when barcodeWidth is too
     * small, so the bitmap width comes from the matrix rather than from the request. The value is
     * percent-encoded first, so "12 34" is drawn as "12%2034" while the label still shows the raw
     * text.
     */
    private Bitmap createBarcodeBitmap(String barcodeValue, int barcodeWidth, int barcodeHeight) throws WriterException 
    {
        
    	MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
    	// A height of 1 is enough because a 1D code is the same in every row; only row 0 is read
    	// below.
    	BitMatrix bitMatrix = multiFormatWriter.encode(Uri.encode(barcodeValue), BarcodeFormat.CODE_128, barcodeWidth, 1);
        int width = bitMatrix.getWidth();
        int height = barcodeHeight;

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Each matrix column becomes a full-height black or white stripe
        for (int x = 0; x < width; x++) 
        {
            int[] columnPixels = new int[height];
            Arrays.fill(columnPixels, bitMatrix.get(x, 0) ? Color.BLACK : Color.WHITE);
            // Writes a column one pixel wide at x, covering every row. A stride of 1 matches the
            // single-value-per-row layout of columnPixels.
            bmp.setPixels(columnPixels, 0, 1, x, 0, 1, height);
        }
        return bmp;
    }
}
