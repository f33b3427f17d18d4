/*
 * Renders one list of a patron's account entries that can mix holds, checkouts and bills, choosing
 * the cell layout for each row from the runtime type of its item. getView inflates the matching
 * layout and fills the title and status labels from the item. It then sets the row background from
 * the item's state. The public selectedPositions list, which callers change, is checked last, so a
 * selected row's background wins over any state color. Since rows are never reused, a recycled
 * cell of another type cannot end up holding the wrong layout.
 */
package com.pritetor.prairiecat.ctadapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritetor.ctaccountsmanager.CTBillItem;
import com.pritetor.ctaccountsmanager.CTCheckoutItem;
import com.pritetor.ctaccountsmanager.CTHoldItem;
import com.pritetor.prairiecat.R;

import java.util.ArrayList;
import java.util.List;

public class CTAccountItemsAdapter extends ArrayAdapter<Object> {
    String response;
    Context context;
    int resource;
    /**
     * The list positions the user has selected; each cell for one of them is drawn highlighted.
     */
    public List<Integer> selectedPositions = new ArrayList<>();
    /**
     * Only the resource id is kept, and getView does not use it: the cell layout is picked per
     * item there.
     */
    public CTAccountItemsAdapter(final Context context, final int resource, final List<Object> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {


        LinearLayout checkoutView;
        final Object item = getItem(position);

        // A fresh cell is always inflated, since the layout depends on the item type
        if (convertView == null) {
            checkoutView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            final LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);

            // The list must hold only holds, checkouts and bills. Any other type takes the bill
            // layout here and the CTBillItem cast below.
            if(item instanceof CTHoldItem){
                li.inflate(R.layout.cell_hold, checkoutView, true);
            }else if(item instanceof CTCheckoutItem){
                li.inflate(R.layout.cell_checkout, checkoutView, true);
            }else {
                li.inflate(R.layout.cell_bills, checkoutView, true);
            }
        } else {
            checkoutView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            final LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);

            if(item instanceof CTHoldItem){
                li.inflate(R.layout.cell_hold, checkoutView, true);
            }else if(item instanceof CTCheckoutItem){
                li.inflate(R.layout.cell_checkout, checkoutView, true);
            }else {
                li.inflate(R.layout.cell_bills, checkoutView, true);
            }
        }

        // All three cell layouts must define lblTitle, lblStatus and mainLayout, because these
        // lookups run the same way for every item type.
        final TextView lblTitle = checkoutView.findViewById(R.id.lblTitle);
        final TextView lblStatus = checkoutView.findViewById(R.id.lblStatus);
        final LinearLayout mainLayout = checkoutView.findViewById(R.id.mainLayout);




        // Distiguish between different object types
        if(item instanceof CTHoldItem){
            CTHoldItem hold = (CTHoldItem)item;

            String lblTitleValue = hold.title;
            // Titles over 150 characters keep their first 150 characters plus "...". For example,
            // a 200-character title is shown as 153 characters.
            if(hold.title.length() > 150){
                lblTitleValue =  hold.title.substring(0, 150)+"...";
            }

            lblTitle.setText(lblTitleValue);
            lblStatus.setText(hold.status);

            if(hold.isReady){
                mainLayout.setBackgroundColor(Color.parseColor("#c6ffa1"));
            }

            // This check runs after isReady, so a hold that is both ready and frozen shows the
            // frozen background.
            if(hold.isFrozen){
                mainLayout.setBackgroundColor(Color.parseColor("#cfdeff"));
            }

        }else if(item instanceof CTCheckoutItem){
            CTCheckoutItem checkout = (CTCheckoutItem)item;

            String lblTitleValue = checkout.title;

            if(checkout.title.length() > 150){
                lblTitleValue =  checkout.title.substring(0, 150)+"...";
            }

            lblTitle.setText(lblTitleValue);

            lblStatus.setText(checkout.status);

            if(checkout.isOverdue) {
                mainLayout.setBackgroundColor(Color.parseColor("#FFB2B2"));
            }

            // A non-empty checkoutDate replaces the status text set above, so the plain status is
            // shown only when the date is empty.
            if(checkout.checkoutDate.length() > 0){
                lblStatus.setText("Checked Out: "+checkout.checkoutDate);
            }
        }else {
           CTBillItem bill = (CTBillItem) item;
            lblTitle.setText(bill.description);
            lblStatus.setText(bill.amount);
        }
        // This is applied last, so a selected row shows the selection background even when it is
        // ready, frozen or overdue. Every cell is newly inflated, so rows that are not selected
        // keep no color from earlier use.
        if (selectedPositions.contains(position)) {
            mainLayout.setBackgroundColor(Color.parseColor("#CCCCCC"));
        }
        return checkoutView;
    }


}
