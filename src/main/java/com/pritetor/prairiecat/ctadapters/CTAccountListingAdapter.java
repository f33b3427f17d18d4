/*
 * Shows each saved patron account as a row with its name, expiry, barcode and home library,
 * reusing the row the list passes back when there is one. getView turns known numeric home-library
 * codes into display names. It also stores the row position in the remove button's tag, so a click
 * handler can read which account the button belongs to.
 */
package com.pritetor.prairiecat.ctadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritetor.ctaccountsmanager.CTPatronAccount;
import com.pritetor.prairiecat.R;

import java.util.List;

public class CTAccountListingAdapter extends ArrayAdapter<CTPatronAccount> {
    String response;
    Context context;
    int resource;
    /**
     * resource is the row layout inflated for new rows. It must contain the four patron labels and
     * the btnRemove layout looked up in getView.
     */
    public CTAccountListingAdapter(final Context context, final int resource, final List<CTPatronAccount> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        LinearLayout patronCell;
        final CTPatronAccount patronLiteAccount = getItem(position);


        if (convertView == null) {
            patronCell = new LinearLayout(getContext());
            final LayoutInflater li = (LayoutInflater)getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(resource, patronCell, true);
        } else {
            // A recycled row already has the layout. Every label and the button tag are
            // overwritten below, so nothing from the previous account remains.
            patronCell = (LinearLayout)convertView;
        }

        final TextView patronName = patronCell.findViewById(R.id.patronName);
        final TextView patronExpiration = patronCell.findViewById(R.id.patronExpiration);
        final TextView patronBarcode = patronCell.findViewById(R.id.patronBarcode);
        final TextView patronHomeLibrary = patronCell.findViewById(R.id.patronHomeLibrary);

        final LinearLayout btnRemove = patronCell.findViewById(R.id.btnRemove);

        patronName.setText(patronLiteAccount.name);
        patronExpiration.setText("Expires: "+patronLiteAccount.expirationDate);
        patronBarcode.setText("Barcode: "+patronLiteAccount.barcode);

        String homeLibrary;
        // Codes "3" through "7" map to fixed branch names, and any other code, including an empty
        // one, is shown unchanged. homeLibrary must not be null, because a switch on a null String
        // throws NullPointerException.
        switch(patronLiteAccount.homeLibrary){
            case "3":
                homeLibrary = "Barrington Library";
                break;
            case "4":
                homeLibrary = "South Barrington Club";
                break;
            case "5":
                homeLibrary = "Barrington Hills Village Hall";
                break;
            case "6":
                homeLibrary = "Barrington Train Station";
                break;
            case "7":
                homeLibrary = "Willow Recreation Center";
                break;
            default:
                homeLibrary = patronLiteAccount.homeLibrary;
        }

        patronHomeLibrary.setText("Home Library: "+homeLibrary);



        // Set tag of cell for deletion listener
        btnRemove.setTag(position);

        notifyDataSetChanged();

        return patronCell;
    }
}
