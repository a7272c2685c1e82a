/*
 * Renders each side-menu entry as a row with an icon and a caption, taking the caption text, text
 * colour and drawable id from the item at that position. Rows are inflated once and then recycled
 * by the list. Each row's child views are cached in a holder that is kept as the row's tag.
 */
package de.synevia.emotion_m25.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.synevia.emotion_m25.R;

import java.util.ArrayList;

public class SideMenuArrayAdapter extends ArrayAdapter<SideMenuItem> {

    /**
     * Caches the row's child views so that a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        TextView tvCaption;
        ImageView ivSymbol;
    }

    private Context context;

    public SideMenuArrayAdapter(Context context, ArrayList<SideMenuItem> sideMenuList) {
        super(context, 0, sideMenuList);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        SideMenuItem sideMenuItem = getItem(position);

        final ViewHolder viewHolder;

        // A null convertView means there is no row to recycle, so one is inflated without being
        // attached to the parent, since the list adds it itself, and a new holder is stored as its
        // tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, parent, false);
            viewHolder.tvCaption = convertView.findViewById(R.id.tvCaption);
            viewHolder.ivSymbol = convertView.findViewById(R.id.ivSymbol);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Populate the data into the template view using the data object
        viewHolder.tvCaption.setText(sideMenuItem.caption);
        viewHolder.tvCaption.setTextColor(sideMenuItem.textColor);
        viewHolder.ivSymbol.setImageDrawable(context.getResources().getDrawable(sideMenuItem.drawableId));

        // Return the completed view to render on screen
        return convertView;
    }
}
