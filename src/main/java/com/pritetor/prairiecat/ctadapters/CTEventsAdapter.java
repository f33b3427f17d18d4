package com.pritetor.prairiecat.ctadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritetor.cteventsmanager.CTEvent;
import com.pritetor.prairiecat.R;

import java.util.List;

/**
 * Adapter for displaying a list of events.
 */
public class CTEventsAdapter extends ArrayAdapter<CTEvent> {
    String response;
    Context context;
    int resource;

    /**
     * Constructor
     * @param context Activity context
     * @param resource Layout resource
     * @param objects List of CTEvent to include
     */
    public CTEventsAdapter(final Context context, final int resource, final List<CTEvent> objects) {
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

        final CTEvent event = getItem(position);

        LinearLayout eventView;
        if (convertView == null) {
            eventView = new LinearLayout(getContext());
            final LayoutInflater li = (LayoutInflater)getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(resource, eventView, true);
        } else {
            eventView = (LinearLayout)convertView;
        }

        final TextView eventTitle = eventView.findViewById(R.id.eventTitle);
        final TextView eventDateTime = eventView.findViewById(R.id.eventDateTime);
        final TextView eventLocationType = eventView.findViewById(R.id.eventLocationType);
        final TextView eventRoom = eventView.findViewById(R.id.eventRoom);

        eventTitle.setText(event.title);
        // Date and time are joined as, for example, "May 3 at 7:00 PM"; a null part shows as the
        // text "null".
        eventDateTime.setText(event.date+" at "+event.time);
        eventLocationType.setText(event.library);
        eventRoom.setText(event.location);


        return eventView;
    }


}
