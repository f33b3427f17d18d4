/*
 * Robolectric tests that drive Jane's account screens at Barrington Library. They check list rows,
 * fines lines, dialogs, and the pages or intents each screen opens. Each screen is launched with
 * her account as Gson JSON in the "CHOSENACCOUNT" extra, the same form the account classes save.
 * The RecordingWebView shadow lets the curbside test read the URL and form data posted to a
 * WebView. Row selection, confirmation dialogs and waits happen in a fixed order so each assertion
 * sees the screen after the answer has been handled.
 */
package com.pritetor.prairiecat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.prairiecat.ctactivities.CTManageAccountItemsActivity;
import com.pritetor.prairiecat.ctactivities.CTManageAccountItemsActivity.ManageAccountType;
import com.pritetor.prairiecat.ctactivities.CTSelfCheckoutActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.Arrays;
import java.util.Collections;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** J14 checkouts and renewal, J15 holds, J16 bills, J17 reading history, J18 self-checkout, J19 curbside. */
@Config(shadows = RecordingWebView.class)
public class AccountItemsTest extends AppTestCase {
    /**
     * Jane's stored account, kept so a test can change its password and relaunch a screen with the
     * new value.
     */
    private CTPatronAccount jane;

    @Before
    public void janeAtBarrington() {
        chooseLibrary("Barrington Library");
        jane = storeAccount(JANE, "1234", "Jane Doe");
    }

    private Intent forJane(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("CHOSENACCOUNT", new Gson().toJson(jane));
    }

    /**
     * The wait after launching lets the first answer fill the list before callers read its rows.
     */
    private CTManageAccountItemsActivity items(ManageAccountType type) {
        CTManageAccountItemsActivity items = launch(CTManageAccountItemsActivity.class,
                forJane(CTManageAccountItemsActivity.class).putExtra("RequestType", type));
        awaitAnswer();
        return items;
    }

    private static ListView list(CTManageAccountItemsActivity items) {
        return items.findViewById(R.id.listView);
    }

    private static String fines(CTManageAccountItemsActivity items) {
        return ((TextView) items.findViewById(R.id.lblFines)).getText().toString();
    }

