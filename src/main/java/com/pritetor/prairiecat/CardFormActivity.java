/*
 * Library card application and renewal form. A radio group picks a new application or a renewal; a
 * new application disables the card number field. onSubmit checks the required text fields and
 * that both camera photos were taken, then builds a payload of the library code, the text fields
 * and the two photos as PNG base64 data URIs, posts it with CTFormHelper and shows a progress
 * dialog. The helper reports back through onFormDidSubmit, which dismisses that dialog and shows a
 * success or an error alert.
 */
package com.pritetor.prairiecat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pritetor.ctformshelper.CTFormHelper;
import com.pritetor.prairiecat.ctactivities.CTBaseActivity;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Displays library card sign up form and handles data submittal
 * to server.
 */
public class CardFormActivity extends CTBaseActivity implements CTFormHelper.CTFormHelperListener {

    /**
     * Endpoint the form payload is posted to.
     */
    private static final String CARDFORM_URL = "https://webservices.formsvendor.example/v1/cardform/";

    EditText txtFirstName;
    EditText txtLastName;
    EditText txtEmail;
    EditText txtBarcode;
    EditText txtAddress;
    EditText txtHomePhone;
    EditText txtMobilePhone;

    ImageView ivPhotoID;
    ImageView ivUtility;

    RadioGroup rgpFormAction;
    RadioButton radioSelected;

