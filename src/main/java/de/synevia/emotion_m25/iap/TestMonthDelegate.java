/*
 * Drives the free test-month row, which never opens a purchase. Tapping its button leads the user
 * through dialogs that end by queueing a switch of the wheelchair's test period to active and
 * opening the cockpit module. Binding sets title, price, icon and description from resources and
 * shows the empty_text label once the package is purchased. The click path needs both wheels
 * connected, then a confirmation that paid functions apply only to these wheels. After that a
 * yes/no dialog follows, shown only while the test period has not started.
 */
package de.synevia.emotion_m25.iap;

import android.content.Context;
import android.content.DialogInterface;

import com.android.billingclient.api.BillingClient;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.communication.M25CommunicationProtocol;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.TwoButtonDialog;
import de.synevia.emotion_m25.helpers.YesNoDialog;

public class TestMonthDelegate extends UiManagingDelegate {

    public TestMonthDelegate(BillingProvider billingProvider) {
        super(billingProvider);
    }

    @Override
    public void onBindViewHolder(SkuRowData data, RowViewHolder holder) {
        super.onBindViewHolder(data, holder);
        holder.title.setText(R.string.test_month);
        holder.price.setText(R.string.for_free);
        // Once the package is bought, the button shows the empty_text string instead of Start, but
        // it stays enabled from the base binding.
        holder.button.setText(mBillingProvider.isPackagePurchased() ? R.string.empty_text : R.string.start);
        holder.skuIcon.setImageResource(R.drawable.iap_icon_free_trial);
        holder.description.setText(R.string.expl_article_test_month);
    }

    @Override
    public void onButtonClicked(final SkuRowData data) {
        // A null row does nothing.
        if (data != null) {
            final Context context = M25Application.getApplication().getCurrentActivity();
            if (M25Application.getApplication().areBothWheelsConnected()) {
                TwoButtonDialog.show(context,
                        context.getString(R.string.hint),
                        context.getString(R.string.paid_funcs_only_this_wheels),
                        (dialogInterface, which) -> {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Once the test period is past NOT_STARTED, confirming the first
                                // dialog just closes it with no second prompt.
                                if (M25Wheelchair.getInstance().getTestPeriodState().equals(M25CommunicationProtocol.TestPeriodState.NOT_STARTED)) {
                                    YesNoDialog.show(context,
                                            context.getString(R.string.test_month_message) + "\n\n" + context.getString(R.string.start_test_month),
                                            (dialogInterface1, which1) -> {
                                                if (which1 == DialogInterface.BUTTON_POSITIVE) {
                                                    HintDialog.show(context, context.getString(R.string.test_month_starts_now), null);
                                                    // The new state goes to the communication layer as a
                                                    // pending change, and the main activity then
                                                    // switches to the cockpit.
                                                    M25Communication.getInstance().setChangeTestPeriodPending(M25CommunicationProtocol.TestPeriodState.ACTIVE);
                                                    M25Application.getApplication().getMainActivity()
                                                            .selectModule(M25Application.MainModules.MODULE_COCKPIT);
                                                }
                                            });
                                }
                            }
                        },
                        context.getString(R.string.ok),
                        context.getString(R.string.cancel));
            } else {
                // Without both wheels connected, only a hint to connect first appears, and its
                // button does nothing further.
                HintDialog.show(context,
                        context.getString(R.string.connect_m25_first),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
            }
        }
    }

    @Override
    public String getType() {
        return BillingClient.SkuType.INAPP;
    }
}
