/*
 * Adapter that renders each Vendor row from single_foreign_vendor_item and reuses recycled row
 * views through a view holder stored in the row's tag. Each row shows only a location line: the
 * state, or the region when the state is null or empty. The name view is hidden on every row.
 */
package de.synevia.emotion_m25.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.synevia.emotion_m25.R;

import java.util.List;

public class ForeignVendorsArrayAdapter extends ArrayAdapter{
	private Context mContext;
	private List<Vendor> mArrayList;
	
	public ForeignVendorsArrayAdapter(Context context, int textViewResourceId, List<Vendor> objects) {
		super(context, textViewResourceId, objects);
		// getView reads rows through this reference to the list given to the constructor.
		mArrayList = objects;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ForeignVendorViewHolder viewHolder = null;
		
		// A row is inflated only when no recycled view is offered. The holder caches the view
		// lookups so that reused rows skip findViewById.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.single_foreign_vendor_item, parent, false);
			
			viewHolder = new ForeignVendorViewHolder();
			viewHolder.tvCountry = convertView.findViewById(R.id.tvVendorCountry);
			viewHolder.tvName = convertView.findViewById(R.id.tvVendorName);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ForeignVendorViewHolder) convertView.getTag();
		}
		
		Vendor vendor = mArrayList.get(position);
		// Hidden on every pass, including recycled rows, so no earlier row's state can show
		// through.
		viewHolder.tvName.setVisibility(View.GONE);
		if (vendor.getState() == null || vendor.getState().equals("")) {
			viewHolder.tvCountry.setText(vendor.getRegion());
		} else {
			viewHolder.tvCountry.setText(vendor.getState());
		}
		
		return convertView;
	}
	
	  static class ForeignVendorViewHolder {
		  TextView tvCountry;
		  TextView tvName;
	  }	

}
