/*
 * Checks the in-app shop screen against FakeStore, which each test fills with articles and
 * purchases before the shop opens. Helpers read the shop's RecyclerView through M25ShopFragment's
 * singleton view: articles() lists the adapter's SKUs with FakeStore.PREFIX removed, and row()
 * gets a row's view holder so its title, price, button and icon can be checked. Without
 * FakeStore.open the shop shows a billing error instead of the list.
 */
package de.synevia.emotion_m25.fragments;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.iap.FakeStore;
import de.synevia.emotion_m25.iap.RowViewHolder;
import de.synevia.emotion_m25.iap.SkusAdapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static de.synevia.emotion_m25.DriveStandIn.idle;

/**
 * The shop, opened from the main screen; the store is absent unless a test plays it (FakeStore).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class M25ShopFragmentTest {

    private M25MainActivity activity;

    @Before
    public void start() {
        // A fresh activity per test; the shop is opened only after the test has set up FakeStore.
        activity = Robolectric.buildActivity(M25MainActivity.class).setup().get();
    }

    private void openShop() {
        // idle() lets the shop load its articles before anything is read.
        activity.showFragment(M25MainActivity.FragmentIndex.M25SHOPFRAGMENT, false);
        idle();
    }

    private RecyclerView list() {
        return M25ShopFragment.getInstance().getView().findViewById(R.id.list);
    }

    private List<String> articles() {
        SkusAdapter adapter = (SkusAdapter) list().getAdapter();
        List<String> articles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            articles.add(adapter.getData(i).getSku().substring(FakeStore.PREFIX.length()));
        return articles;
    }

    /**
     * Positions follow the adapter's order, so after the fixed sorting row 0 is "speed".
     */
    private RowViewHolder row(int position) {
        return (RowViewHolder) list().findViewHolderForAdapterPosition(position);
    }

    @Test
    public void withoutStoreTheShopSaysBillingIsUnavailable() {
        openShop();
        View shop = M25ShopFragment.getInstance().getView();
        TextView error = shop.findViewById(R.id.error_textview);
        // No FakeStore.open was called, so the error text shows and the wait screen is gone.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.error_billing_unavailable), error.getText().toString());
        assertEquals(View.GONE, shop.findViewById(R.id.screen_wait).getVisibility());
    }

    @Test
    public void articlesComeInTheirFixedOrder() {
        // Given in scrambled order with an unknown "other". The shop puts the six known articles
        // into one fixed order and leaves "other" out.
        FakeStore.open(activity, "package", "push_count", "cruise", "ecs", "remote", "speed", "other");
        openShop();
        assertEquals(Arrays.asList("speed", "remote", "ecs", "cruise", "push_count", "package"), articles());
        assertEquals(View.VISIBLE, list().getVisibility());
        RowViewHolder speed = row(0);
        assertEquals("speed ", speed.title.getText().toString());
        assertEquals("1,99 €", speed.price.getText().toString());
        assertEquals(activity.getString(R.string.expl_article_speed), speed.description.getText().toString());
        assertEquals(activity.getString(R.string.buy), speed.button.getText().toString());
        assertEquals(R.drawable.iap_icon_speed, shadowOf(speed.skuIcon.getDrawable()).getCreatedFromResId());
        // Row 5 is the last of the six, "package", and has its own icon.
        assertEquals(R.drawable.iap_icon_package, shadowOf(row(5).skuIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void packageIsHiddenOnceASingleArticleIsOwnedUnlessItIsOwnedToo() {
        FakeStore.open(activity, "speed", "cruise", "package");
        // Owning one single article ("cruise") hides "package" from the list, so only two rows
        // remain.
        FakeStore.buy(activity, "cruise");
        openShop();
        assertEquals(Arrays.asList("speed", "cruise"), articles());
        assertEquals(activity.getString(R.string.owned), row(1).button.getText().toString());

        // Once "package" is owned too it comes back, appended as row 2 and marked owned.
        FakeStore.buy(activity, "package");
        idle();
        assertEquals(Arrays.asList("speed", "cruise", "package"), articles());
        assertEquals(activity.getString(R.string.owned), row(2).button.getText().toString());
    }

    @Test
    public void buyAsksForTheseWheelsThenPurchasesAndAnOwnedArticleSaysSo() {
        FakeStore store = FakeStore.open(activity, "speed", "remote");
        openShop();
        row(1).button.performClick();
        // Declining the question about these wheels must launch no purchase.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(0, store.launched.size());

        row(1).button.performClick();
        assertEquals(activity.getString(R.string.paid_funcs_only_this_wheels),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the confirmed article was launched, and its row now says owned while row 0 still
        // offers to buy.
        assertEquals(Arrays.asList(FakeStore.PREFIX + "remote"), store.launched);
        assertEquals(activity.getString(R.string.owned), row(1).button.getText().toString());
        assertEquals(activity.getString(R.string.buy), row(0).button.getText().toString());

        row(1).button.performClick();
        // Tapping an owned article only shows a toast; the launch count stays at 1.
        assertEquals(activity.getString(R.string.alert_already_purchased), ShadowToast.getTextOfLatestToast());
        assertEquals(1, store.launched.size());
    }
}
