/*
 * Feeds a RecyclerView from a list of SkuRowData given to updateData, and hands the creation and
 * binding of every row to a UiManager. That UiManager must be set with setUiManager before the
 * list first draws. The adapter is also the RowDataProvider from which a clicked row is looked up
 * by position.
 */
package de.synevia.emotion_m25.iap;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The shop's list: its rows are SkuRowData, each row's view type is its row type.
 */
public class SkusAdapter extends RecyclerView.Adapter<RowViewHolder> implements RowDataProvider {

    private UiManager mUiManager;
    private List<SkuRowData> mListData;

    public void setUiManager(UiManager uiManager) {
        mUiManager = uiManager;
    }

    public void updateData(List<SkuRowData> data) {
        mListData = data;
        // The whole list is replaced, so every row is redrawn rather than only the changed ones.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // UiManager inflates the same layout for every view type, so the type only keeps recycled
        // rows apart.
        return getData(position).getRowType();
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mUiManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        mUiManager.onBindViewHolder(getData(position), holder);
    }

    @Override
    public int getItemCount() {
        // Before the first updateData the list is null, and the adapter reports no rows.
        return mListData == null ? 0 : mListData.size();
    }

    @Override
    public SkuRowData getData(int position) {
        return mListData.get(position);
    }
}
