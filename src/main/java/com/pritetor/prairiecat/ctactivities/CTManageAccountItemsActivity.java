/*
 * Shows one list of a patron's account items (checkouts, holds, bills or reading history), chosen
 * by the RequestType intent extra, for a patron passed in as JSON. onCreate builds one adapter
 * over the matching list, registers the activity as the account manager's items listener, shows a
 * progress dialog and starts the fetch. The didReceive callbacks fill that list in place, refresh
 * the adapter and set the fines label and the manage button. Row taps toggle positions in
 * selectedCheckouts, a list the adapter also holds. The manage button turns those positions into
 * record ids for renew, cancel, freeze or unfreeze, and itemActionSuccessful clears the selection
 * and fetches the same list again; bills instead open a web login page in a custom tab.
 */
package com.pritetor.prairiecat.ctactivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pritetor.ctaccountsmanager.CTAccountManager;
import com.pritetor.ctaccountsmanager.CTBillItem;
import com.pritetor.ctaccountsmanager.CTCheckoutItem;
import com.pritetor.ctaccountsmanager.CTHoldItem;
import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.prairiecat.CurbsideActivity;
import com.pritetor.prairiecat.R;
import com.pritetor.prairiecat.ctadapters.CTAccountItemsAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class CTManageAccountItemsActivity extends CTBaseActivity implements CTAccountManager.CTAccountItemsListener {

    ListView listView;
    Button btnManage;
    TextView lblFines;
    CTPatronAccount chosenPatron;
    ManageAccountType requestType;
    /**
     * Typed as Object so one adapter class can take any of the three; only the list matching
     * requestType is bound. The callbacks clear and refill these lists rather than replacing them,
     * because the adapter keeps a reference to the list object it was given in onCreate.
     */
    List<Object> patronCheckouts, patronHolds, patronBills;
    CTAccountItemsAdapter itemsAdapter;

    /**
     * Row positions the user has selected, in tap order; holds use it too. The same list object is
     * handed to the adapter, so each toggle here is visible to the adapter when it redraws cells.
     * It stays null until onCreate runs.
     */
    ArrayList<Integer> selectedCheckouts = null;

    /**
     * Read from the intent as a serializable extra. Any value other than CHECKOUTS, BILLS or
     * READING_HISTORY, including a missing extra (null), falls into the holds branches of every
     * if-chain below.
     */
    public enum ManageAccountType {
        CHECKOUTS,
        HOLDS,
        BILLS,
        READING_HISTORY
    }

    @Override
    public void didFailWithError(String message, int errorCode) {
        // Closes the loading dialog opened before the request and shows a generic message; the
        // message and errorCode arguments are not shown, and the list keeps whatever it held
        // before.
        pDialog.cancel();

        AlertDialog.Builder alert = new AlertDialog.Builder(CTManageAccountItemsActivity.this);
        alert.setTitle("Error");
        alert.setMessage("There was an error retrieving account details. Please try again later.");
        alert.setCancelable(true);
        alert.setPositiveButton("Close",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    @Override
    public void didReceiveReadingHistory(List<CTCheckoutItem> readingHistory, CTPatronAccount patron) {
        pDialog.cancel();

        // Reading history is stored in patronCheckouts, the list the adapter was built over for
        // READING_HISTORY.
        patronCheckouts.clear();
        patronCheckouts.addAll(readingHistory);
        itemsAdapter.notifyDataSetChanged();

        listView.setAdapter(itemsAdapter);
        itemsAdapter.notifyDataSetChanged();

        // String.format without a locale uses the device's default locale, so a total of 3.456
        // shows as "Fines: $3.46", or with a comma separator in some locales.
        lblFines.setText("Fines: $" + String.format("%.2f",patron.totalFines));
        lblFines.setVisibility(View.VISIBLE);

        // With at least one entry the manage button is hidden; with an empty result it keeps the
        // visibility the layout gave it.
        if (patronCheckouts.size() > 0) {
            btnManage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void didReceiveCheckouts(List<CTCheckoutItem> checkouts, CTPatronAccount patron) {
        pDialog.cancel();

        patronCheckouts.clear();
        patronCheckouts.addAll(checkouts);
        itemsAdapter.notifyDataSetChanged();

        listView.setAdapter(itemsAdapter);
        itemsAdapter.notifyDataSetChanged();

        lblFines.setText("Fines: $" + String.format("%.2f",patron.totalFines));
        lblFines.setVisibility(View.VISIBLE);

        // Only a non-empty result gets the renew label and a visible button; with no checkouts the
        // button keeps its layout state.
        if (patronCheckouts.size() > 0) {
            btnManage.setText("RENEW SELECTED");
            btnManage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void didReceiveBills(List<CTBillItem> bills, CTPatronAccount patron) {
        pDialog.cancel();

        patronBills.clear();
        patronBills.addAll(bills);
        itemsAdapter.notifyDataSetChanged();

        listView.setAdapter(itemsAdapter);
        itemsAdapter.notifyDataSetChanged();

        // The bill total is taken from totalFines, the same field the other screens label "Fines".
        lblFines.setText("Total Bills: $" + String.format("%.2f",patron.totalFines));
        lblFines.setVisibility(View.VISIBLE);

        // Unlike the other results, the pay button is shown even when the bill list is empty,
        // because paying does not depend on any selection.
        btnManage.setText("PAY FINES");
        btnManage.setVisibility(View.VISIBLE);
    }

    @Override
    public void didReceiveHolds(List<CTHoldItem> holds, CTPatronAccount patron) {
        pDialog.cancel();

        patronHolds.clear();
        patronHolds.addAll(holds);
        itemsAdapter.notifyDataSetChanged();

        listView.setAdapter(itemsAdapter);
        itemsAdapter.notifyDataSetChanged();

        lblFines.setText("Fines: $" + String.format("%.2f",patron.totalFines));
        lblFines.setVisibility(View.VISIBLE);

        // The button text is left as the layout sets it; the action is picked later from a list of
        // hold options.
        if (patronHolds.size() > 0) {
            btnManage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void itemActionSuccessful(boolean success, String message, CTAccountManager.AccountItemAction action) {

        // Runs once per manageItems call. The title reads "Renewed" only for a successful checkout
        // action; every other case uses the generic title.
        pDialog.cancel();

        AlertDialog.Builder alert = new AlertDialog.Builder(CTManageAccountItemsActivity.this);
        alert.setTitle(success && requestType == ManageAccountType.CHECKOUTS ? "Renewed" : "Manage Account");
        alert.setMessage(message);
        alert.setCancelable(true);
        alert.setPositiveButton("Close",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // On success the refresh waits until the user closes the dialog. On
                        // failure the selection is kept, so the user can retry the same rows.
                        if (success) {
                            // Positions point into the old list order, so they must be cleared
                            // before the refetch; otherwise the same positions could mark
                            // different items in the new list.
                            selectedCheckouts.clear();

                            if (pDialog != null) {
                                pDialog.dismiss();
                            }

                            pDialog = new ProgressDialog(CTManageAccountItemsActivity.this);
                            pDialog.setMessage("Loading...");
                            pDialog.show();

                            // Same type dispatch as onCreate, so the screen reloads the list it is
                            // showing.
                            if (requestType == ManageAccountType.CHECKOUTS) {
                                accountManager.getCheckouts(chosenPatron);
                            } else if (requestType == ManageAccountType.BILLS) {
                                Log.e("BILLS","BILLS");
                                accountManager.getBills(chosenPatron);
                            } else if (requestType == ManageAccountType.READING_HISTORY) {
                                Log.e("READING","READING");
                                accountManager.getReadingHistory(chosenPatron);
                            } else {
                                accountManager.getHolds(chosenPatron);
                            }
                        }
                    }
                });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be set before the adapter and screen name are chosen below, since both depend on
        // it.
        requestType = (ManageAccountType)getIntent().getSerializableExtra("RequestType");

        //The chosen patron arrives as JSON
        Gson gson = new Gson();
        String strPatron = getIntent().getStringExtra("CHOSENACCOUNT");
        // The patron is rebuilt from JSON with Gson and reused for every fetch and action on this
        // screen.
        chosenPatron = gson.fromJson(strPatron, CTPatronAccount.class);

        // The lists are created before the adapter so the adapter captures these exact objects.
        patronCheckouts = new ArrayList<Object>();
        patronHolds = new ArrayList<Object>();
        patronBills = new ArrayList<Object>();
        selectedCheckouts = new ArrayList<Integer>();

        // Checkouts and reading history share patronCheckouts and the checkout cell layout; bills
        // and holds each use their own list and cell.
        if (requestType == ManageAccountType.CHECKOUTS) {
            screenName = "Checkouts";
            itemsAdapter = new CTAccountItemsAdapter(this, R.layout.cell_checkout, patronCheckouts);
        } else if (requestType == ManageAccountType.BILLS) {
            screenName = "Fines";
            itemsAdapter = new CTAccountItemsAdapter(this, R.layout.cell_bills, patronBills);
        } else if (requestType == ManageAccountType.READING_HISTORY) {
            screenName = "Reading History";
            itemsAdapter = new CTAccountItemsAdapter(this, R.layout.cell_checkout, patronCheckouts);
        }
        else {
            screenName = "Holds";
            itemsAdapter = new CTAccountItemsAdapter(this, R.layout.cell_hold, patronHolds);
        }
        // Shares the selection list with the adapter so selected rows can be painted again when
        // cells are recycled.
        itemsAdapter.selectedPositions = selectedCheckouts;

        setContentView(R.layout.activity_main);

        // The shared activity_main shell holds a ViewStub that is swapped here for the
        // manage-account layout; the list, button and label lookups below only find their views
        // after this inflate.
        ViewStub stub = findViewById(R.id.includeLayout);
        stub.setLayoutResource(R.layout.layout_manageaccountitems);
        stub.inflate();

        //Base setup runs once the layout is inflated
        super.onCreate(savedInstanceState);
        gaTracker.setScreenName(screenName);
        gaTracker.send(new HitBuilders.ScreenViewBuilder().build());

        //Init variables
        listView = this.findViewById(R.id.listView);
        btnManage = this.findViewById(R.id.btnManage);
        lblFines = findViewById(R.id.lblFines);

        // pDialog is the progress dialog shared with the callbacks, which cancel it; any earlier
        // one is dismissed before a new one is shown.
        if (pDialog != null) {
            pDialog.dismiss();
        }

        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();

        //Request the account info
        accountManager.accountItemsListener = this;

        // The listener assignment just above must happen before the request, or the result
        // callbacks would not reach this activity.
        if (requestType == ManageAccountType.CHECKOUTS) {
            accountManager.getCheckouts(chosenPatron);
        } else if (requestType == ManageAccountType.BILLS) {
            accountManager.getBills(chosenPatron);
        } else if (requestType == ManageAccountType.READING_HISTORY) {
            accountManager.getReadingHistory(chosenPatron);
        }
        else {
            accountManager.getHolds(chosenPatron);
        }

        // A tap toggles the tapped position in the selection list and repaints only that cell.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View cellView, int position, long id) {

                // The background colour is set on the tapped cell; the adapter draws the same
                // highlight for every selected position whenever a cell is made again.
                LinearLayout layout = cellView.findViewById(R.id.mainLayout);

                if (selectedCheckouts.contains(position)) {
                    // Integer.valueOf makes this remove by value. With the selection [0, 3] and a
                    // tap on row 3, remove(3) as an int would remove by index and go out of bounds
                    // instead of removing the 3.
                    selectedCheckouts.remove(Integer.valueOf(position));
                    // Unselected rows are painted white and selected rows light grey.
                    layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                } else {
                    selectedCheckouts.add(position);
                    layout.setBackgroundColor(Color.parseColor("#CCCCCC"));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.setCurrentScreen(this, getLibraryCode() + " - View My Record", getLibraryCode() + " - View My Record");
    }

    //User taps the manage button for the selected rows
    public void onManageSelectedItems(View view) {
        // The bills path ignores any selection: it logs a "Pay Fines" event and opens a fixed
        // login page in a custom tab.
        if (requestType == ManageAccountType.BILLS) {

            Bundle params = new Bundle();
            params.putString("name", "Pay Fines");
            mFirebaseAnalytics.logEvent("user_interaction", params);

            customTabsIntent.launchUrl(CTManageAccountItemsActivity.this, Uri.parse("https://search.catalog.example/iii/encore//Sdologin?lang=eng&loginReason=doDefault"));
        } else {
            // The empty-selection check covers every type but bills. A reading-history screen with
            // a selection matches neither inner branch, so the tap then does nothing.
            if (selectedCheckouts.isEmpty()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(CTManageAccountItemsActivity.this);
                alert.setTitle("No Items Selected");
                alert.setMessage("You must select items from the list first.");
                alert.setCancelable(true);
                alert.setPositiveButton("Close",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alert.create();
                alertDialog.show();
            } else {

                if (requestType == ManageAccountType.CHECKOUTS) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(CTManageAccountItemsActivity.this);
                    alert.setTitle("Renew Item(s)");
                    alert.setCancelable(true);
                    // Renewal is sent only after the user confirms in this dialog; "Close" simply
                    // dismisses it.
                    alert.setPositiveButton("Renew",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();

                                    if (pDialog != null) {
                                        pDialog.dismiss();
                                    }

                                    pDialog = new ProgressDialog(CTManageAccountItemsActivity.this);
                                    pDialog.setMessage("Renewing...");
                                    pDialog.show();

                                    ArrayList<String> recordIds = new ArrayList<String>();

                                    // Record ids follow tap order, not list order. Tapping rows 4
                                    // then 1 sends the id of item 4 first. The cast relies on
                                    // patronCheckouts holding CTCheckoutItem objects.
                                    for (int selectedIndex : selectedCheckouts) {
                                        CTCheckoutItem selectedCheckout = (CTCheckoutItem) patronCheckouts.get(selectedIndex);
                                        recordIds.add(selectedCheckout.recordId);
                                    }

                                    // The listener is set again right before the action so its
                                    // result arrives in this activity's itemActionSuccessful.
                                    accountManager.accountItemsListener = CTManageAccountItemsActivity.this;
                                    accountManager.manageItems(recordIds, chosenPatron, CTAccountManager.AccountItemAction.kAccountItemActionRenew);

                                    Bundle params = new Bundle();
                                    params.putString("name", "Renew Item");
                                    // Ids are logged as one comma-joined string, for example two
                                    // items give "id1,id2".
                                    params.putString("item_id", TextUtils.join(",", recordIds));
                                    mFirebaseAnalytics.logEvent("user_interaction", params);
                                }
                            });

                    alert.setNegativeButton("Close",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();
                }
                else if (requestType == ManageAccountType.HOLDS) {

                    // The order of these options matters: indexChosen maps 0 to cancel, 1 to
                    // freeze, 2 to unfreeze and 3 to curbside.
                    ArrayList<String> possibilities = new ArrayList<String>();
                    possibilities.add("Cancel Holds");
                    possibilities.add("Freeze Holds");
                    possibilities.add("Unfreeze Holds");

                    // The curbside option is added last and only when the library enables it, so
                    // index 3 can only be chosen in that case.
                    if (currentLibrary.curbsideEnabled) {
                        possibilities.add("Schedule Curbside");
                    }

                    AlertDialog.Builder alert = new AlertDialog.Builder(CTManageAccountItemsActivity.this);
                    alert.setTitle("Manage Items");
                    alert.setCancelable(true);
                    // The Strings are passed as a CharSequence array, which works because String
                    // implements CharSequence.
                    alert.setItems(possibilities.toArray(new CharSequence[possibilities.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int indexChosen) {
                            dialog.cancel();

                            ArrayList<String> recordIds = new ArrayList<String>();

                            if (indexChosen == 0) {

                                if (pDialog != null) {
                                    pDialog.dismiss();
                                }

                                pDialog = new ProgressDialog(CTManageAccountItemsActivity.this);
                                pDialog.setMessage("Cancelling...");
                                pDialog.show();

                                // Selected positions index into patronHolds here, the list this
                                // screen's adapter shows for holds.
                                for (int selectedIndex : selectedCheckouts) {
                                    CTHoldItem selectedHold = (CTHoldItem) patronHolds.get(selectedIndex);
                                    recordIds.add(selectedHold.recordId);
                                }

                                accountManager.accountItemsListener = CTManageAccountItemsActivity.this;
                                accountManager.manageItems(recordIds, chosenPatron, CTAccountManager.AccountItemAction.kAccountItemActionCancel);

                                Bundle params = new Bundle();
                                params.putString("name", "Cancel Item");
                                params.putString("item_id", TextUtils.join(",", recordIds));
                                mFirebaseAnalytics.logEvent("user_interaction", params);
                            } else if (indexChosen == 1) {

                                if (pDialog != null) {
                                    pDialog.dismiss();
                                }

                                pDialog = new ProgressDialog(CTManageAccountItemsActivity.this);
                                pDialog.setMessage("Freezing...");
                                pDialog.show();

                                // Freeze uses the same position-to-record-id mapping as cancel;
                                // only the action constant and the logged name differ.
                                for (int selectedIndex : selectedCheckouts) {
                                    CTHoldItem selectedHold = (CTHoldItem) patronHolds.get(selectedIndex);
                                    recordIds.add(selectedHold.recordId);
                                }

                                accountManager.accountItemsListener = CTManageAccountItemsActivity.this;
                                accountManager.manageItems(recordIds, chosenPatron, CTAccountManager.AccountItemAction.kAccountItemActionFreeze);

                                Bundle params = new Bundle();
                                params.putString("name", "Freeze Item");
                                params.putString("item_id", TextUtils.join(",", recordIds));
                                mFirebaseAnalytics.logEvent("user_interaction", params);
                            } else if (indexChosen == 2) {

                                if (pDialog != null) {
                                    pDialog.dismiss();
                                }

                                pDialog = new ProgressDialog(CTManageAccountItemsActivity.this);
                                pDialog.setMessage("Unfreezing...");
                                pDialog.show();

                                // Unfreeze uses the same position-to-record-id mapping as cancel
                                // and freeze.
                                for (int selectedIndex : selectedCheckouts) {
                                    CTHoldItem selectedHold = (CTHoldItem) patronHolds.get(selectedIndex);
                                    recordIds.add(selectedHold.recordId);
                                }

                                accountManager.accountItemsListener = CTManageAccountItemsActivity.this;
                                accountManager.manageItems(recordIds, chosenPatron, CTAccountManager.AccountItemAction.kAccountItemActionUnfreeze);

                                Bundle params = new Bundle();
                                params.putString("name", "Unfreeze Item");
                                params.putString("item_id", TextUtils.join(",", recordIds));
                                mFirebaseAnalytics.logEvent("user_interaction", params);
                            } else if (indexChosen == 3) {
                                // Curbside hands off to another screen instead of calling the
                                // account manager. The patron is serialized back to JSON under the
                                // same CHOSENACCOUNT key this activity reads, the selection is not
                                // passed on, and no progress dialog is shown.
                                Intent intent = new Intent(CTManageAccountItemsActivity.this, CurbsideActivity.class);
                                Gson gson = new Gson();
                                String strPatron = gson.toJson(chosenPatron);
                                intent.putExtra("CHOSENACCOUNT",  strPatron);
                                startActivity(intent);
                            }
                        }
                    });

                    AlertDialog alertDialog = alert.create();
                    alertDialog.show();

                }
            }
        }

    }
}
