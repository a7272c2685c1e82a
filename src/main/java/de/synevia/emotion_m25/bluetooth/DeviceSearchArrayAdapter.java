/*
 * Backs the device list with BluetoothDeviceListItem rows. Each entry is kept both in the
 * ArrayAdapter's own storage and in the list shared with DeviceSearchActivity, with duplicates
 * rejected by address. getView builds a new row each time. The row's checkbox writes its state
 * into the item and calls the activity's selectionChanged.
 */
package de.synevia.emotion_m25.bluetooth;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.synevia.emotion_m25.R;

import java.util.ArrayList;

/**
 * Adapter for dynamic device list
 */
public class DeviceSearchArrayAdapter extends ArrayAdapter<BluetoothDeviceListItem> {

    private final Context context;
    private final ArrayList<BluetoothDeviceListItem> itemsArrayList;
    private final DeviceSearchActivity mDeviceListActivity;

    public DeviceSearchArrayAdapter(DeviceSearchActivity context, ArrayList<BluetoothDeviceListItem> values) {
        // The base class gets only the row layout, not the list; add and clear keep its storage
        // and itemsArrayList in step.
        super(context, R.layout.devicelist_item_row);
        mDeviceListActivity = context;
        this.context = context;
        this.itemsArrayList = values;
    }

    @Override
    public void add(BluetoothDeviceListItem object) {
        // A linear scan by address; an item whose address is already listed is dropped from both
        // stores.
        boolean found = false;
        // Check if already in list
        for (BluetoothDeviceListItem dlg : itemsArrayList) {
            if(dlg.getDevice().getAddress().equals(object.getDevice().getAddress())) {
                found = true;
                break;
            }
        }
        if(!found) {
            super.add(object);
            itemsArrayList.add(object);
        }
    }

    @Override
    public void clear() {
        super.clear();
        itemsArrayList.clear();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, so the listeners below are always bound to this
        // position.
        View rowView = inflater.inflate(R.layout.devicelist_item_row, parent, false);

        TextView tvName = rowView.findViewById(R.id.tvName);
        TextView tvAdress = rowView.findViewById(R.id.tvAdress);
        CheckBox checkBox = rowView.findViewById(R.id.checkBox);

        // Tapping the row's container toggles the checkbox, which fires the checkbox listener
        // below.
        if (((LinearLayout) tvName.getParent()) != null) {
            ((LinearLayout) tvName.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.toggle();
                }
            });
        }

        // The listener is set before setChecked, so if setChecked changes the box's state it
        // writes the same value back and calls selectionChanged.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                itemsArrayList.get(position).setSelected(checkBox.isChecked());
                mDeviceListActivity.selectionChanged(itemsArrayList);
            }
        });

        // Set text fields in item row layout
        tvName.setText(itemsArrayList.get(position).getDevice().getName());
        tvAdress.setText(itemsArrayList.get(position).getDevice().getAddress());
        if(itemsArrayList.get(position).getDevice().getAddress().equals("")) {
            // An item with an empty address gets no checkbox.
            checkBox.setVisibility(View.GONE);
        }
        checkBox.setChecked(itemsArrayList.get(position).isSelected());

        return rowView;
    }

}
