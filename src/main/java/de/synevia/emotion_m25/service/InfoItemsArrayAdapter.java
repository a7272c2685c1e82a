package de.synevia.emotion_m25.service;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.fragments.ServiceMainFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Adapter for ListView of Info-Files
 * 
 */
public class InfoItemsArrayAdapter extends ArrayAdapter<ButtonBeanContainer.SingleButtonBean> {
	private final ServiceMainFragment context;

	private final ArrayList<ButtonBeanContainer.SingleButtonBean> infoItems;

	public InfoItemsArrayAdapter(ServiceMainFragment context, ArrayList<ButtonBeanContainer.SingleButtonBean> infoItems) {
		super(context.getContext(), 0, infoItems);
		this.infoItems = infoItems;
		this.context = context;
	}

	// View lookup cache
	private static class ViewHolder {
		ImageView ivSymbol;
		TextView tvItemName;
		int id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ButtonBeanContainer.SingleButtonBean button = infoItems.get(position);
		// Check if an existing view is being reused, otherwise inflate the view
		ViewHolder viewHolder; // view lookup cache stored in tag
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.info_list_item, parent, false);
			viewHolder.tvItemName = convertView.findViewById(R.id.tvName);
			viewHolder.ivSymbol = convertView.findViewById(R.id.ivSymbol);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Populate the data from the data object via the viewHolder object
		// into the template view.
		String name = button.getTitle();
		viewHolder.tvItemName.setText(name);
		// Parsed again on every bind; a non-numeric button id throws NumberFormatException and
		// breaks list rendering.
		viewHolder.id = Integer.parseInt(button.getBtnID());
		// Create an icon from the assets
		try (InputStream symbolStream = context.getActivity().getAssets().open(button.getImage())) {
			// The image path is relative to the app assets; a missing file is only logged and the
			// previous icon of a recycled row stays visible.
			Drawable symbol = Drawable.createFromStream(symbolStream, null);

			viewHolder.ivSymbol.setImageDrawable(symbol);

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Captured in a final local because the lambda cannot read the reassigned viewHolder
		// variable.
		final ViewHolder finalHolder = viewHolder;
		// A new listener is set on every bind so a recycled row always reports the id of the item
		// now shown.
		convertView.setOnClickListener(v -> {
			context.onItemSelected(finalHolder.id);
		});
		// Return the completed view to render on screen
		return convertView;
	}

}
