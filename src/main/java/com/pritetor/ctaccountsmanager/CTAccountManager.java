/*
 * Keeps a list of patron accounts, saved as one Gson JSON array in the default shared preferences,
 * and sends account actions to the account web service. Every web call goes through
 * performRequest. It adds the library code, barcode and password to the form, posts it on a Volley
 * queue created on first use, and hands the parsed JSON answer to a CTAnswerHandler. The handler
 * reads the answer and calls the matching public listener; failures go to the listener the handler
 * names through reportFailure. setAPIVersion must be given non-empty values before any request, or
 * performRequest throws. updateAccounts writes refreshed records back into the shared stored list
 * as each answer arrives, in whatever order they come.
 */
package com.pritetor.ctaccountsmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the patron accounts stored on the device and wraps the account web service: posts each
 * action with the library code and the patron's credentials through Volley and reports back
 * through the public listener fields. A listener that is null when its answer arrives is skipped.
 */
public class CTAccountManager {
    /**
     * Preferences key under which the whole account list is written as one JSON array; accounts
     * saved under another key are not read.
     */
    private static final String KEY_ACCOUNTS = "STORED ACCOUNTS";

    private Context mContext;
    /**
     * Filled by sharedInstance. The constructor is public, so other instances can exist. Each
     * loads its own copy of the list but saves to the same key, so a save from one overwrites what
     * another saved.
     */
    private static CTAccountManager accountManager;
    private String mApiVersion;
    private String mLibraryCode;
    private SharedPreferences mPrefs;
    /**
     * In-memory copy of the saved accounts. saveAccounts runs after every change made through this
     * class, so the two stay in step. Changes callers make to the list returned by
     * getAllStoredAccounts are written only at the next save.
     */
    private List<CTPatronAccount> storedAccounts;
    /**
     * Created by the first performRequest and reused for every later request.
     */
    private RequestQueue queue;

    /**
     * The listeners are read when an answer arrives, not when the request is sent, so a listener
     * set or cleared in between gets or misses that answer. validationListener serves
     * validateCredentials and updateAccounts; accountItemsListener serves the list fetches and
     * manageItems.
     */
    public CTAccountValidationListener validationListener;
    public CTAccountItemsListener accountItemsListener;
    public CTAccountRequestListener itemRequestListener;
    public CTItemCirculationListener itemCirculationListener;

    /**
     * Sent as the "action" form field of manageItems, through actionName.
     */
    public enum AccountItemAction {
        kAccountItemActionRenew,
        kAccountItemActionCancel,
        kAccountItemActionFreeze,
        kAccountItemActionUnfreeze
    }

    public enum CirculationAction {
        kCirculationActionCheckout
    }

    public CTAccountManager(Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The "[]" default gives an empty list when nothing is saved yet. The ArrayList copy is
        // needed because Arrays.asList is fixed-size, so add and remove on it would throw
        // UnsupportedOperationException.
        storedAccounts = new ArrayList<>(Arrays.asList(
                new Gson().fromJson(mPrefs.getString(KEY_ACCOUNTS, "[]"), CTPatronAccount[].class)));
    }

    /**
     * Lazily creates one shared instance; the context passed on the first call is kept.
     */
    public static CTAccountManager sharedInstance(Context context) {
        if (accountManager == null) {
            accountManager = new CTAccountManager(context);
        }

        return accountManager;
    }

    /**
     * @param version - The web service API version used in request URLs.
     * @param code - The library code sent with every request.
     */
    public void setAPIVersion(String version, String code) {
        mApiVersion = version;
        mLibraryCode = code;
    }

    public interface CTAccountManagerListener {
        void didFailWithError(String errorString, int statusCode);
    }

    /**
     * onAccountInvalidated comes only from updateAccounts with notify set. The no-argument
     * validationFailed is used when the result is false and the answer has no blockingMessage.
     */
    public interface CTAccountValidationListener extends CTAccountManagerListener {
        void onAccountValidated(CTPatronAccount account);
        void onAccountInvalidated(CTPatronAccount account);
        void validationFailed();
        void validationFailed(String blockingMessage);
    }

    public interface CTAccountItemsListener extends CTAccountManagerListener {
        void didReceiveCheckouts(List<CTCheckoutItem> checkouts, CTPatronAccount patron);
        void didReceiveHolds(List<CTHoldItem> holds, CTPatronAccount patron);
        void didReceiveBills(List<CTBillItem> bills, CTPatronAccount patron);
        void didReceiveReadingHistory(List<CTCheckoutItem> readingHistory, CTPatronAccount patron);
        void itemActionSuccessful(boolean success, String message, AccountItemAction action);
    }

    public interface CTAccountRequestListener extends CTAccountManagerListener {
        void itemRequestSuccessful(boolean success, String message, CTPatronAccount patron);
    }

