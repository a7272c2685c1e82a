/*
 * Base for the per-item row delegates that the factory picks by sku. Binding copies price and
 * description from the row and enables the button. A click first asks the user to confirm that
 * paid functions apply only to these wheels, then asks the billing manager to start the purchase
 * flow. Subclasses call the binding first, then override texts, gate the click and name their
 * billing type.
 */
package de.synevia.emotion_m25.iap;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.helpers.TwoButtonDialog;

public abstract class UiManagingDelegate {
    protected final BillingProvider mBillingProvider;

    public UiManagingDelegate(BillingProvider billingProvider) {
        mBillingProvider = billingProvider;
    }

    /**
     * Populates UI rows with data
     */
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        holder.description.setText(data.getDescription());
        holder.price.setText(data.getPrice());
        holder.button.setEnabled(true);
    }

    /**
     * On button click --> ask for confirmation, then call for billing flow
     */
    public void onButtonClicked(final SkuRowData data) {
        final Context context = M25Application.getApplication().getCurrentActivity();
        // Warn that paid functions only apply to these wheels before the purchase is started
        TwoButtonDialog.show(context,
                context.getString(R.string.hint),
                context.getString(R.string.paid_funcs_only_this_wheels),
                (dialogInterface, which) -> {
                    // Only the OK button starts the purchase, using the row's own sku and billing
                    // type.
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        mBillingProvider.getBillingManager()
                                .initiatePurchaseFlow(data.getSku(), data.getSkuType());
                },
                context.getString(R.string.ok),
                context.getString(R.string.cancel));
    }

    /**
     * Returns purchase type
     */
    public abstract String getType();

    /**
     * The toast is shown on the billing manager's activity rather than on the current activity.
     */
    protected void showAlreadyPurchasedToast() {
        Toast.makeText(mBillingProvider.getBillingManager().getActivity(),
                R.string.alert_already_purchased,
                Toast.LENGTH_SHORT).show();
    }
}
