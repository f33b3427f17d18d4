/*
 * Lists the outcome of each self-checkout attempt, where every row is a Bundle describing one
 * scanned item. getView reuses a passed-in row or inflates the given layout. It then reads the
 * success flag to choose what to show: the item's title and due date on the normal background, or
 * a failure message with the scanned barcode on a highlighted background.
 */
package com.pritetor.prairiecat.ctadapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritetor.prairiecat.R;

import java.util.List;

public class CTSelfCheckoutAdapter extends ArrayAdapter<Bundle> {
    String response;
    Context context;
    int resource;
    public CTSelfCheckoutAdapter(final Context context, final int resource, final List<Bundle> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        LinearLayout selfcheckoutView;
        final Bundle item = getItem(position);

        if (convertView == null) {
            selfcheckoutView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            final LayoutInflater li = (LayoutInflater)getContext().getSystemService(inflater);
            li.inflate(resource, selfcheckoutView, true);
        } else {
            selfcheckoutView = (LinearLayout) convertView;
        }

        final TextView lblTitle = selfcheckoutView.findViewById(R.id.checkoutTitle);
        final TextView lblDueDate = selfcheckoutView.findViewById(R.id.checkoutDueDate);

        // Bundle.getBoolean returns false when the key is missing, so a Bundle without "success"
        // is shown as a failed checkout.
        if(item.getBoolean("success")) {
            lblTitle.setText(item.getString("title"));
            lblDueDate.setText(item.getString("dueDate"));

            // The background is reset here because a recycled row may still carry the failure
            // background from an earlier item.
            selfcheckoutView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            selfcheckoutView.setBackgroundColor(Color.parseColor("#FFB2B2"));
            lblTitle.setText("Unable to Checkout");
            lblDueDate.setText(item.getString("barcode"));
        }

        return selfcheckoutView;
    }


}
