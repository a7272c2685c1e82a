/*
 * Shows the purchasable in-app products as a list in a full-screen dialog fragment. Loading needs
 * both a created view and a BillingProvider. Whichever of onCreateView and onManagerReady comes
 * second starts it: the wait screen is shown, a fresh adapter and UiManager are built, and the
 * INAPP SKU list from the UiManager's delegates factory is queried asynchronously. The query
 * callback places known SKUs into fixed slots to set their display order, loads the resulting rows
 * into the list and hides the wait screen. If the query fails or yields no rows, an error text
 * explains the billing state instead. Unhiding the fragment reloads the list.
 */
package de.synevia.emotion_m25.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.communication.M25CommunicationProtocol;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.iap.BillingProvider;
import de.synevia.emotion_m25.iap.CardsWithHeadersDecoration;
import de.synevia.emotion_m25.iap.M25LicManager;
import de.synevia.emotion_m25.iap.SkuRowData;
import de.synevia.emotion_m25.iap.SkusAdapter;
import de.synevia.emotion_m25.iap.UiManager;

import java.util.ArrayList;
import java.util.List;

public class M25ShopFragment extends DialogFragment {

    private static final String TAG = "M25ShopFragment";
    /**
     * Created on the first getInstance call and reused afterwards, so a provider received once
     * stays set across showings.
     */
    private static M25ShopFragment mInstance;

    private SkusAdapter mAdapter;
    private BillingProvider mBillingProvider;
    private RecyclerView mRecyclerView;
    private TextView mErrorTextView;
    private View mLoadingView;
    private boolean mWasRetryServiceConnection;

