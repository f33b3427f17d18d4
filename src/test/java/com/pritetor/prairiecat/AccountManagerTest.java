/*
 * Drives CTAccountManager directly, with no screen, and turns every listener callback into one
 * string in heard, so each test can wait on that list and then compare its contents. Each test
 * sets the listener first, then makes the call, then runs the main looper through idleUntil until
 * enough callbacks have arrived. The cases are a blocked card refused with the server's message,
 * updateAccounts refreshing stored accounts and reporting the rest, and an item call refused with
 * the server's status code and text.
 */
package com.pritetor.prairiecat;

import static org.junit.Assert.assertEquals;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTBillItem;
import com.pritetor.ctaccountsmanager.CTCheckoutItem;
import com.pritetor.ctaccountsmanager.CTHoldItem;
import com.pritetor.ctaccountsmanager.CTPatronAccount;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The account rules the account jobs rest on: blocked cards, refreshing stored accounts, refusals. */
public class AccountManagerTest extends AppTestCase {
    /**
     * One entry per callback, each with a prefix naming the callback; JUnit builds a new instance
     * for each test, so the list starts empty every time.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Fetched anew on each use, because AppTestCase clears the shared instance after every test
     * and the next one must get an instance for its own application.
     */
    private CTAccountManager accounts() {
        return CTAccountManager.sharedInstance(RuntimeEnvironment.getApplication());
    }

    /** Hears validation results, as the app's screens do. */
    private CTAccountManager.CTAccountValidationListener validationListener() {
        // Validated accounts are recorded by name, which comes from the server, and invalidated
        // ones by barcode, so the assertions can tell a refresh from a refusal.
        return new CTAccountManager.CTAccountValidationListener() {
            public void onAccountValidated(CTPatronAccount account) { heard.add("valid " + account.name); }
            public void onAccountInvalidated(CTPatronAccount account) { heard.add("invalid " + account.barcode); }
            public void validationFailed() { heard.add("wrong"); }
            public void validationFailed(String blockingMessage) { heard.add("blocked " + blockingMessage); }
            public void didFailWithError(String errorString, int statusCode) { heard.add("error " + statusCode); }
        };
    }

    @Test
    public void blockedCardIsRefusedWithItsMessage() {
        // The listener is in place before the request, so no result can arrive without being
        // recorded.
        accounts().validationListener = validationListener();
        accounts().validateCredentials(BLOCKED, "0000");
        idleUntil(() -> !heard.isEmpty());
        assertEquals("blocked Your card is blocked. Please contact the library.", heard.get(0));
    }

    @Test
    public void updatingAccountsRefreshesValidOnesAndReportsTheOthers() {
        // Stored under a name the server will replace, so the later check for "Jane Doe" proves
        // the stored record was rewritten.
        storeAccount(JANE, "1234", "J. Doe");
        storeAccount(JOHN, "0000", "John Smith");
        accounts().validationListener = validationListener();
        accounts().updateAccounts(true);
        // Two callbacks are awaited, one for each stored account.
        idleUntil(() -> heard.size() == 2);

        // Compared as sets, so the order in which the two answers arrive is not checked.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("valid Jane Doe", "invalid " + JOHN)), new java.util.HashSet<>(heard));
        // The first stored account is JANE's; its PIN must survive the refresh, while the name and
        // fines come from the server.
        CTPatronAccount refreshed = accounts().getAllStoredAccounts().get(0);
        assertEquals("Jane Doe", refreshed.name);
        assertEquals("1234", refreshed.password);
        assertEquals(6.75, refreshed.totalFines, 0.001);
        // Being reported invalid does not remove JOHN: both accounts are still stored.
        assertEquals(2, accounts().numberOfAccounts());
    }

    @Test
    public void accountCallsWithWrongCredentialsFailWithTheServersRefusal() {
        // PIN 9999 is the wrong one for JANE; the server's 401 answer is what the assertion
        // expects.
        CTPatronAccount wrong = storeAccount(JANE, "9999", "Jane Doe");
        accounts().accountItemsListener = new CTAccountManager.CTAccountItemsListener() {
            public void didReceiveCheckouts(List<CTCheckoutItem> checkouts, CTPatronAccount patron) { heard.add("checkouts"); }
            public void didReceiveHolds(List<CTHoldItem> holds, CTPatronAccount patron) { heard.add("holds"); }
            public void didReceiveBills(List<CTBillItem> bills, CTPatronAccount patron) { heard.add("bills"); }
            public void didReceiveReadingHistory(List<CTCheckoutItem> history, CTPatronAccount patron) { heard.add("history"); }
            public void itemActionSuccessful(boolean success, String message, CTAccountManager.AccountItemAction action) { heard.add("action"); }
            public void didFailWithError(String errorString, int statusCode) { heard.add(statusCode + " " + errorString); }
        };
        accounts().getCheckouts(wrong);
        idleUntil(() -> !heard.isEmpty());
        // didFailWithError records "status message", so this matches a 401 status with the
        // server's text.
        assertEquals("401 Invalid barcode or PIN", heard.get(0));
    }
}
