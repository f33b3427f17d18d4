/*
 * Shows curbside choices for one patron account, which arrives as JSON in the "CHOSENACCOUNT"
 * extra. onCreate turns that JSON back into a CTPatronAccount with Gson and shows its name. Each
 * of the three handlers serialises the same account back to JSON and opens WebViewActivity with
 * its own "logMethod" code.
 */
package com.pritetor.prairiecat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.prairiecat.ctactivities.CTBaseActivity;
import com.google.gson.Gson;

public class CurbsideActivity extends CTBaseActivity {
    protected LinearLayout contentView;
    CTPatronAccount chosenAccount;

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        this.screenName = "CURBSIDE";
        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_curbsidechoice);
        stub.inflate();
        super.onCreate(savedInstanceState);
        lblTopTitle.setText("CURBSIDE");

        Gson gson = new Gson();
        // Gson returns null for a null string, so a missing extra leaves chosenAccount null; the
        // name lookup below then throws and is swallowed, leaving the label as laid out.
        this.chosenAccount = gson.fromJson(getIntent().getStringExtra("CHOSENACCOUNT"), CTPatronAccount.class);

        try {
            ((TextView) findViewById(R.id.lblPatronName)).setText(this.chosenAccount.name);
        } catch (Exception e) {
        }
    }

    /**
     * Sends logMethod "0". The other handlers send "1" and "2", and that code is the only thing
     * that tells the three requests apart.
     */
    public void onBookPickup(View view) {
        Intent webViewIntent = new Intent(this, WebViewActivity.class);
        webViewIntent.putExtra("logMethod", "0");
        Gson gson = new Gson();
        webViewIntent.putExtra("CHOSENACCOUNT", gson.toJson(this.chosenAccount));
        startActivity(webViewIntent);
    }

    public void onManageReservations(View view) {
        Intent webViewIntent = new Intent(this, WebViewActivity.class);
        webViewIntent.putExtra("logMethod", "1");
        Gson gson = new Gson();
        webViewIntent.putExtra("CHOSENACCOUNT", gson.toJson(this.chosenAccount));
        startActivity(webViewIntent);
    }

    /**
     * The extras go in a different order here, which has no effect because extras are looked up by
     * key.
     */
    public void onCheckIn(View view) {
        Intent webViewIntent = new Intent(this, WebViewActivity.class);
        Gson gson = new Gson();
        webViewIntent.putExtra("CHOSENACCOUNT", gson.toJson(this.chosenAccount));
        webViewIntent.putExtra("logMethod", "2");
        startActivity(webViewIntent);
    }
}
