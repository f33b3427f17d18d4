/*
 * Covers the account screens with Barrington Library chosen before each test: account setup, the
 * account listing, the account menu, one patron's menu, the digital card and the request screen.
 * Screens that act for one patron receive the whole account as Gson JSON under "CHOSENACCOUNT",
 * and the request screen receives its item as JSON under "ITEM", so the tests build those intents
 * the same way. Steps that wait on the server use awaitAnswer and then awaitDialog for the
 * resulting dialog. Which screen a tap opened is checked by pulling intents from the shadow
 * activity's queue with startedIntent.
 */
package com.pritetor.prairiecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.ctsearchmanager.CTSearchResult;
import com.pritetor.prairiecat.ctactivities.CTAccountItemsChoiceActivity;
import com.pritetor.prairiecat.ctactivities.CTAccountListingActivity;
import com.pritetor.prairiecat.ctactivities.CTAccountSetupActivity;
import com.pritetor.prairiecat.ctactivities.CTDigitalLibraryCardActivity;
import com.pritetor.prairiecat.ctactivities.CTManageAccountItemsActivity;
import com.pritetor.prairiecat.ctactivities.CTManageAccountItemsActivity.ManageAccountType;
import com.pritetor.prairiecat.ctactivities.CTRequestItemActivity;
import com.pritetor.prairiecat.ctactivities.CTSelfCheckoutActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.StandInServer;

/** J8 request, J9 account setup, J10 listing, J11 account menu, J12 one patron's menu, J13 card. */
public class AccountsTest extends AppTestCase {

    /**
     * Runs before every test; chooseLibrary also stores "Skipped First Setup" as true, so a test
     * that wants another library simply calls it again.
     */
    @Before
    public void barrington() {
        chooseLibrary("Barrington Library");
    }

    /**
     * Looked up each time, since AppTestCase clears the shared instance after every test.
     */
    private static CTAccountManager accounts() {
        return CTAccountManager.sharedInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * The account is serialized whole, and the same key is read back in
     * accountMenuRoutesByNumberOfAccountsAndLibraryFlags to find which patron was chosen.
     */
    private static Intent withAccount(Class<?> screen, CTPatronAccount account) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("CHOSENACCOUNT", new Gson().toJson(account));
    }

    /**
     * Fills both fields and taps Add Account, then waits until no progress dialog shows; the
     * caller checks whichever dialog comes next.
     */
    private static void validate(CTAccountSetupActivity setup, String barcode, String pin) {
        ((EditText) setup.findViewById(R.id.txtBarcode)).setText(barcode);
        ((EditText) setup.findViewById(R.id.txtPassword)).setText(pin);
        tap(setup, "Add Account");
        awaitAnswer();
    }

    @Test
    public void accountSetupStoresAValidAccount() {
        CTAccountSetupActivity setup = launch(CTAccountSetupActivity.class);
        // With both fields empty, the tap is refused with a dialog before any request is awaited.
        tap(setup, "Add Account");
        assertNotNull(dialog("No Barcode Provided"));

        validate(setup, JANE, "1234");
        AlertDialog success = awaitDialog("Success");
        // The stored account carries the server's name and pickup library "6" alongside the PIN
        // that was typed.
        CTPatronAccount stored = accounts().getAllStoredAccounts().get(0);
        assertEquals("Jane Doe", stored.name);
        assertEquals("1234", stored.password);
        assertEquals("6", stored.pickupLibrary);
        // Confirming the success dialog finishes the setup screen.
        press(success, AlertDialog.BUTTON_POSITIVE);
        assertTrue(setup.isFinishing());

        // The PIN-reset link is checked through the data of the next started activity, which must
        // be the reset URL.
        tap(setup, "Forgot your PIN?");
        assertEquals("https://search.catalog.example/pinreset", shadowOf(setup).getNextStartedActivity().getDataString());
    }

