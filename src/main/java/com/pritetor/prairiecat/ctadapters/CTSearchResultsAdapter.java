package com.pritetor.prairiecat.ctadapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.pritetor.ctsearchmanager.CTSearchResult;
import com.pritetor.prairiecat.R;

import java.util.List;

/**
 * Adapter for displaying a list of results from a search.
 */
public class CTSearchResultsAdapter extends ArrayAdapter<CTSearchResult> {
    String response;
    Context context;
    int resource;

    /**
     * Constructor
     * @param context Activity context
     * @param resource Layout resource
     * @param objects List of CTSearchResult to include
     */
    public CTSearchResultsAdapter(final Context context, final int resource, final List<CTSearchResult> objects) {
        super(context, resource, objects);
        this.resource = resource;
    }

    /**
     * Create View for current position in list.
     * @param position Position of current cell in the list
     * @param convertView Existing cell to be modified, null if newly created
     * @param parent Parent view for convertView
     * @return Newly created or modified Layout cell.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        // Obtain value for indexpath
        final CTSearchResult searchResult = getItem(position);

        LinearLayout itemView;
        if (convertView == null) {
            itemView = new LinearLayout(getContext());
            final LayoutInflater li = (LayoutInflater)getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(resource, itemView, true);
        } else {
            itemView = (LinearLayout)convertView;
        }

        // Set View outlets
        final TextView searchResultTitle = itemView.findViewById(R.id.lblTitle);
        final TextView searchResultMaterial = itemView.findViewById(R.id.lblMaterial);
        final TextView searchResultAuthor = itemView.findViewById(R.id.lblAuthor);
        final TextView searchResultPublisher = itemView.findViewById(R.id.lblPublisher);


        // Populate View with values
        searchResultTitle.setText(searchResult.title);
        searchResultMaterial.setText(searchResult.material);
        searchResultAuthor.setText(searchResult.author);
        searchResultPublisher.setText(searchResult.publisher);


        // Cover image view
        final FetchableImageView image = itemView.findViewById(R.id.coverImage);


        // Only a well-formed URL is fetched; anything else shows the default cover at once.
        if(URLUtil.isValidUrl(searchResult.coverImage)) {
            // Any exception raised while starting the fetch falls back to the default cover, so
            // one bad image never breaks the row.
            try {
                // Obtain image, falling back to the default cover for tiny or failed images
                image.setListener(new FetchableImageView.FetchableImageViewListener() {
                    @Override
                    public void onImageFetched(final Bitmap bitmap, final String url) {
                        // A fetched bitmap under 5 pixels wide is treated as a placeholder and
                        // replaced by the default cover.
                        if (bitmap.getWidth() < 5) {
                            image.setImageResource(R.drawable.defaultcover);
                        }
                    }

                    @Override
                    public void onImageFailure(final String url) {
                        image.setImageResource(R.drawable.defaultcover);
                    }
                });

                // The default cover shows while the image loads.
                image.setImage(searchResult.coverImage, R.drawable.defaultcover);
            } catch (final Exception e) {
                image.setImageResource(R.drawable.defaultcover);
            }
        } else {
            image.setImageResource(R.drawable.defaultcover);
            Log.e("InvalidURL", "Image URL is Invalid");
        }

        return itemView;
    }

}
