package de.synevia.emotion_m25.iap;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the shop's rows: a larger gap above a header row, a smaller one around article cards.
 */
public class CardsWithHeadersDecoration extends RecyclerView.ItemDecoration {

    private final RowDataProvider mRowDataProvider;
    private final int mHeaderGap, mRowGap;

    public CardsWithHeadersDecoration(RowDataProvider rowDataProvider, int headerGap, int rowGap) {
        mRowDataProvider = rowDataProvider;
        mHeaderGap = headerGap;
        mRowGap = rowGap;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // the shop adds a decoration with each new list: one of an earlier list adds nothing
        int position = parent.getChildAdapterPosition(view);
        if (parent.getAdapter() != mRowDataProvider || position == RecyclerView.NO_POSITION)
            return;
        outRect.top = mRowDataProvider.getData(position).getRowType() == 0 ? mHeaderGap : mRowGap;
        outRect.left = mRowGap;
        outRect.right = mRowGap;
    }
}
