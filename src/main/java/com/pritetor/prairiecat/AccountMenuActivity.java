package com.pritetor.prairiecat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.pritetor.prairiecat.ctactivities.CTAccountMenuActivity;

/**
 * <code>AccountMenuActivity</code> provides an interface for
 * registered users to access bookmarked items, items on loan or
 * on hold and also functions as the entrypoint for self-checkout.
 *
 */
public class AccountMenuActivity extends CTAccountMenuActivity {

    private static final int PERMISSION_REQUEST_CAMERA = 100;

    /**
     * The stub must be inflated before super.onCreate so the base class can find the account
     * layout's views, such as lblTopTitle, when it binds them.
     */
    public void onCreate(Bundle savedInstanceState) {
        screenName = "My Account";
        setContentView(R.layout.activity_main);
        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_account);
        stub.inflate();
        super.onCreate(savedInstanceState);
        lblTopTitle.setText("My Account");
    }

    /**
     * Enables/disables the self-checkout and card sign up buttons depending on configuration settings.
     */
    protected void onResume() {
        super.onResume();

        // Each button is handled in its own try so that a missing view or configuration in one
        // does not stop the other from being updated.
        try {
            LinearLayout btnSelfCheckout = findViewById(R.id.btnSelfCheckout);
            if (currentLibrary.selfcheckEnabled) {
                btnSelfCheckout.setBackgroundColor(Color.TRANSPARENT);
            } else {
                btnSelfCheckout.setBackgroundColor(Color.WHITE);
                // Clearing the listener is what actually disables the button; the white background
                // only marks it as unavailable.
                btnSelfCheckout.setOnClickListener(null);
            }
        } catch (Exception e) {

        }

        try {
            LinearLayout btnLibraryCardSignUp = findViewById(R.id.btnCardSignup);

            // This flag is inverted compared with selfcheckEnabled: true here means the sign-up
            // button is turned off.
            if (currentLibrary.mobilecardDisabled) {
                btnLibraryCardSignUp.setBackgroundColor(Color.WHITE);
                btnLibraryCardSignUp.setOnClickListener(null);
            } else {
                btnLibraryCardSignUp.setBackgroundColor(Color.TRANSPARENT);
            }

        } catch (Exception e) {

        }

    }

    /**
     * Open library card sign up form
     * @param v
     */
    public void onLibraryCardSignUp(View v) {
        Intent cardFormsIntent = new Intent(this, CardFormActivity.class);
        startActivity(cardFormsIntent);

    }


}
