/*
 * ArrayAdapter that builds each branch row from a layout resource and fills in name, address,
 * phone, website and hours from the CTLibraryBranch at that position. Every clickable child gets
 * the row position as its tag, which BranchActivity's handlers use to index its branches list.
 */
package com.pritetor.prairiecat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritetor.prairiecat.ctobjects.CTLibraryBranch;

import java.util.List;

/**
 * <code>BranchAdapter</code> binds library branch data (name, address, phone,
 * website and hours) to the rows of the branch list.
 */
public class BranchAdapter extends ArrayAdapter<CTLibraryBranch> {

	/**
	 * Layout resource inflated into each new row.
	 */
	int resource;
	String response;
	Context appContext;

	public BranchAdapter(Context context, int resource, List<CTLibraryBranch> objects) {
		super(context, resource, objects);
		appContext = context;
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout branchView;
        CTLibraryBranch currentBranch = getItem(position);

		// A new row wraps the inflated layout in a fresh LinearLayout; a recycled row is reused as
		// it is, so every text and tag below is rewritten for the new position.
		if (convertView == null) {
			branchView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
			LayoutInflater vi;
			vi = (LayoutInflater)getContext().getSystemService(inflater);
			vi.inflate(resource, branchView, true);
		} else {
			branchView = (LinearLayout) convertView;
		}

		TextView txtLibraryName;
		TextView txtLibraryAddress;
		TextView txtLibraryPhone;
		TextView txtLibraryWebsite;
		TextView txtLibraryHours;
		Button btnDirections;
		Button btnCall;

		txtLibraryName = branchView.findViewById(R.id.txtLibraryName);
		txtLibraryAddress = branchView.findViewById(R.id.txtLibraryAddress);
		txtLibraryPhone = branchView.findViewById(R.id.txtLibraryPhone);
		txtLibraryWebsite = branchView.findViewById(R.id.txtLibraryWebsite);
		txtLibraryHours = branchView.findViewById(R.id.txtLibraryHours);
		btnDirections = branchView.findViewById(R.id.directionsButton);
		btnCall = branchView.findViewById(R.id.callButton);

		txtLibraryHours.setText(currentBranch.hours);
		txtLibraryName.setText(currentBranch.name);
		txtLibraryAddress.setText(currentBranch.address);
		txtLibraryWebsite.setText(currentBranch.website);

		// Tags are set on every bind because a recycled row still carries the position it had
		// before.
		txtLibraryWebsite.setTag(position);
		txtLibraryAddress.setTag(position);
		txtLibraryPhone.setTag(position);
		btnDirections.setTag(position);
		btnCall.setTag(position);

		txtLibraryPhone.setText(currentBranch.phone);

		return branchView;
	}
}