    /** Selects the rows and presses the manage button; returns the dialog that answers. */
    private static void manage(CTManageAccountItemsActivity items, int... rows) {
        // Each click toggles a row's selection, so passing the same row twice leaves it
        // unselected.
        for (int row : rows) {
            shadowOf(list(items)).performItemClick(row);
        }
        items.findViewById(R.id.btnManage).performClick();
        // Idling the main looper runs the work the button click posted, so any dialog it opens is
        // showing when the caller looks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Whether the row, made again as when it scrolls back into view, shows the selection's highlight. */
    private static boolean highlighted(ListView list, int row) {
        // Passing a null convertView builds a fresh row, so the check proves the highlight comes
        // from the adapter's selection state and not from a reused view.
        Drawable background = list.getAdapter().getView(row, null, list).findViewById(R.id.mainLayout).getBackground();
        return background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == Color.parseColor("#CCCCCC");
    }

    @Test
    public void checkoutsRenewTheSelectedOnesOrSayWhyNot() {
        CTManageAccountItemsActivity items = items(ManageAccountType.CHECKOUTS);
        assertEquals(Arrays.asList("Gardening on the Prairie", "Voices of the Prairie"), rows(list(items), R.id.lblTitle));
        assertEquals("Fines: $6.75", fines(items));
        assertEquals("RENEW SELECTED", ((Button) items.findViewById(R.id.btnManage)).getText().toString());

        // With no row selected, pressing the button must only warn.
        manage(items);
        assertNotNull(dialog("No Items Selected"));
        // The second click on row 1 clears the selection, so the next step selects row 0 alone.
        shadowOf(list(items)).performItemClick(1);
        assertEquals(Arrays.asList(false, true), Arrays.asList(highlighted(list(items), 0), highlighted(list(items), 1)));
        shadowOf(list(items)).performItemClick(1);

        manage(items, 0);
        press(awaitDialog("Renew Item(s)"), AlertDialog.BUTTON_POSITIVE);
        awaitAnswer();
        AlertDialog renewed = awaitDialog("Renewed");
        assertEquals("Renewed: Gardening on the Prairie.", shadowOf(renewed).getMessage().toString());
        press(renewed, AlertDialog.BUTTON_POSITIVE);
        awaitAnswer();
        // Renewing does not remove the item; both checkouts are still listed after the reload.
        assertEquals(2, list(items).getAdapter().getCount());

        manage(items, 1);
        press(awaitDialog("Renew Item(s)"), AlertDialog.BUTTON_POSITIVE);
        awaitAnswer();
        // The refusal message names the item and the service's reason.
        assertEquals("Not renewed: Voices of the Prairie (renewal limit reached).",
                shadowOf(awaitDialog("Manage Account")).getMessage().toString());
    }

    /**
     * row is the hold to select; action is the position in the "Manage Items" list. As the holds
     * test shows, 0 cancels, 1 freezes and 2 unfreezes.
     */
    private static void holdAction(CTManageAccountItemsActivity items, int row, int action) {
        manage(items, row);
        shadowOf(awaitDialog("Manage Items")).clickOnItem(action);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        awaitAnswer();
        press(awaitDialog("Manage Account"), AlertDialog.BUTTON_POSITIVE);
        awaitAnswer();
    }

    @Test
    public void holdsAreFrozenUnfrozenAndCancelled() {
        CTManageAccountItemsActivity items = items(ManageAccountType.HOLDS);
        assertEquals(Arrays.asList("Prairie Storms", "Illinois Road Atlas"), rows(list(items), R.id.lblTitle));
        assertEquals(Arrays.asList("Ready for pickup", "2 of 3 in line"), rows(list(items), R.id.lblStatus));

        // Freezing and then unfreezing row 1 must restore its queue status, "2 of 3 in line".
        holdAction(items, 1, 1);
        assertEquals("Frozen", rows(list(items), R.id.lblStatus).get(1));
        holdAction(items, 1, 2);
        assertEquals("2 of 3 in line", rows(list(items), R.id.lblStatus).get(1));
        // Cancelling row 0 leaves only the second hold.
        holdAction(items, 0, 0);
        assertEquals(Collections.singletonList("Illinois Road Atlas"), rows(list(items), R.id.lblTitle));
    }

    @Test
    public void curbsidePostsThePatronFormToTheCurbsidePage() {
        CTManageAccountItemsActivity items = items(ManageAccountType.HOLDS);
        manage(items, 0);
        // Item 3 of the hold menu opens the curbside screen.
        shadowOf(awaitDialog("Manage Items")).clickOnItem(3);
        CurbsideActivity curbside = next(items, CurbsideActivity.class);
        assertEquals("Jane Doe", ((TextView) curbside.findViewById(R.id.lblPatronName)).getText().toString());

        String[] actions = {"Book a Pickup", "Manage Reservations", "Check In"};
        // logMethod is each button's position in actions: Book a Pickup sends 0, Manage
        // Reservations 1, Check In 2. The code BAR01 matches the library chosen in setup.
        for (int logMethod = 0; logMethod < actions.length; logMethod++) {
            tap(curbside, actions[logMethod]);
            WebViewActivity page = next(curbside, WebViewActivity.class);
            RecordingWebView web = Shadow.extract((WebView) page.findViewById(R.id.webView));
            assertEquals("https://curbside.provider.example/?code=BAR01&mobile=1", web.postedUrl);
            assertEquals("barcode=" + JANE + "&password=1234&logMethod=" + logMethod + "&orgCode=BAR01", web.postedData);
        }

        // A password with form-reserved characters shows the posted data is URL-encoded: & becomes
        // %26, = becomes %3D and + becomes %2B.
        jane.password = "12&4=+";
        CurbsideActivity other = launch(CurbsideActivity.class, forJane(CurbsideActivity.class));
        tap(other, "Check In");
        RecordingWebView web = Shadow.extract((WebView) next(other, WebViewActivity.class).findViewById(R.id.webView));
        assertEquals("barcode=" + JANE + "&password=12%264%3D%2B&logMethod=2&orgCode=BAR01", web.postedData);
    }

    @Test
    public void billsListTheTotalAndPayOnline() {
        CTManageAccountItemsActivity items = items(ManageAccountType.BILLS);
        assertEquals(Arrays.asList("Overdue: Voices of the Prairie", "Damaged item fee"), rows(list(items), R.id.lblTitle));
        assertEquals(Arrays.asList("$1.50", "$5.25"), rows(list(items), R.id.lblStatus));
        // The total, $1.50 + $5.25 = $6.75, equals the fines line shown on the checkouts screen.
        assertEquals("Total Bills: $6.75", fines(items));
        tap(items, "PAY FINES");
        assertTrue(shadowOf(items).getNextStartedActivity().getDataString().startsWith("https://search.catalog.example/"));
    }

    @Test
    public void readingHistoryListsPastCheckouts() {
        CTManageAccountItemsActivity items = items(ManageAccountType.READING_HISTORY);
        assertEquals(Arrays.asList("Prairie Skies", "Prairie Storms"), rows(list(items), R.id.lblTitle));
        assertEquals("Checked Out: 03/14/2026", rows(list(items), R.id.lblStatus).get(0));
        // Reading history is read-only, so the manage button is hidden.
        assertFalse(items.findViewById(R.id.btnManage).isShown());
    }

    /** Hands the scanner a decoded barcode the way its camera preview does, then waits for the answer. */
    private static void scan(CTSelfCheckoutActivity selfCheck, String barcode) throws Exception {
        // The scanner view is expected as the camera preview's first child. The reflection depends
        // on that inner class name and constructor; if either differs, this throws and the test
        // fails.
        ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) selfCheck.findViewById(R.id.cameraPreview)).getChildAt(0);
        java.lang.reflect.Constructor<?> delivery = Class.forName("me.dm7.barcodescanner.zxing.ZXingScannerView$1")
                .getDeclaredConstructor(ZXingScannerView.class, Result.class);
        delivery.setAccessible(true);
        ((Runnable) delivery.newInstance(scanner, new Result(barcode, null, null, BarcodeFormat.CODE_39))).run();
        awaitAnswer();
    }

    @Test
    public void selfCheckoutChecksOutKnownItemsAndMailsTheirReceipt() throws Exception {
        ActivityController<CTSelfCheckoutActivity> screen =
                Robolectric.buildActivity(CTSelfCheckoutActivity.class, forJane(CTSelfCheckoutActivity.class)).setup();
        CTSelfCheckoutActivity selfCheck = screen.get();
        // The second barcode is one the service cannot check out. It must appear as an "Unable to
        // Checkout" row with the barcode shown in place of a due date.
        enter(selfCheck, "Enter Barcode", "31001000000011", AlertDialog.BUTTON_NEGATIVE);
        enter(selfCheck, "Enter Barcode", "31001000000099", AlertDialog.BUTTON_NEGATIVE);
        ListView list = selfCheck.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Prairie Skies", "Unable to Checkout"), rows(list, R.id.checkoutTitle));
        assertEquals("31001000000099", rows(list, R.id.checkoutDueDate).get(1));
        assertTrue(rows(list, R.id.checkoutDueDate).get(0).matches("\\d\\d/\\d\\d/\\d{4}"));

        scan(selfCheck, "31001000000031");
        scan(selfCheck, "31001000000041");
        // Recreating the activity checks that all four rows, including the failed one, survive a
        // configuration change.
        selfCheck = screen.recreate().get();
        assertEquals(Arrays.asList("Prairie Skies", "Unable to Checkout", "Illinois Road Atlas", "Prairie Plants Encyclopedia"),
                rows(selfCheck.findViewById(R.id.listView), R.id.checkoutTitle));

        tap(selfCheck, "Email Receipt");
        Intent mail = shadowOf(selfCheck).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String receipt = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The receipt lists the checked-out titles but leaves out the failed barcode.
        assertTrue(receipt, receipt.contains("Prairie Skies") && receipt.contains("Prairie Plants Encyclopedia")
                && !receipt.contains("31001000000099"));
    }
}
