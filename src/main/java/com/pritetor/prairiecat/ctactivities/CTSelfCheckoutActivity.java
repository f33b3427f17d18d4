/*
 * Runs a self-checkout session for one patron, who arrives as JSON in the CHOSENACCOUNT extra. A
 * camera barcode scan or a typed barcode is sent to the account manager's checkoutItem, and the
 * circulation callback adds the outcome to a list on screen. Each checkout opens a progress
 * dialog, and both callbacks close it and resume the scanner preview so the next item can be read.
 * Scanner settings and the checkouts so far are saved in onSaveInstanceState and restored in
 * onCreate. onReceipt mails the successful checkouts as an HTML receipt.
 */
package com.pritetor.prairiecat.ctactivities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.prairiecat.R;
import com.pritetor.prairiecat.ctadapters.CTSelfCheckoutAdapter;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class CTSelfCheckoutActivity extends CTBaseActivity implements
        ZXingScannerView.ResultHandler, CTAccountManager.CTItemCirculationListener {

    private ZXingScannerView mScannerView;
    private boolean mFlash;
    private boolean mAutoFocus;
    /**
     * Positions in ZXingScannerView.ALL_FORMATS of the barcode formats the scanner accepts; null
     * or empty means all of them.
     */
    private ArrayList<Integer> mSelectedIndices;
    /**
     * Camera id handed to startCamera; -1 is the value used when none was saved.
     */
    private int mCameraId = -1;

    // Instance Vars
    CTPatronAccount chosenPatron;
    Button btnManage, btnReceipt;
    ListView listView;

    /**
     * One Bundle per checkout attempt, holding success, barcode, title and dueDate; it backs the
     * list adapter and the receipt.
     */
    List<Bundle> patronCheckouts;

    CTSelfCheckoutAdapter checkoutsAdapter;

    /**
     * Keys for the values kept in the saved instance state.
     */
    private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String SELECTED_FORMATS = "SELECTED_FORMATS";
    private static final String CAMERA_ID = "CAMERA_ID";
    private static final String CHECKOUTS = "CHECKOUTS";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        screenName = "Self Checkout";

        ViewStub layoutStub = findViewById(R.id.includeLayout);
        layoutStub.setLayoutResource(R.layout.layout_selfcheck);
        layoutStub.inflate();

        super.onCreate(savedInstanceState);

        patronCheckouts = new ArrayList<Bundle>();

        btnManage = findViewById(R.id.btnManage);
        btnReceipt = findViewById(R.id.btnReceipt);
        listView = findViewById(R.id.listView);

        // Restores scanner settings and the checkouts so far across recreation; a fresh start uses
        // flash off, autofocus on and all formats.
        if (savedInstanceState != null) {
            patronCheckouts = savedInstanceState.getParcelableArrayList(CHECKOUTS);
            mFlash = savedInstanceState.getBoolean(FLASH_STATE, false);
            mAutoFocus = savedInstanceState.getBoolean(AUTO_FOCUS_STATE, true);
            mSelectedIndices = savedInstanceState
                    .getIntegerArrayList(SELECTED_FORMATS);
            mCameraId = savedInstanceState.getInt(CAMERA_ID, -1);
        } else {
            mFlash = false;
            mAutoFocus = true;
            mSelectedIndices = null;
            mCameraId = -1;
        }

        // The scanner view is created in code and placed in the cameraPreview container.
        // setupFormats runs after the view exists, so the chosen formats reach it.
        ViewGroup contentFrame = findViewById(R.id.cameraPreview);
        mScannerView = new ZXingScannerView(this);
        setupFormats();
        contentFrame.addView(mScannerView);

        // Checkout replies from the shared account manager come to this activity.
        accountManager.itemCirculationListener = this;

        chosenPatron = new Gson().fromJson(
                getIntent().getStringExtra("CHOSENACCOUNT"),
                CTPatronAccount.class);

        // The adapter is given patronCheckouts, the same list the circulation callback appends to.
        checkoutsAdapter = new CTSelfCheckoutAdapter(this,
                R.layout.cell_selfcheck, patronCheckouts);
        listView.setAdapter(checkoutsAdapter);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The camera starts on each resume and stops in onPause, using the saved camera, flash and
        // focus settings.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera(mCameraId);
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(FLASH_STATE, mFlash);
        state.putBoolean(AUTO_FOCUS_STATE, mAutoFocus);
        state.putIntegerArrayList(SELECTED_FORMATS, mSelectedIndices);
        state.putInt(CAMERA_ID, mCameraId);
        // Copied into an ArrayList because the field is typed as List; Bundle is Parcelable, so
        // the list can be stored as parcelables.
        state.putParcelableArrayList(CHECKOUTS, new ArrayList<Bundle>(patronCheckouts));
    }

    @Override
    public void handleResult(Result rawResult) {
        // The decoded barcode text is used as the item barcode.
        Log.e("RESULT", rawResult.getText());


        if (pDialog != null)
            pDialog.dismiss();
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Checking Out...");
        pDialog.show();

        // The reply arrives in circulationRequestSuccessful or didFailWithError, which both
        // restart the scanner preview.
        accountManager.checkoutItem(rawResult.getText(), chosenPatron);

    }

    public void setupFormats() {

        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();

        // With nothing selected, every index of ALL_FORMATS is chosen; with five formats the list
        // becomes 0 to 4.
        if (mSelectedIndices == null || mSelectedIndices.isEmpty()) {

            mSelectedIndices = new ArrayList<Integer>();

            for (int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++) {

                mSelectedIndices.add(i);
            }
        }
        for (int index : mSelectedIndices) {
            formats.add(ZXingScannerView.ALL_FORMATS.get(index));
        }

        // If this runs before the view exists, only the chosen indices are set.
        if (mScannerView != null) {
            mScannerView.setFormats(formats);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void didFailWithError(String error, int errorCode) {

        pDialog.cancel();
        // The scanner stops after each result, so it scans again once the answer is in.
        mScannerView.resumeCameraPreview(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Error")
                .setMessage(
                        "There was an error retrieving account details. Please try again later.")
                .setCancelable(true)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();
    }



    @Override
    public void circulationRequestSuccessful(boolean success, String error,
                                             CTAccountManager.CirculationAction action, String barcode, String title,
                                             String dueDate) {

        pDialog.cancel();
        mScannerView.resumeCameraPreview(this);

        // Records the attempt whether or not it succeeded; failed attempts show in the list but
        // are left out of the receipt.
        Bundle checkout = new Bundle();

        checkout.putBoolean("success", success);
        checkout.putString("barcode", barcode);
        checkout.putString("title", title);
        checkout.putString("dueDate", dueDate);

        patronCheckouts.add(checkout);

        checkoutsAdapter.notifyDataSetChanged();

        listView.setAdapter(checkoutsAdapter);

        checkoutsAdapter.notifyDataSetChanged();

    }

    public void onManualEntry(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Enter Barcode");

        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);

        final EditText barcodeInput = new EditText(this);

        barcodeInput.setHint("Barcode Here");
        // Asks for a numeric keyboard for the barcode.
        barcodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        layout.addView(barcodeInput);

        builder.setView(layout);

        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The negative button carries the checkout action and the positive one cancels. A checkout
        // here takes the same path as a scan, with the typed text as the barcode.
        builder.setNegativeButton("Checkout", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                if (pDialog != null)
                    pDialog.dismiss();
                pDialog = new ProgressDialog(CTSelfCheckoutActivity.this);
                pDialog.setMessage("Checking Out...");
                pDialog.show();

                accountManager.checkoutItem(barcodeInput.getText().toString(),
                        chosenPatron);
            }
        });

        final Dialog dialog = builder.show();

        TextView messageText = dialog
                .findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER_HORIZONTAL);
        dialog.show();
    }

    public void onReceipt(View view) {

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The receipt goes out through the system chooser as plain text with a fixed subject; if
        // no app can take it, a toast is shown instead.
        sendIntent.setData(Uri.parse("mailto:"));
        sendIntent.setType("text/plain");

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Checkout Receipt");
        sendIntent.putExtra(Intent.EXTRA_TEXT, buildCheckoutReceipt());

        try {
            startActivity(Intent.createChooser(sendIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There is no email client installed.",
                    Toast.LENGTH_SHORT).show();
        }

    }

    private Spanned buildCheckoutReceipt() {

        // Builds HTML by string concatenation. Each successful checkout adds a paragraph like
        // <p><b>Title</b><br><i>Due Date:due</i></p>, and an empty or all-failed list gives just
        // the heading.
        String emailBody = "<h><b><u>LIBRARY CHECKOUT RECEIPT</u></b></h><body>";

        for (Bundle checkout : patronCheckouts) {

            if (checkout.getBoolean("success")) {
                emailBody += "<p>" + "<b>" + checkout.getString("title")
                        + "</b><br>" + "<i>Due Date:"
                        + checkout.getString("dueDate") + "</i></p>";
            }
        }

        emailBody += "</body>";

        // Html.fromHtml turns the markup into styled text for the mail body.
        return Html.fromHtml(emailBody);
    }
}
