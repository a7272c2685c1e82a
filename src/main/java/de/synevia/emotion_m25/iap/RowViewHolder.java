/*
 * Holds the views of one catalog row, looked up once by id, and turns a tap on the row's button
 * into a callback that carries the row's adapter position.
 */
package de.synevia.emotion_m25.iap;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.synevia.emotion_m25.R;

public final class RowViewHolder extends RecyclerView.ViewHolder {
    public TextView title, price, description;
    public Button button;
    public ImageView skuIcon;

    public interface OnButtonClickListener {
        /**
         * Called when the button inside the RowViewHolder is clicked
         */
        void onButtonClicked(int position);
    }

    public RowViewHolder(View view, final OnButtonClickListener clickListener) {
        super(view);

        title = view.findViewById(R.id.title);
        price = view.findViewById(R.id.price);
        description = view.findViewById(R.id.description);
        skuIcon = view.findViewById(R.id.sku_icon);
        button = view.findViewById(R.id.state_button);

        // Layouts without a state_button get no listener. The position is read at tap time, so it
        // follows moves, and RecyclerView gives -1 when the row is no longer bound.
        if (button != null)
            button.setOnClickListener(view1 -> clickListener.onButtonClicked(getAdapterPosition()));
    }
}
