/*
 * Tests the library card sign-up form against StandInServer. A complete application is posted as
 * JSON with its fields and two photos. A form missing a field or a photo is stopped by an alert
 * and nothing is posted. A renewal the server refuses ends in an Error dialog. Each test first
 * opens a fresh form for Barrington Library, fills the text fields directly and supplies each
 * photo by answering the camera request that the form starts.
 */
package com.pritetor.prairiecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/** J24 library card sign-up. */
public class CardFormTest extends AppTestCase {
    /**
     * The form under test, set by openTheForm before each test and shared by the fill and
     * photograph helpers.
     */
    private CardFormActivity form;

    @Before
    public void openTheForm() {
        chooseLibrary("Barrington Library");
        form = launch(CardFormActivity.class);
    }

    private void fill(int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    /**
     * Clicks the image view, takes the activity-for-result request it started and answers it with
     * RESULT_OK and a blue bitmap in the data extra. The bitmap is the given width by 30 pixels,
     * so the two photos can be told apart by width once posted.
     */
    private void photograph(int imageView, int width) {
        form.findViewById(imageView).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(form).getNextStartedActivityForResult();
        Bitmap photo = Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        shadowOf(form).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
    }

    /**
     * Strips the data URL prefix, decodes the Base64 PNG and returns the decoded bitmap's width.
     * For the Photo ID taken 40 pixels wide, this returns 40.
     */
    private static int photoWidth(JsonObject photos, String name) {
        byte[] png = Base64.decode(photos.get(name).getAsString().substring("data:image/png;base64,".length()), 0);
        return BitmapFactory.decodeByteArray(png, 0, png.length).getWidth();
    }

    @Test
    public void completeFormIsPostedWithItsDataAndPhotos() {
        fill(R.id.txtFirstName, "Ada");
        fill(R.id.txtLastName, "Lovelace");
        fill(R.id.txtEmailAddress, "ada@example.org");
        photograph(R.id.ivPhotoID, 40);
        photograph(R.id.ivUtility, 50);
        tap(form, "Submit");
        awaitAnswer();
        assertNotNull(awaitDialog("Form Submitted"));

        // Reads the first form StandInServer recorded and parses it. The library code, the field
        // values, the added application type and both photo widths must all come through.
        JsonObject posted = JsonParser.parseString(StandInServer.forms().get(0)).getAsJsonObject();
        assertEquals("barrington", posted.get("code").getAsString());
        JsonObject data = posted.getAsJsonObject("formData");
        assertEquals("Lovelace", data.get("Last Name").getAsString());
        assertEquals("NEW APPLICATION", data.get("Application Type").getAsString());
        assertEquals(40, photoWidth(posted.getAsJsonObject("formPhotos"), "Photo ID"));
        assertEquals(50, photoWidth(posted.getAsJsonObject("formPhotos"), "Recent Utility Bill"));
    }

    @Test
    public void formMissingARequiredFieldOrAPhotoPostsNothing() {
        fill(R.id.txtFirstName, "Ada");
        fill(R.id.txtEmailAddress, "ada@example.org");
        tap(form, "Submit");
        // With the last name and both photos missing, the fields check fires first. Only after the
        // last name and one photo are supplied does the photo check report the missing utility
        // bill.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You must fill out all fields"));

        fill(R.id.txtLastName, "Lovelace");
        photograph(R.id.ivPhotoID, 40);
        tap(form, "Submit");
        assertEquals("You must provide both a Photo ID and a Utility Bill.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither refused attempt reached the server.
        assertTrue(StandInServer.forms().isEmpty());
    }

    @Test
    public void refusedFormShowsTheErrorDialog() {
        // Renew Card is tapped before filling so that the barcode field can be set. This barcode
        // is expected to be refused, so the Error dialog shows and no form is recorded.
        tap(form, "Renew Card");
        fill(R.id.txtFirstName, "Ada");
        fill(R.id.txtLastName, "Lovelace");
        fill(R.id.txtEmailAddress, "ada@example.org");
        fill(R.id.txtBarcode, "29999999999999");
        photograph(R.id.ivPhotoID, 40);
        photograph(R.id.ivUtility, 50);
        tap(form, "Submit");
        awaitAnswer();
        assertNotNull(awaitDialog("Error"));
        assertTrue(StandInServer.forms().isEmpty());
    }
}