    public static M25ShopFragment getInstance() {

        if(mInstance == null) mInstance = new M25ShopFragment();
        return mInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NORMAL with the app theme makes the dialog a full-screen page styled like the rest
        // of the app.
        setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.acquire_fragment, container, false);
        mErrorTextView = root.findViewById(R.id.error_textview);
        mRecyclerView = root.findViewById(R.id.list);
        mLoadingView = root.findViewById(R.id.screen_wait);
        // A provider that arrived before the view existed starts the load here; otherwise
        // onManagerReady starts it later.
        if (mBillingProvider != null) handleManagerAndUiReady();
        return root;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Without a provider there is nothing to query yet, so unhiding only reloads after
        // onManagerReady has run.
        if (!hidden && mBillingProvider != null) refreshUI();
    }

    public void refreshUI(){

        setWaitScreen(true);
        querySkuDetails();
    }

    public void onManagerReady(BillingProvider billingProvider) {
        mBillingProvider = billingProvider;

        // A non-null list view means onCreateView already ran, so loading can start immediately.
        if (mRecyclerView != null)  handleManagerAndUiReady();
    }

    private void setWaitScreen(boolean set) {

        getActivity().runOnUiThread(() -> {
            // The visibility swap is skipped while the fragment is not visible; in that case the
            // views keep their current state.
            if(isVisible()) {
                mLoadingView.setVisibility(set ? View.VISIBLE : View.GONE);
                mRecyclerView.setVisibility(set ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    private void handleManagerAndUiReady() {

        setWaitScreen(true);
        querySkuDetails();
    }

    /**
     * Replaces the wait screen with a message chosen from the billing client's response code. A
     * response of OK means billing works but no products came back; every other code shows the
     * billing-unavailable text.
     */
    private void displayAnErrorIfNeeded() {
        if (getActivity() == null || getActivity().isFinishing()) {
            Log.i(TAG, "No need to show an error - activity is finishing already");
            return;
        }

        mLoadingView.setVisibility(View.GONE);
        mErrorTextView.setVisibility(View.VISIBLE);

        int billingResponseCode = mBillingProvider.getBillingManager().getBillingClientResponseCode();
        switch (billingResponseCode) {
            case BillingClient.BillingResponseCode.OK:
                mErrorTextView.setText(getText(R.string.error_no_skus));
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                mErrorTextView.setText(getText(R.string.error_billing_unavailable));
                break;
            default:
                mErrorTextView.setText(getText(R.string.error_billing_unavailable));
                break;
        }
    }

    private void querySkuDetails() {
        long startMs = System.currentTimeMillis();

        Log.d(TAG, "querySkuDetails() got subscriptions and inApp SKU details lists for: " + (
                System.currentTimeMillis() - startMs) + "ms");

        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        List<SkuDetails> skuDetails = new ArrayList<>();
        // A new adapter on every query means rows from an earlier load are not carried over.
        mAdapter = new SkusAdapter();
        UiManager uiManager = createUiManager(mAdapter, mBillingProvider);
        mAdapter.setUiManager(uiManager);
        List<String> skuList = uiManager.getDelegatesFactory().getSkuList(BillingClient.SkuType.INAPP);

        if(!M25LicManager.getInstance().isPackagePurchased()) {
            //once a single feature has been bought, the complete package is no longer offered
            if(M25LicManager.getInstance().isOneFeaturePurchased()) {
                // Removing by index relies on the package SKU being present in the list returned
                // by the delegates factory.
                skuList.remove(skuList.indexOf("de.synevia.emotion_m25.article_package"));
            }
        }

        // When starting the query throws, the shop is left and the cockpit main fragment is shown
        // instead.
        try {
            addSkuRows(skuList, BillingClient.SkuType.INAPP, null);
        }
        catch (Exception e){
            //navigate to the main fragment
            M25Application.getApplication().getMainActivity().showFragment(M25MainActivity.FragmentIndex.COCKPITMAINFRAGMENT, false);
        }
    }

    private void addSkuRows(final List<String> skusList, final String billingType,
                            Runnable executeWhenFinished) {
        // Runs when the billing manager delivers the details. Its outcome decides between an error
        // text, the product list, or nothing when the list is empty.
        mBillingProvider.getBillingManager().querySkuDetailsAsync(billingType, skusList, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {

                Log.w(TAG, "Unsuccessful query for type: " + billingType + ". Error code: "
                        + billingResult.getResponseCode());
                displayAnErrorIfNeeded();
            } else if (skuDetailsList != null && skuDetailsList.size() > 0) {

                // Order the skus by their display position
                SkuRowData[] rows = new SkuRowData[6];
                // Each known SKU goes to a fixed slot, so the remote article is always second
                // whatever order the results arrive in. SKUs matching no case are dropped, and a
                // repeated SKU overwrites its slot.
                for (SkuDetails details : skuDetailsList) {

                    Log.i(TAG, "Adding sku: " + details);
                    switch (details.getSku()) {

                        //arrange the skus to show up in the desired order
                        case "de.synevia.emotion_m25.article_speed":
                            rows[0] = new SkuRowData(details, 1, billingType);
                            break;
                        case "de.synevia.emotion_m25.article_remote":
                            rows[1] = new SkuRowData(details, 1, billingType);
                            break;
                        case "de.synevia.emotion_m25.article_ecs":
                            rows[2] = new SkuRowData(details, 1, billingType);
                            break;
                        case "de.synevia.emotion_m25.article_cruise":
                            rows[3] = new SkuRowData(details, 1, billingType);
                            break;
                        case "de.synevia.emotion_m25.article_push_count":
                            rows[4] = new SkuRowData(details, 1, billingType);
                            break;
                        case "de.synevia.emotion_m25.article_package":
                            rows[5] = new SkuRowData(details, 1, billingType);
                            break;
                    }
                }

                List<SkuRowData> data = new ArrayList<>();
                data.clear();

                //if wheels are connected and the test period hasnt started create a test option
                if(M25Application.getApplication().areBothWheelsConnected() &&
                        M25Wheelchair.getInstance().getTestPeriodState().equals(M25CommunicationProtocol.TestPeriodState.NOT_STARTED)){

                    data.add(new SkuRowData("de.synevia.emotion_m25.test_month",
                            getString(R.string.test_month),
                            getString(R.string.for_free),
                            getString(R.string.expl_article_test_month),
                            1, "extra"));
                }

                data.clear();
                // Put all items, except the ones that are null (if any)
                for (SkuRowData row : rows) {
                    if (row != null) data.add(row);
                }
                // When every slot stayed empty, the error text for the current response code is
                // shown instead of an empty list.
                if(data.size() == 0) displayAnErrorIfNeeded();
                else {
                    Activity context = getActivity();
                    // Adapter and layout changes are made on the UI thread because they happen
                    // inside the billing callback.
                    context.runOnUiThread(() -> {

                        mAdapter.updateData(data);
                        mRecyclerView.setAdapter(mAdapter);

                        if (context != null) {
                            Resources resources = context.getResources();
                            // Header and row spacing come from dimension resources and are
                            // converted to whole pixels by the int cast.
                            mRecyclerView.addItemDecoration(new CardsWithHeadersDecoration(mAdapter,
                                    (int) resources.getDimension(R.dimen.header_gap),
                                    (int) resources.getDimension(R.dimen.row_gap)));
                            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
                            setWaitScreen(false);
                        }
                    });
                }
            }

            // The optional follow-up runs after every outcome of the query, including errors;
            // querySkuDetails passes none.
            if (executeWhenFinished != null) executeWhenFinished.run();
        });
    }

    /**
     * Creates the UiManager for the shop list
     *
     * @return {@link UiManager}
     */
    protected UiManager createUiManager(SkusAdapter adapter, BillingProvider billingProvider) {
        return new UiManager(adapter, billingProvider);
    }
}
