/*
 * Fills the contact screen's icon slots with buttons for the social sites set for the current
 * library. onCreate inflates the contact layout into the shared main layout, runs the base class
 * setup, then checks a fixed sequence of sites in currentLibrary.customWebsites: facebook,
 * twitter, instagram, youtube, pinterest. Each site with a non-empty URL takes the next slot in
 * listOfViews, gets its icon, and on tap opens its URL through the inherited customTabsIntent.
 * Slots that no site claims keep whatever the layout gives them.
 */
package com.pritetor.prairiecat;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.browser.customtabs.CustomTabsIntent;

import com.pritetor.prairiecat.ctactivities.CTBaseActivity;

import java.util.ArrayList;

public class ConnectWithUsActivity extends CTBaseActivity {
    /**
     * Slots in screen order; the checks below pack the configured sites into it from the first
     * slot onward, with no gaps.
     */
    ArrayList<LinearLayout> listOfViews;
    protected LinearLayout contentView;
    protected LinearLayout libinfo1;
    protected LinearLayout libinfo2;
    protected LinearLayout libinfo3;
    protected LinearLayout libinfo4;
    protected LinearLayout libinfo5;
    protected LinearLayout libinfo6;
    protected LinearLayout libinfo7;
    protected LinearLayout libinfo8;
    protected LinearLayout libinfo9;
    protected LinearLayout libinfo10;
    private Spinner librarySpinner;

    /**
     * The stub is inflated before super.onCreate, so the content layout already exists when the
     * base class setup runs; lblTopTitle is only touched after that call returns.
     */
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        this.screenName = "Connect With Us";
        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_connectwithus);
        stub.inflate();
        super.onCreate(savedInstanceState);
        lblTopTitle.setText("Connect With Us");

        this.libinfo1 = findViewById(R.id.libinfo1);
        this.libinfo2 = findViewById(R.id.libinfo2);
        this.libinfo3 = findViewById(R.id.libinfo3);
        this.libinfo4 = findViewById(R.id.libinfo4);
        this.libinfo5 = findViewById(R.id.libinfo5);
        this.libinfo6 = findViewById(R.id.libinfo6);
        this.libinfo7 = findViewById(R.id.libinfo7);
        this.libinfo8 = findViewById(R.id.libinfo8);

        // The order of these adds decides the fill order: the first site found goes to libinfo1,
        // the next to libinfo2, and so on.
        this.listOfViews = new ArrayList<LinearLayout>();
        this.listOfViews.add(libinfo1);
        this.listOfViews.add(libinfo2);
        this.listOfViews.add(libinfo3);
        this.listOfViews.add(libinfo4);
        this.listOfViews.add(libinfo5);
        this.listOfViews.add(libinfo6);
        this.listOfViews.add(libinfo7);
        this.listOfViews.add(libinfo8);

        // A single catch covers every site, so an exception while placing one site also stops all
        // the sites after it from being placed.
        try {
            // counter is the index of the next free slot and rises by one for each site placed.
            // Example: with no facebook entry but twitter and youtube set, twitter lands in
            // libinfo1 and youtube in libinfo2.
            int counter = 0;
            // A site counts only when the key exists and its string is non-empty, so an empty
            // value leaves the slot free for the next site in the sequence.
            if (this.currentLibrary.customWebsites.has("facebook") && this.currentLibrary.customWebsites.getString("facebook").length() > 0) {
                LinearLayout currentView = this.listOfViews.get(counter);
                // The slot's first child is cast to ImageView; if it is not one, the cast throws
                // and the outer catch ends the placing.
                ImageView currentImageView = (ImageView) currentView.getChildAt(0);
                currentImageView.setImageResource(R.drawable.handheld_btn_facebook);
                // FIT_CENTER scales the icon to fit inside the slot while keeping its proportions.
                currentImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                currentView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            // The URL is read from customWebsites again at tap time rather than
                            // captured here; a parse or launch failure is swallowed, so the tap
                            // then does nothing.
                            ConnectWithUsActivity.this.customTabsIntent.launchUrl(ConnectWithUsActivity.this, Uri.parse(ConnectWithUsActivity.this.currentLibrary.customWebsites.getString("facebook")));
                        } catch (Exception e) {
                        }
                    }
                });
                counter++;
            }

            if (this.currentLibrary.customWebsites.has("twitter") && this.currentLibrary.customWebsites.getString("twitter").length() > 0) {
                LinearLayout currentView = this.listOfViews.get(counter);
                ImageView currentImageView = (ImageView) currentView.getChildAt(0);
                currentImageView.setImageResource(R.drawable.handheld_btn_twitter);
                currentImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                currentView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            // Same pattern as facebook: the twitter URL is fetched on each tap,
                            // and errors are ignored.
                            ConnectWithUsActivity.this.customTabsIntent.launchUrl(ConnectWithUsActivity.this, Uri.parse(ConnectWithUsActivity.this.currentLibrary.customWebsites.getString("twitter")));
                        } catch (Exception e) {
                        }
                    }
                });
                counter++;
            }

            if (this.currentLibrary.customWebsites.has("instagram") && this.currentLibrary.customWebsites.getString("instagram").length() > 0) {
                LinearLayout currentView = this.listOfViews.get(counter);
                ImageView currentImageView = (ImageView) currentView.getChildAt(0);
                currentImageView.setImageResource(R.drawable.handheld_btn_instagram);
                currentImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                currentView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            ConnectWithUsActivity.this.customTabsIntent.launchUrl(ConnectWithUsActivity.this, Uri.parse(ConnectWithUsActivity.this.currentLibrary.customWebsites.getString("instagram")));
                        } catch (Exception e) {
                        }
                    }
                });
                counter++;
            }

            if (this.currentLibrary.customWebsites.has("youtube") && this.currentLibrary.customWebsites.getString("youtube").length() > 0) {
                LinearLayout currentView = this.listOfViews.get(counter);
                ImageView currentImageView = (ImageView) currentView.getChildAt(0);
                currentImageView.setImageResource(R.drawable.handheld_btn_youtube);
                currentImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                currentView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            ConnectWithUsActivity.this.customTabsIntent.launchUrl(ConnectWithUsActivity.this, Uri.parse(ConnectWithUsActivity.this.currentLibrary.customWebsites.getString("youtube")));
                        } catch (Exception e) {
                        }
                    }
                });
                counter++;
            }

            if (this.currentLibrary.customWebsites.has("pinterest") && this.currentLibrary.customWebsites.getString("pinterest").length() > 0) {
                LinearLayout currentView = this.listOfViews.get(counter);
                ImageView currentImageView = (ImageView) currentView.getChildAt(0);
                currentImageView.setImageResource(R.drawable.handheld_btn_pinterest);
                currentImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                currentView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            ConnectWithUsActivity.this.customTabsIntent.launchUrl(ConnectWithUsActivity.this, Uri.parse(ConnectWithUsActivity.this.currentLibrary.customWebsites.getString("pinterest")));
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }
}
