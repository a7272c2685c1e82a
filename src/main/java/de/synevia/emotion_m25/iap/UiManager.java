package de.synevia.emotion_m25.iap;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import de.synevia.emotion_m25.R;

/**
 * Creates and fills the shop's rows and passes a row's button click on to the delegate of its sku.
 */
public class UiManager implements RowViewHolder.OnButtonClickListener {

    private final RowDataProvider mRowDataProvider;
    private final UiDelegatesFactory mDelegatesFactory;

    public UiManager(RowDataProvider rowDataProvider, BillingProvider billingProvider) {
        mRowDataProvider = rowDataProvider;
        mDelegatesFactory = new UiDelegatesFactory(billingProvider);
    }

    public UiDelegatesFactory getDelegatesFactory() {
        return mDelegatesFactory;
    }

    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sku_details_row, parent, false), this);
    }

    /**
     * Header rows (type 0) show their title only; article rows are filled by their delegate.
     */
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        holder.title.setText(data.getTitle());
        if (data.getRowType() != 0)
            mDelegatesFactory.onBindViewHolder(data, holder);
    }

    @Override
    public void onButtonClicked(int position) {
        mDelegatesFactory.onButtonClicked(mRowDataProvider.getData(position));
    }
}