    @Test
    public void accountSetupRefusesWrongBlockedAndUnanswered() {
        CTAccountSetupActivity setup = launch(CTAccountSetupActivity.class);
        // A wrong PIN ends in "Invalid Information" rather than a generic error.
        validate(setup, JANE, "9999");
        assertNotNull(dialog("Invalid Information"));

        // With StandInServer.setDown(true), even correct credentials end in "Error", and the count
        // of 0 shows neither attempt stored an account.
        StandInServer.setDown(true);
        validate(setup, JANE, "1234");
        assertNotNull(dialog("Error"));
        assertEquals(0, accounts().numberOfAccounts());
    }

    @Test
    public void listingRemovesAnAccountAfterConfirmingAndAddsOne() {
        storeAccount(JANE, "1234", "Jane Doe");
        storeAccount(JOHN, "5678", "John Smith");
        CTAccountListingActivity listing = launch(CTAccountListingActivity.class);
        ListView list = listing.findViewById(R.id.listView);
        // Rows come from the adapter in the order the accounts were stored.
        assertEquals(Arrays.asList("Jane Doe", "John Smith"), rows(list, R.id.patronName));
        assertEquals("Home Library: Barrington Library", ((TextView) list.getChildAt(0).findViewById(R.id.patronHomeLibrary)).getText().toString());

        // The remove button of the first row, JANE's, only asks; the account goes after the
        // positive button is pressed.
        list.getChildAt(0).findViewById(R.id.btnRemove).performClick();
        AlertDialog confirm = awaitDialog("Remove Account");
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // After the removal, JOHN is both the only row and the first stored account.
        assertEquals(Arrays.asList("John Smith"), rows(list, R.id.patronName));
        assertEquals(JOHN, accounts().getAllStoredAccounts().get(0).barcode);

        tap(listing, "Add Account");
        assertNotNull(startedIntent(listing, CTAccountSetupActivity.class));
    }

