package de.synevia.emotion_m25;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.synevia.emotion_m25.M25Application.MainModules;
import de.synevia.emotion_m25.M25MainActivity.FragmentIndex;
import de.synevia.emotion_m25.communication.M25CommunicationProtocol.TestPeriodState;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.communication.M25Communication;
import de.synevia.emotion_m25.iap.FakeStore;
import de.synevia.emotion_m25.iap.SkuRowData;
import de.synevia.emotion_m25.iap.UiDelegatesFactory;
import de.synevia.emotion_m25.standin.StandInWheel;
import de.synevia.emotion_m25.standin.StandInWheels;
import de.synevia.emotion_m25.tour.Tour;
import de.synevia.emotion_m25.tour.TourManager;

import static de.synevia.emotion_m25.ConnectionTest.clickDialogButton;
import static de.synevia.emotion_m25.ConnectionTest.latestDialogMessage;
import static de.synevia.emotion_m25.ConnectionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The purchase check in front of the paid functions, with the stand-in wheels connected; articles
 * are paid only through FakeStore, from the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckTest {

    private static final String TEST_MONTH = "de.synevia.emotion_m25.test_month";
    /**
     * The same application the main screen runs in, so preferences written here are the ones the
     * check reads.
     */
    private final M25Application app = (M25Application) RuntimeEnvironment.getApplication();
    private M25MainActivity main;

    private StandInWheel[] connect(int testPeriodState) {
        StandInWheel[] wheels = StandInWheels.install(ConnectionTest.MAC_LW, ConnectionTest.MAC_RW);
        wheels[0].testPeriodState = testPeriodState;
        wheels[1].testPeriodState = testPeriodState;
        main = ConnectionTest.connectedMainScreen(wheels);
        // The checks compare the licensed serials with the connected wheels', so both serials must
        // have reached the app before a test acts.
        waitFor(() -> M25Wheelchair.getInstance().getRightWheelData().getSerial().equals(wheels[1].getSerial())
                && M25Wheelchair.getInstance().getLeftWheelData().getSerial().equals(wheels[0].getSerial()), 15000);
        return wheels;
    }

    @After
    public void stopTour() {
        // Ends a tour a test left running; skipped when connect never ran.
        if (main != null)
            TourManager.getInstance(main).stopTour(false);
    }

    private void startTour() {
        // Location is switched on and fine location granted before the drive-bar and footer taps
        // that start a tour.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DriveStandIn.tap(main, R.id.iv_drivebar_middle);
        DriveStandIn.tap(main, R.id.footerTourControl);
    }

    private void licence(String serialLW, String serialRW) {
        // Serials matching neither wheel make the pair unlicensed; the connected serials in
        // swapped order still count as licensed, as the test below shows.
        app.getAppPrefs().saveStringPreference(app.getString(R.string.pref_key_licensed_serial_lw), serialLW);
        app.getAppPrefs().saveStringPreference(app.getString(R.string.pref_key_licensed_serial_rw), serialRW);
    }

    @Test
    public void tourStartOffersTheShopAndCountsPushesOnlyOnTheLicensedPair() {
        StandInWheel[] wheels = connect(0);
        startTour();
        // Without the push-count article the tour start offers the shop; OK opens it and no tour
        // runs (state 0).
        assertEquals(app.getString(R.string.push_cnt_ad), latestDialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(FragmentIndex.M25SHOPFRAGMENT, main.getActiveFragment());
        assertEquals(0, TourManager.getInstance(main).getCurrentTourState());

        // bought with these wheels connected: they are the licensed pair, pushes are counted
        FakeStore.buy(main, "push_count");
        startTour();
        assertEquals(1, TourManager.getInstance(main).getCurrentTourState());
        Tour tour = TourManager.getInstance(main).getCurrentTour();
        wheels[0].pushCounter += 7;
        waitFor(() -> tour.getPushCountsLeftWheel() == 7, 10000);
        TourManager.getInstance(main).stopTour(false);

        // another pair: the tour runs without counting, and the user is told why
        licence("M25L00000001", "M25R00000002");
        startTour();
        assertEquals(app.getString(R.string.not_your_wheelpair_push_count), latestDialogMessage());
        assertEquals(1, TourManager.getInstance(main).getCurrentTourState());
        Tour other = TourManager.getInstance(main).getCurrentTour();
        wheels[0].pushCounter += 5;
        // The wheel data must first show 12 (7 earlier plus 5); then 1.5 s more of real time pass,
        // and the unlicensed pair's tour must still count 0.
        waitFor(() -> M25Wheelchair.getInstance().getLeftWheelData().getPushCounter() == 12, 10000);
        long sampled = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > sampled, 3000);
        assertEquals(0, other.getPushCountsLeftWheel());
    }

    /**
     * Cruise, speed and remote from the side menu, ECS from the cockpit's tab: "+" where the
     * module opens, "-" where the shop opens instead.
     */
    private String paid() {
        // Each function is reached from the cockpit, so a shop opened by the previous step does
        // not carry over; null means the ECS tab on the drive bar's right icon. The order is
        // cruise, speed, remote, ECS, e.g. "-+--" means only speed opened.
        String opened = "";
        for (MainModules module : new MainModules[]{MainModules.MODULE_CRUISE, MainModules.MODULE_SPEED, MainModules.MODULE_REMOTE, null}) {
            DriveStandIn.menu(main, MainModules.MODULE_COCKPIT);
            if (module == null)
                DriveStandIn.tap(main, R.id.iv_drivebar_right);
            else
                DriveStandIn.menu(main, module);
            opened += main.getActiveFragment() == FragmentIndex.M25SHOPFRAGMENT ? "-" : "+";
        }
        return opened;
    }

    @Test
    public void eachPaidFunctionOpensOnlyWithItsArticleOrThePackageOnTheLicensedPair() {
        StandInWheel[] wheels = connect(0);
        // Nothing bought: all four open the shop; each article then unlocks only its own function.
        assertEquals("----", paid());
        FakeStore.buy(main, "speed");
        assertEquals("-+--", paid());
        FakeStore.buy(main, "remote", "ecs");
        assertEquals("-+++", paid());

        // Foreign serials lock even bought articles; the connected serials in swapped order unlock
        // them again.
        licence("M25L00000001", "M25R00000002");
        assertEquals("----", paid());
        licence(wheels[1].getSerial(), wheels[0].getSerial());
        assertEquals("-+++", paid());

        // The package unlocks all four, cruise included.
        FakeStore.buy(main, "package");
        assertEquals("++++", paid());
    }

    @Test
    public void aPurchaseWithoutLicensedPairAsksForTheseWheelsFirst() {
        StandInWheel[] wheels = connect(0);
        FakeStore.buy(main, "cruise");
        licence("", ""); // as if bought with no wheels connected
        // A purchase without a licensed pair asks to bind the paid functions to these wheels; OK
        // saves the left wheel's serial, and cruise then opens.
        DriveStandIn.menu(main, MainModules.MODULE_CRUISE);
        assertEquals(app.getString(R.string.paid_funcs_only_this_wheels), latestDialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(wheels[0].getSerial(), app.getAppPrefs().getStringPreference(app.getString(R.string.pref_key_licensed_serial_lw)));
        DriveStandIn.menu(main, MainModules.MODULE_CRUISE);
        assertEquals(FragmentIndex.CRUISEFRAGMENT, main.getActiveFragment());
    }

    @Test
    public void testMonthStartsOnBothWheels() {
        StandInWheel[] wheels = connect(0);
        // The app must first have read the wheels' NOT_STARTED test period.
        waitFor(() -> M25Wheelchair.getInstance().getTestPeriodState() == TestPeriodState.NOT_STARTED, 10000);
        // the shop clears its own test-month row: its delegate is reached through the delegates' factory
        new UiDelegatesFactory(main).onButtonClicked(new SkuRowData(TEST_MONTH, "", "", "", 1, "extra"));
        assertEquals(app.getString(R.string.paid_funcs_only_this_wheels), latestDialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(latestDialogMessage().startsWith(app.getString(R.string.test_month_message)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.test_month_starts_now), latestDialogMessage());
        waitFor(() -> wheels[0].testPeriodState == 1 && wheels[1].testPeriodState == 1
                && M25Wheelchair.getInstance().getTestPeriodState() == TestPeriodState.ACTIVE, 15000);
        assertFalse(M25Communication.getInstance().isChangeTestPeriodPending());
        assertEquals("++++", paid());
    }
}
