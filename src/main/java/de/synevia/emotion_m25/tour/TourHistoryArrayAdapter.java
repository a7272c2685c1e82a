package de.synevia.emotion_m25.tour;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Rows come straight from the list passed in, so changes to that list show after
 * notifyDataSetChanged.
 */
public class TourHistoryArrayAdapter extends ArrayAdapter<Tour> {

	private final Context context;
	private final ArrayList<Tour> filteredTourItems;

	public TourHistoryArrayAdapter(Context context, ArrayList<Tour> values) {						//ArrayAdapter will take data from a source and
        super(context, 0, values);																	//use it to populate the ListView it's attached to.
		this.filteredTourItems = values;
		this.context = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

		long finalTourID, finalTourStartTime;
		String finalTourName;

		Tour tour = filteredTourItems.get(position);

		ViewHolder holder;

		// A recycled row keeps its ViewHolder in the view tag, which saves running findViewById
		// again.
		if(convertView == null) {
			holder = new ViewHolder();
			// Check if an existing view is being reused, otherwise inflate the view
			// Look up view for data population
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.tour_history_list_item, parent, false);
			holder.tvDate			= convertView.findViewById(R.id.tvDate);
			holder.tvTourName		= convertView.findViewById(R.id.tvTourName);
			holder.ivEdit 			= convertView.findViewById(R.id.ivEdit);
			holder.ivDelete 		= convertView.findViewById(R.id.ivDelete);

			convertView.setTag(holder);

		}
		else{
			holder = (ViewHolder) convertView.getTag();
		}


		finalTourID = tour.getTourId();
		finalTourStartTime = tour.getStartTime();
		finalTourName = tour.getTourName();
		// Populate the data into the template view using the data object
		holder.tvTourName.setText(finalTourName);
		// Format the start time as date and set it
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		holder.tvDate.setText(df.format(new Date(finalTourStartTime)));

		holder.ivEdit.setTag(finalTourID);
		holder.ivDelete.setTag(finalTourID);

        // Listeners are replaced on every bind, so a recycled row acts on the tour it shows now
        // and not the one it showed before.
        holder.ivEdit.setOnClickListener(new View.OnClickListener() {
            final long tourID = finalTourID;

			@Override
			public void onClick(View v) {
				M25Application.getApplication().getMainActivity().showEditTourNameDialog(tourID);
			}
		});
		holder.ivDelete.setOnClickListener(new View.OnClickListener() {
			final long tourID = finalTourID;

			@Override
			public void onClick(View v) {
				M25Application.getApplication().getMainActivity().showDeleteTourNameDialog(tourID);
			}
		});

		// Return the completed view to render on screen
		  return convertView;
    }

	// View lookup cache
	private static class ViewHolder {
		TextView tvTourName;
		TextView tvDate;
		ImageView ivEdit;
		ImageView ivDelete;
	}
}
