/*
 * Turns each CTDigitalService into a list row showing its name, description and a remote icon.
 * getView reuses a recycled row when one is given, otherwise builds a new one from the cell
 * layout. It then writes all three fields for the item at that position.
 */
package com.pritetor.prairiecat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.pritetor.prairiecat.ctobjects.CTDigitalService;

import java.util.List;

public class DigitalCollectionsAdapter extends ArrayAdapter<CTDigitalService>
{
    Context context;
    FetchableImageView image;
    /**
     * Layout resource inflated into each newly built row.
     */
    int resource;

    public DigitalCollectionsAdapter(Context _context, int _resource, List<CTDigitalService> _items)
    {
        super(_context, _resource, _items);
        this.resource = _resource;
        this.context = _context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CTDigitalService p = getItem(position);

        LinearLayout newView;
        // New rows are a bare LinearLayout with the cell layout inflated into it (attachToRoot
        // true). Recycled rows are cast back to LinearLayout, which holds because every row this
        // adapter builds is such a wrapper.
        if(convertView == null)
        {
            newView = new LinearLayout(getContext());
            LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi.inflate(this.resource, newView, true);
        }
        else
        {
            newView = (LinearLayout) convertView;
        }

        TextView lblName = newView.findViewById(R.id.lblName);
        TextView lblDescription = newView.findViewById(R.id.lblDescription);
        FetchableImageView imgService = newView.findViewById(R.id.imgService);

        // Every field is set on each call, so a recycled row shows this item rather than the one
        // it held before.
        lblName.setText(p.serviceName);
        lblDescription.setText(p.serviceDescription);
        imgService.setListener(new FetchableImageView.FetchableImageViewListener()
        {

            @Override
            public void onImageFetched(Bitmap bmp, String url)
            {

            }

            @Override
            public void onImageFailure(String url)
            {

            }
        });
        // The icon URL is a fixed base followed by serviceImage; with icon "abc.png" the request
        // goes to the base path plus "abc.png". The (Bitmap) cast picks the setImage overload
        // whose second parameter is a Bitmap.
        imgService.setImage("https://services.appvendor.example/configurations/catalog/icons/" + p.serviceImage, (Bitmap)null);

        return newView;
    }
}