    public interface CTItemCirculationListener extends CTAccountManagerListener {
        void circulationRequestSuccessful(boolean success, String message, CirculationAction action,
                                          String barcode, String title, String dueDate);
    }

    // STORED ACCOUNTS

    /**
     * Returns the stored list itself, not a copy, so adapters built on it see every change.
     */
    public List<CTPatronAccount> getAllStoredAccounts() {
        return storedAccounts;
    }

    public int numberOfAccounts() {
        return storedAccounts.size();
    }

    /**
     * Stores the account, replacing the one with the same barcode in its place if there is one.
     */
    public void addAccount(CTPatronAccount account) {
        int index = indexOfBarcode(account.barcode);
        if (index >= 0) {
            storedAccounts.set(index, account);
        } else {
            storedAccounts.add(account);
        }
        // Saving after every change keeps the preferences and the in-memory list equal.
        saveAccounts();
    }

    public void removeAccountWithBarcode(String barcode) {
        int index = indexOfBarcode(barcode);
        if (index >= 0) {
            // index is an int, so this removes by position rather than by object equality.
            storedAccounts.remove(index);
            // Saves only when something was removed; an unknown barcode leaves the preferences
            // untouched.
            saveAccounts();
        }
    }

    public void removeAllAccounts() {
        storedAccounts.clear();
        saveAccounts();
    }

    /**
     * Returns the first match or -1. addAccount replaces on a match, so as long as all accounts go
     * through addAccount each barcode appears once and the first match is the only one.
     */
    private int indexOfBarcode(String barcode) {
        for (int i = 0; i < storedAccounts.size(); i++) {
            if (storedAccounts.get(i).barcode.equals(barcode)) {
                return i;
            }
        }
        return -1;
    }

    private void saveAccounts() {
        // commit writes synchronously, so the list is on disk before this method returns.
        mPrefs.edit().putString(KEY_ACCOUNTS, new Gson().toJson(storedAccounts)).commit();
    }

    // ACCOUNT WEB SERVICE

    public void validateCredentials(final String barcode, final String password) {
        // The empty map is enough because validate needs only the credentials, which
        // performRequest adds.
        performRequest("validate", barcode, password, new HashMap<String, String>(),
                new CTAnswerHandler() {
                    @Override
                    public void handle(JSONObject answer) throws JSONException {
                        // This does not store the account. The listener gets the validated record
                        // and must pass it to addAccount to keep it.
                        if (validationListener == null) return;

                        // A missing "result" makes getBoolean throw. performRequest catches that
                        // and reports it to failureListener with status 200.
                        if (answer.getBoolean("result")) {
                            // The service's patron object carries no password, so the one that was
                            // just checked is attached for later calls.
                            validationListener.onAccountValidated(readPatron(answer.getJSONObject("patron"), password));
                        } else if (answer.has("blockingMessage")) {
                            validationListener.validationFailed(answer.getString("blockingMessage"));
                        } else {
                            validationListener.validationFailed();
                        }
                    }

                    @Override
                    public CTAccountManagerListener failureListener() {
                        return validationListener;
                    }
                });
    }

    /**
     * Validates every stored account again and stores the refreshed record of each one still
     * stored when its answer arrives. With notify set, each result also goes to
     * validationListener.
     */
    public void updateAccounts(final boolean notify) {
        // Loops over a snapshot and sends one request per account at once. The answers arrive
        // later, in any order, and the handlers may change storedAccounts, so the loop does not
        // depend on it.
        for (final CTPatronAccount stored : new ArrayList<>(storedAccounts)) {
            performRequest("validate", stored.barcode, stored.password, new HashMap<String, String>(),
                    new CTAnswerHandler() {
                        @Override
                        public void handle(JSONObject answer) throws JSONException {
                            if (answer.getBoolean("result")) {
                                CTPatronAccount refreshed = readPatron(answer.getJSONObject("patron"), stored.password);
                                // Checks that the stored barcode is still present, so an account
                                // removed while its request was in flight is not added back.
                                if (indexOfBarcode(stored.barcode) >= 0) {
                                    addAccount(refreshed);
                                }
                                if (notify && validationListener != null) {
                                    validationListener.onAccountValidated(refreshed);
                                }
                            } else if (notify && validationListener != null) {
                                validationListener.onAccountInvalidated(stored);
                            }
                        }

                        @Override
                        public CTAccountManagerListener failureListener() {
                            // Without notify, failures are dropped, just as the results are.
                            return notify ? validationListener : null;
                        }
                    });
        }
    }

    /**
     * The action string is both the URL path segment and the switch that picks the parser in
     * requestItems.
     */
    public void getCheckouts(CTPatronAccount patron) {
        requestItems("checkouts", patron);
    }