    @Test
    public void accountMenuRoutesByNumberOfAccountsAndLibraryFlags() {
        // Barrington offers self checkout and card sign-up, shown by a transparent button
        // background and a click listener; with no accounts, an account choice is refused with a
        // dialog.
        AccountMenuActivity menu = launch(AccountMenuActivity.class);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) menu.findViewById(R.id.btnSelfCheckout).getBackground()).getColor());
        assertTrue(menu.findViewById(R.id.btnCardSignup).hasOnClickListeners());
        tap(menu, "My Checkouts");
        assertNotNull(dialog("No Accounts Configured"));

        // With exactly one account, My Holds opens the items screen straight away with RequestType
        // HOLDS, without asking which patron.
        storeAccount(JANE, "1234", "Jane Doe");
        tap(menu, "My Holds");
        Intent holds = startedIntent(menu, CTManageAccountItemsActivity.class);
        assertEquals(ManageAccountType.HOLDS, holds.getSerializableExtra("RequestType"));
        // The camera permission is granted first; with it, Self Checkout is expected to start its
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(menu, "Self Checkout");
        assertNotNull(startedIntent(menu, CTSelfCheckoutActivity.class));
        tap(menu, "Library Card Sign Up");
        assertNotNull(startedIntent(menu, CardFormActivity.class));

        // A second account makes the menu ask; item 1 of the picker is JOHN, the second stored, as
        // the barcode decoded from the intent confirms.
        storeAccount(JOHN, "5678", "John Smith");
        tap(menu, "Reading History");
        shadowOf(awaitDialog("Pick an account")).clickOnItem(1);
        Intent history = startedIntent(menu, CTManageAccountItemsActivity.class);
        assertEquals(ManageAccountType.READING_HISTORY, history.getSerializableExtra("RequestType"));
        assertEquals(JOHN, new Gson().fromJson(history.getStringExtra("CHOSENACCOUNT"), CTPatronAccount.class).barcode);
    }

    @Test
    public void accountMenuOfALibraryWithoutSelfCheckoutOrCardSignUp() {
        // Replaces the library set in barrington(); for Maple Grove the button background is
        // white.
        chooseLibrary("Maple Grove Library");
        storeAccount(JANE, "1234", "Jane Doe");
        AccountMenuActivity menu = launch(AccountMenuActivity.class);
        assertEquals(Color.WHITE, ((ColorDrawable) menu.findViewById(R.id.btnSelfCheckout).getBackground()).getColor());
        tap(menu, "Self Checkout");
        tap(menu, "Library Card Sign Up");
        // Null means neither tap started any activity.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void patronMenuShowsThePatronAndOpensTheirLists() {
        CTPatronAccount jane = storeAccount(JANE, "1234", "Jane Doe");
        // The header joins the name and barcode with " - ".
        CTAccountItemsChoiceActivity choice = launch(CTAccountItemsChoiceActivity.class, withAccount(CTAccountItemsChoiceActivity.class, jane));
        assertEquals("Jane Doe - " + JANE, ((TextView) choice.findViewById(R.id.lblPatronName)).getText().toString());
        tap(choice, "Fines & Fees");
        Intent bills = startedIntent(choice, CTManageAccountItemsActivity.class);
        assertEquals(ManageAccountType.BILLS, bills.getSerializableExtra("RequestType"));
        tap(choice, "View My Record Online");
        // The online record opens as a started activity whose data is the library's account URL.
        assertEquals("https://search.catalog.example/barrington/myaccount", shadowOf(choice).getNextStartedActivity().getDataString());
    }

    @Test
    public void digitalCardShowsThePatronAndABarcode() {
        CTPatronAccount jane = storeAccount(JANE, "1234", "Jane Doe");
        CTDigitalLibraryCardActivity card = launch(CTDigitalLibraryCardActivity.class, withAccount(CTDigitalLibraryCardActivity.class, jane));
        assertEquals("Jane Doe", ((TextView) card.findViewById(R.id.lblName)).getText().toString());
        assertEquals(JANE, ((TextView) card.findViewById(R.id.lblBarcode)).getText().toString());
        // The date is the one storeAccount sets, shown after "Expires: ".
        assertEquals("Expires: 06/30/2027", ((TextView) card.findViewById(R.id.lblExpiration)).getText().toString());
        // Only checks that a barcode bitmap was drawn and is wider than 100 pixels, not its
        // content.
        assertTrue(((BitmapDrawable) ((ImageView) card.findViewById(R.id.imgBarcode)).getDrawable()).getBitmap().getWidth() > 100);
    }

    /**
     * Only recordId is filled in; it is what distinguishes the three requests below.
     */
    private static CTRequestItemActivity requestScreen(String recordId) {
        CTSearchResult item = new CTSearchResult();
        item.recordId = recordId;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CTRequestItemActivity.class);
        return launch(CTRequestItemActivity.class, intent.putExtra("ITEM", new Gson().toJson(item)));
    }

    @Test
    public void requestPlacesAHoldAtThePatronsPickupLocationOrSaysWhyNot() {
        // The pickup code is set to "6" on the returned account, and the spinner is expected to
        // preselect "Barrington Train Station".
        storeAccount(JANE, "1234", "Jane Doe").pickupLibrary = "6";
        CTRequestItemActivity request = requestScreen("b1001");
        assertEquals("Barrington Train Station", ((Spinner) request.findViewById(R.id.pickupSpinner)).getSelectedItem());
        tap(request, "Request");
        awaitAnswer();
        // A placed hold shows "Request Successful", and confirming it finishes the screen.
        AlertDialog placed = awaitDialog("Request Successful");
        press(placed, AlertDialog.BUTTON_POSITIVE);
        assertTrue(request.isFinishing());

        // A second request for the same record is refused with the server's message, and
        // dismissing that dialog leaves the screen open.
        CTRequestItemActivity again = requestScreen("b1001");
        tap(again, "Request");
        awaitAnswer();
        AlertDialog refused = awaitDialog("Unable to Request");
        assertEquals("You already have a request on this item.", shadowOf(refused).getMessage().toString());
        press(refused, AlertDialog.BUTTON_POSITIVE);
        assertFalse(again.isFinishing());

        // Record b1004 is refused with a different message, showing the dialog text comes from the
        // server's answer.
        CTRequestItemActivity reference = requestScreen("b1004");
        tap(reference, "Request");
        awaitAnswer();
        assertEquals("This item cannot be requested.", shadowOf(awaitDialog("Unable to Request")).getMessage().toString());
    }
}
