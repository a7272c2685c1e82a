/*
 * Adapts a list of drive profiles to rows, each with a checkable label and an info icon. The row
 * at selectedIndex is shown checked and every other row unchecked. Tapping a row's info icon
 * reports that row's position to the callback given at construction.
 */
package de.synevia.emotion_m25.parameters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import de.synevia.emotion_m25.R;

import java.util.ArrayList;
import java.util.List;

public class DriveProfileArrayAdapter extends ArrayAdapter<DriveProfile> {
	
	public interface OnInfoClickInterface {
		public void infoClicked(int position);
	}
	
	private Context mContext;
	private List<DriveProfile> profileList = new ArrayList<>();
    /**
     * A value of -1 means no row is checked. A new value shows only when rows are bound again.
     */
    private int selectedIndex = -1;
    private OnInfoClickInterface infoClickInterface;
	
	public DriveProfileArrayAdapter(Context context, ArrayList<DriveProfile> profileList, OnInfoClickInterface infoClickInterface) {
		super(context, 0, profileList);
		mContext = context;
		this.profileList = profileList;
        this.infoClickInterface = infoClickInterface;
	}
	
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public int getPosition(DriveProfile item) {
	    // Matches with equals and returns the index of the first equal profile. It returns -1 when
	    // nothing matches or the list is empty.
	    for (DriveProfile ch : profileList) {
	        if (ch.equals(item))
	            return profileList.indexOf(ch);
        }
        return -1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.drivemode_selection_singleelement, parent, false);
		}
		
		// A recycled row keeps its previous checked state, so each bind sets the state explicitly.
		if (this.selectedIndex == position) {
			((CheckedTextView)convertView.findViewById(R.id.checkedTextView)).setChecked(true);
		} else {
			((CheckedTextView)convertView.findViewById(R.id.checkedTextView)).setChecked(false);
		}
		
		DriveProfile item = profileList.get(position);
		
		((CheckedTextView)convertView.findViewById(R.id.checkedTextView)).setText("\t\t" + item.getName(mContext));
		((ImageView)convertView.findViewById(R.id.imageViewInfo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new listener is set on every bind, so a recycled row reports its current
                // position rather than the one it was first bound to.
                infoClickInterface.infoClicked(position);
            }
        });
		
		return convertView;
	}
	
}