    public void getHolds(CTPatronAccount patron) {
        requestItems("holds", patron);
    }

    public void getBills(CTPatronAccount patron) {
        requestItems("bills", patron);
    }

    public void getReadingHistory(CTPatronAccount patron) {
        requestItems("history", patron);
    }

    /**
     * @param recordIds - The records to act on, sent joined by commas.
     */
    public void manageItems(List<String> recordIds, CTPatronAccount patron, final AccountItemAction action) {
        Map<String, String> params = new HashMap<>();
        params.put("action", actionName(action));
        // For example, record IDs ["r1", "r2"] are sent as "r1,r2"; an empty list sends an empty
        // string.
        params.put("items", TextUtils.join(",", recordIds));

        performRequest("manage", patron.barcode, patron.password, params, new CTAnswerHandler() {
            @Override
            public void handle(JSONObject answer) throws JSONException {
                if (accountItemsListener != null) {
                    // "result" is required, while "message" is optional: optString gives "" when
                    // it is absent.
                    accountItemsListener.itemActionSuccessful(answer.getBoolean("result"), answer.optString("message"), action);
                }
            }

            @Override
            public CTAccountManagerListener failureListener() {
                return accountItemsListener;
            }
        });
    }

    public void requestItem(String recordId, final CTPatronAccount patron, String pickupLocation, String volume) {
        Map<String, String> params = new HashMap<>();
        params.put("recordId", recordId);
        params.put("pickupLocation", pickupLocation);
        params.put("volume", volume);

        performRequest("request", patron.barcode, patron.password, params, new CTAnswerHandler() {
            @Override
            public void handle(JSONObject answer) throws JSONException {
                if (itemRequestListener != null) {
                    // Hands the patron back so a listener serving several accounts knows which one
                    // the answer is for.
                    itemRequestListener.itemRequestSuccessful(answer.getBoolean("result"), answer.optString("message"), patron);
                }
            }

            @Override
            public CTAccountManagerListener failureListener() {
                return itemRequestListener;
            }
        });
    }

    public void checkoutItem(final String itemBarcode, CTPatronAccount patron) {
        Map<String, String> params = new HashMap<>();
        params.put("item", itemBarcode);

        performRequest("checkout", patron.barcode, patron.password, params, new CTAnswerHandler() {
            @Override
            public void handle(JSONObject answer) throws JSONException {
                if (itemCirculationListener != null) {
                    // itemBarcode comes from the request, not the answer, so a failed checkout can
                    // still be named. title and dueDate are "" when the answer lacks them.
                    itemCirculationListener.circulationRequestSuccessful(answer.getBoolean("result"),
                            answer.optString("message"), CirculationAction.kCirculationActionCheckout,
                            itemBarcode, answer.optString("title"), answer.optString("dueDate"));
                }
            }

            @Override
            public CTAccountManagerListener failureListener() {
                return itemCirculationListener;
            }
        });
    }

    /**
     * The default branch returns "unfreeze" for any constant without its own case.
     */
    private static String actionName(AccountItemAction action) {
        switch (action) {
            case kAccountItemActionRenew: return "renew";
            case kAccountItemActionCancel: return "cancel";
            case kAccountItemActionFreeze: return "freeze";
            default: return "unfreeze";
        }
    }

    /**
     * Fetches one of the patron's lists; the patron's totalFines is taken from the answer before
     * the list is handed on.
     */
    private void requestItems(final String action, final CTPatronAccount patron) {
        performRequest(action, patron.barcode, patron.password, new HashMap<String, String>(), new CTAnswerHandler() {
            @Override
            public void handle(JSONObject answer) throws JSONException {
                // Sets totalFines on the object the caller passed, before the listener check, so
                // the fine is updated even with no listener. If that object is in the stored list,
                // the new value is saved only at the next saveAccounts.
                patron.totalFines = answer.getDouble("totalFines");
                // If "items" is missing this throws and is reported as a failure, but the
                // totalFines update above has already happened.
                JSONArray items = answer.getJSONArray("items");
                if (accountItemsListener == null) return;

                // "holds" and "bills" have their own item shapes. Every other action, here
                // "checkouts" and "history", is read as checkout items, and the two are told apart
                // only when the list is handed on.
                if (action.equals("holds")) {
                    List<CTHoldItem> holds = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject itemJSON = items.getJSONObject(i);
                        CTHoldItem hold = new CTHoldItem();
                        hold.recordId = itemJSON.getString("recordId");
                        hold.title = itemJSON.getString("title");
                        hold.status = itemJSON.getString("status");
                        hold.isReady = itemJSON.getBoolean("isReady");
                        hold.isFrozen = itemJSON.getBoolean("isFrozen");
                        holds.add(hold);
                    }
                    accountItemsListener.didReceiveHolds(holds, patron);
                } else if (action.equals("bills")) {
                    List<CTBillItem> bills = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject itemJSON = items.getJSONObject(i);
                        CTBillItem bill = new CTBillItem();
                        bill.description = itemJSON.getString("description");
                        // The amount is kept as the service's text and is not parsed.
                        bill.amount = itemJSON.getString("amount");
                        bills.add(bill);
                    }
                    accountItemsListener.didReceiveBills(bills, patron);
                } else {
                    List<CTCheckoutItem> checkouts = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject itemJSON = items.getJSONObject(i);
                        CTCheckoutItem checkout = new CTCheckoutItem();
                        checkout.recordId = itemJSON.getString("recordId");
                        checkout.title = itemJSON.getString("title");
                        checkout.status = itemJSON.getString("status");
                        checkout.checkoutDate = itemJSON.getString("checkoutDate");
                        checkout.isOverdue = itemJSON.getBoolean("isOverdue");
                        checkouts.add(checkout);
                    }
                    if (action.equals("history")) {
                        accountItemsListener.didReceiveReadingHistory(checkouts, patron);
                    } else {
                        accountItemsListener.didReceiveCheckouts(checkouts, patron);
                    }
                }
            }

