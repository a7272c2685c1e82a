package de.synevia.emotion_m25;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.synevia.emotion_m25.M25DealerActivity.FragmentIndex;
import de.synevia.emotion_m25.fragments.AutoOffEditFragment;
import de.synevia.emotion_m25.fragments.DriveProfileEditFragment;
import de.synevia.emotion_m25.fragments.DuoDriveFragment;
import de.synevia.emotion_m25.fragments.FactoryResetFragment;
import de.synevia.emotion_m25.fragments.M25ErrorMemoryFragment;
import de.synevia.emotion_m25.fragments.M25FirmwareFragment;
import de.synevia.emotion_m25.standin.StandInWheel;
import de.synevia.emotion_m25.standin.StandInWheels;

import static de.synevia.emotion_m25.ConnectionTest.MAC_LW;
import static de.synevia.emotion_m25.ConnectionTest.MAC_RW;
import static de.synevia.emotion_m25.ConnectionTest.clickDialogButton;
import static de.synevia.emotion_m25.ConnectionTest.connectedMainScreen;
import static de.synevia.emotion_m25.ConnectionTest.latestDialogMessage;
import static de.synevia.emotion_m25.ConnectionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dealer mode, opened from the main screen's side menu with both stand-in wheels connected.
 */
@RunWith(RobolectricTestRunner.class)
public class M25DealerActivityTest {

    /** Two stand-in wheels (DuoDrive or not), connected; the main screen's dealer entry opens dealer mode. */
    public static M25DealerActivity openDealer(boolean duoDrive) {
        // Both wheels get the same DuoDrive flag and parameter bytes before connecting; the tests
        // below see 7 dealer rows with the flag and 6 without.
        StandInWheel[] wheels = StandInWheels.install(MAC_LW, MAC_RW);
        for (StandInWheel w : wheels) {
            w.setDuoDrive(duoDrive);
            w.duoDriveParams = new byte[]{2, 5, 2};
        }
        return openDealer(connectedMainScreen(wheels));
    }

    public static M25DealerActivity openDealer(M25MainActivity main) {
        shadowOf((ListView) main.findViewById(R.id.left_drawer))
                .performItemClick(M25Application.MainModules.MODULE_DEALER.ordinal());
        // Idling runs the work the click posted, so the started intent is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The intent the main screen started is taken from its shadow, checked to target dealer
        // mode, and then built through setup() (create, start, resume), so dealer mode gets the
        // extras the main screen put in.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(M25DealerActivity.class.getName(), intent.getComponent().getClassName());
        M25DealerActivity dealer = Robolectric.buildActivity(M25DealerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return dealer;
    }

    /** Clicks a row of the dealer's side menu and returns the fragment shown then. */
    public static Fragment row(M25DealerActivity dealer, int position) {
        shadowOf((ListView) dealer.findViewById(R.id.left_drawer)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        return shown(dealer);
    }

    public static Fragment shown(M25DealerActivity dealer) {
        FragmentIndex active = dealer.getActiveFragment();
        // The tag is the decimal ordinal of the active FragmentIndex, e.g. ordinal 4 looks up tag
        // "4"; the assertion fails when no fragment has that tag or it is not visible.
        Fragment f = dealer.getSupportFragmentManager().findFragmentByTag(Integer.toString(active.ordinal()));
        assertTrue(f != null && f.isVisible());
        return f;
    }

    @Test
    public void openEachModuleAndLeaveDealerMode() {
        M25DealerActivity dealer = openDealer(true);
        // Dealer mode opens on the drive-profile editor; with DuoDrive the drawer has 7 rows, the
        // six modules plus a last row.
        assertTrue(shown(dealer) instanceof DriveProfileEditFragment);
        assertEquals(7, ((ListView) dealer.findViewById(R.id.left_drawer)).getCount());
        Class<?>[] modules = {DriveProfileEditFragment.class, AutoOffEditFragment.class, M25FirmwareFragment.class,
                M25ErrorMemoryFragment.class, FactoryResetFragment.class, DuoDriveFragment.class};
        // Rows are clicked from last to first, so each click switches away from a different
        // fragment and row 0 is reached by a click, not just by the opening state; row i must show
        // modules[i].
        for (int i = modules.length - 1; i >= 0; i--)
            assertEquals(modules[i], row(dealer, i).getClass());

        // Back asks with the leave message: the negative button keeps dealer mode open, and a
        // second back answered positively finishes it.
        dealer.onBackPressed();
        assertEquals(dealer.getString(R.string.leave_pro_mode), latestDialogMessage());
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dealer.isFinishing());
        dealer.onBackPressed();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dealer.isFinishing());

        M25MainActivity main = M25Application.getApplication().getMainActivity();
        // The dealer's result is delivered to the main screen by hand through its shadow, after
        // which the main screen must show the cockpit.
        shadowOf(main).receiveResult(new Intent(main, M25DealerActivity.class), android.app.Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(M25MainActivity.FragmentIndex.COCKPITMAINFRAGMENT, main.getActiveFragment());
    }

    @Test
    public void withoutDuoDriveTheLastRowLeaves() {
        M25DealerActivity dealer = openDealer(false);
        ListView drawer = dealer.findViewById(R.id.left_drawer);
        // Without DuoDrive there are 6 rows: rows 0 to 4 open modules and row 5 finishes dealer
        // mode, so the active index stays at FACTORY_RESET, the last one shown.
        assertEquals(6, drawer.getCount());
        assertTrue(row(dealer, 4) instanceof FactoryResetFragment);
        shadowOf(drawer).performItemClick(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dealer.isFinishing());
        assertEquals(FragmentIndex.FACTORY_RESET, dealer.getActiveFragment());
    }

    @Test
    public void lostLinkClosesDealerMode() {
        M25DealerActivity dealer = openDealer(false);
        // Losing only the right wheel's link must finish dealer mode within 10 s of real time.
        StandInWheels.get(MAC_RW).dropLink();
        waitFor(dealer::isFinishing, 10000);
    }

    @Test
    public void noActiveProfileClosesDealerModeInsteadOfLooping() {
        // The main screen is built first so the application has one; the dealer is then only
        // created and started and must already be finishing.
        Robolectric.buildActivity(M25MainActivity.class).setup();
        // as Android does after finish() in onStart: no onResume
        M25DealerActivity dealer = Robolectric.buildActivity(M25DealerActivity.class).create().start().get();
        assertTrue(dealer.isFinishing());
    }
}