    /**
     * Set only by onActivityResult after a successful capture; validatePhotos needs both flags.
     */
    boolean blnIDPhotoSet = false;
    boolean blnUtilityPhotoSet = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        screenName = "Card Sign Up";
        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_cardform);
        stub.inflate();
        super.onCreate(savedInstanceState);
        ivPhotoID = findViewById(R.id.ivPhotoID);
        ivUtility = findViewById(R.id.ivUtility);

        txtFirstName = findViewById(R.id.txtFirstName);
        txtLastName = findViewById(R.id.txtLastName);
        txtEmail = findViewById(R.id.txtEmailAddress);
        txtBarcode = findViewById(R.id.txtBarcode);
        txtHomePhone = findViewById(R.id.txtHomePhone);
        txtMobilePhone = findViewById(R.id.txtMobilePhone);
        txtAddress = findViewById(R.id.txtAddress);

        rgpFormAction = findViewById(R.id.renewOptions);
        // Runs on each change of the checked button: the apply option disables the card number
        // field and swaps its hint.
        rgpFormAction.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (rgpFormAction.getCheckedRadioButtonId() == R.id.radioApply) {
                    txtBarcode.setHint("Not Applicable");
                    txtBarcode.setEnabled(false);
                } else {
                    txtBarcode.setEnabled(true);
                    txtBarcode.setHint("Library Card Number");
                }
            }
        });
        // Defaults the form to a new application; when this changes the checked button, the
        // listener above disables the card number field.
        rgpFormAction.check(R.id.radioApply);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Submits user-entered data into an object, and posts it to the
     * server via <code>CTFormHelper</code>. If validation fails, an appropriate
     * alert dialog is displayed.
     * @param v The active <code>View</code> object.
     */
    public void onSubmit(View v) {
        // First name, last name and email are required, and the card number for a renewal.
        if (validateFields() == false) {
            // Field errors are reported before photo errors, so one tap shows at most one alert.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage("You must fill out all fields including First Name, Last Name, Email and Library Card Number.")
                    .setCancelable(true)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();

        } else if (validatePhotos() == false) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage("You must provide both a Photo ID and a Utility Bill.")
                    .setCancelable(true)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {

            // Values are sent as entered, so optional fields such as address and phones may be
            // empty strings.
            HashMap<String, String> formData = new HashMap<>();
            HashMap<String,String> formPhotos = new HashMap<>();

            formData.put("First Name", txtFirstName.getText().toString());
            formData.put("Last Name", txtLastName.getText().toString());
            formData.put("Address", txtAddress.getText().toString());
            formData.put("Library Card Number", txtBarcode.getText().toString());
            formData.put("Email Address", txtEmail.getText().toString());
            formData.put("Home Phone", txtHomePhone.getText().toString());
            formData.put("Mobile Phone", txtMobilePhone.getText().toString());

            int formAction = rgpFormAction.getCheckedRadioButtonId();

            // Any checked option other than apply is sent as RENEWAL.
            if (formAction == R.id.radioApply) {
                formData.put("Application Type", "NEW APPLICATION");
            } else {
                formData.put("Application Type", "RENEWAL");
            }

            // Both photos were taken, so each ImageView holds the camera's bitmap.
            BitmapDrawable drawable = (BitmapDrawable) ivPhotoID.getDrawable();
            Bitmap bitmap = drawable.getBitmap();

            formPhotos.put("Photo ID", convertBitmapToBase64String(bitmap));

            drawable = (BitmapDrawable) ivUtility.getDrawable();
            bitmap = drawable.getBitmap();

            formPhotos.put("Recent Utility Bill", convertBitmapToBase64String(bitmap));

            // Payload shape: the library code, plus formData and formPhotos as nested maps keyed
            // by readable labels.
            HashMap<String,Object> postData = new HashMap<>();

            postData.put("code", currentLibrary.code);
            postData.put("formData",formData);
            postData.put("formPhotos", formPhotos);


            CTFormHelper cardFormHelper = new CTFormHelper(this);

            // The listener is set before submitFormAsJSON is called, so onFormDidSubmit receives
            // the result.
            cardFormHelper.formsListener = this;

            cardFormHelper.submitFormAsJSON(CARDFORM_URL,postData);

            // Dismisses any earlier progress dialog before replacing it; onFormDidSubmit dismisses
            // whichever dialog pDialog then holds.
            if (pDialog != null) {
                pDialog.dismiss();
            }
            pDialog = new ProgressDialog(CardFormActivity.this);
            pDialog.setMessage("Submitting...");
            pDialog.show();

        }
    }

    /**
     * Validates user-entered photos
     * @return <code>boolean</code> value if condition is met
     */
    private boolean validatePhotos() {
        // True only when both captures succeeded; retaking a photo keeps its flag set.
        if ((blnIDPhotoSet == true) && (blnUtilityPhotoSet == true)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Validates that required fields have values.
     * @return <code>boolean</code> value if condition is met.
     */
    private boolean validateFields() {
        int formAction = rgpFormAction.getCheckedRadioButtonId();
        // NO_ID means no radio button is checked.
        if (formAction == View.NO_ID) {
            return false;
        }
        // Checks run in order: first name, last name, email, then card number, which is required
        // only for a renewal; for example, a renewal with both names and an email but a blank card
        // number returns false.
        if (txtFirstName.getText().length() == 0) {
            return false;
        } else if (txtLastName.getText().length() == 0) {
            return false;
        } else if (txtEmail.getText().length() == 0) {
            return false;
        } else if (formAction != R.id.radioApply && txtBarcode.getText().length() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Launches the camera to snap a photo for the selected image view.
     * @param v The active <code>View</code> object.
     */
    public void onTakePhotograph(View v) {
        // The tapped image view's id is both the request code and a remembered field, so
        // onActivityResult knows which view to fill.
        iPhotoSelectionViewId = v.getId();

        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(takePicture, iPhotoSelectionViewId);
    }

    /**
     * Id of the view whose photo is being taken; any id other than ivPhotoID is treated as the
     * utility bill view.
     */
    int iPhotoSelectionViewId;

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture leaves both flags and both images unchanged.
        if (resultCode == RESULT_OK) {
            // With no output URI given, ACTION_IMAGE_CAPTURE returns a small thumbnail bitmap in
            // the data extra.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            if (iPhotoSelectionViewId== R.id.ivPhotoID) {
                blnIDPhotoSet = true;
                ivPhotoID.setImageBitmap(photo);
            } else {
                blnUtilityPhotoSet = true;
                ivUtility.setImageBitmap(photo);
            }
        }
    }

    /**
     * Converts a <code>Bitmap</code> image to string to send
     * in JSON object.
     * @param bitmap The <code>Bitmap</code> image to convert.
     * @return Base 64 string value of photo.
     */
    public String convertBitmapToBase64String(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality argument of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        // Base64.DEFAULT inserts line breaks into the output.
        return "data:image/png;base64," + Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    @Override
    public void onFormDidSubmit(boolean blnSuccessful, int iErrorCode) {
        // Dismisses the progress dialog shown in onSubmit.
        pDialog.dismiss();
        // On success the form closes once the user taps Close; on failure it stays open with the
        // entries kept, so the user can submit again.
        if (blnSuccessful == true) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Form Submitted");
            builder.setMessage("Your form has been submitted. The library will review and contact you within 5 days.");
            builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            builder.setMessage("Unable to submit your form at this time. Please try again later or contact the library.");
            builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }
}