            @Override
            public CTAccountManagerListener failureListener() {
                return accountItemsListener;
            }
        });
    }

    /**
     * Every field is required; a missing one makes getString or getDouble throw, and
     * performRequest reports the whole answer as a failure.
     */
    private static CTPatronAccount readPatron(JSONObject patronJSON, String password) throws JSONException {
        CTPatronAccount account = new CTPatronAccount();
        account.name = patronJSON.getString("name");
        account.barcode = patronJSON.getString("barcode");
        account.expirationDate = patronJSON.getString("expirationDate");
        account.homeLibrary = patronJSON.getString("homeLibrary");
        account.pickupLibrary = patronJSON.getString("pickupLibrary");
        account.totalFines = patronJSON.getDouble("totalFines");
        account.password = password;
        return account;
    }

    /**
     * Reads one answer, and names the listener to tell when the request fails; the listener is
     * looked up when the answer arrives.
     */
    private interface CTAnswerHandler {
        /**
         * performRequest catches any exception thrown from handle. That includes exceptions from
         * listener callbacks, which then reach failureListener as a failure with status 200.
         */
        void handle(JSONObject answer) throws JSONException;
        CTAccountManagerListener failureListener();
    }

    /**
     * A null listener means the failure is dropped silently.
     */
    private static void reportFailure(CTAnswerHandler handler, String errorString, int statusCode) {
        CTAccountManagerListener listener = handler.failureListener();
        if (listener != null) {
            listener.didFailWithError(errorString, statusCode);
        }
    }

    /**
     * Posts the action's form with the library code and credentials. An unreadable answer is
     * reported with status 200, an HTTP error with its body and status, and no answer at all as
     * "Unknown Error" with status 0.
     */
    private void performRequest(String action, String barcode, String password, final Map<String, String> params,
                                final CTAnswerHandler handler) {
        // Empty values are rejected before anything is queued, so no callback fires for a request
        // that throws here.
        if (mApiVersion.length() == 0 || mLibraryCode.length() == 0) {
            throw new IllegalArgumentException("API version or library code not set.");
        }

        // Writes into the caller's map, after its own entries, so these three keys override any
        // the caller set. Each caller passes a fresh map.
        params.put("code", mLibraryCode);
        params.put("barcode", barcode);
        params.put("password", password);

        if (queue == null) {
            queue = Volley.newRequestQueue(mContext);
        }
        // For example, version "v1" and action "holds" give ".../v1/account/holds/".
        String strReq = "https://webservices.library-api.example/" + mApiVersion + "/account/" + action + "/";
        Log.d("WSUrl", strReq);

        StringRequest strRequest = new StringRequest(Request.Method.POST, strReq,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            handler.handle(new JSONObject(response));
                        } catch (Exception e) {
                            Log.e("performRequestAccount", e.toString());
                            // Status 200 marks that the server did answer but its body could not
                            // be read or handled, which tells these apart from HTTP errors.
                            reportFailure(handler, e.toString(), 200);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // networkResponse is null when no response came, for example on a
                            // timeout. The resulting exception falls to the catch and is reported
                            // as "Unknown Error" with 0.
                            String errorString = new String(error.networkResponse.data, "UTF-8");
                            reportFailure(handler, errorString, error.networkResponse.statusCode);
                        } catch (Exception e) {
                            reportFailure(handler, "Unknown Error", 0);
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley encodes these as the form body of the POST.
                return params;
            }
        };
        // Allows 30 seconds per attempt, with Volley's default retry count and backoff multiplier.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000 /* 30 seconds */, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(strRequest);
    }
}
