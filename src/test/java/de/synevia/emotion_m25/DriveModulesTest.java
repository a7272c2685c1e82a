/*
 * Checks the drive modules while no wheels are connected. Each module picked through
 * DriveStandIn's menu helper must show the connect_first dialog with the cockpit still on screen.
 * Confirming that dialog must leave MODULE_COCKPIT as the active module. The drive bar's right
 * icon must answer the same way. A fresh M25MainActivity is set up before each test and taken down
 * after it.
 */
package de.synevia.emotion_m25;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


import de.synevia.emotion_m25.M25Application.MainModules;
import de.synevia.emotion_m25.M25MainActivity.FragmentIndex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static de.synevia.emotion_m25.DriveStandIn.idle;
import static de.synevia.emotion_m25.DriveStandIn.menu;

/**
 * The drive modules opened from the main screen's side menu and the cockpit's ECS tab.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveModulesTest {

    private ActivityController<M25MainActivity> controller;
    private M25MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(M25MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // Going through pause, stop and destroy keeps one test's activity from carrying over into
        // the next.
        controller.pause().stop().destroy();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void withoutWheelsEachDriveModuleSendsToTheCockpit() {
        MainModules[] modules = {MainModules.MODULE_CRUISE, MainModules.MODULE_SPEED, MainModules.MODULE_REMOTE,
                MainModules.MODULE_SIGNALS, MainModules.MODULE_TRAVEL};
        for (MainModules module : modules) {
            menu(activity, module);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The module's name is the assertion message, so a failure names the module that did
            // not show the dialog.
            assertEquals(module.name(), activity.getString(R.string.connect_first), shadowOf(dialog).getMessage().toString());
            assertEquals(FragmentIndex.COCKPITMAINFRAGMENT, activity.getActiveFragment());
            // Confirming must make the cockpit the active module before the next module is tried.
            click(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals(MainModules.MODULE_COCKPIT, activity.mActiveModule);
        }
        // The drive bar's right icon has to answer like the menu entries: the same dialog, with
        // the cockpit left in front.
        activity.findViewById(R.id.iv_drivebar_right).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.connect_first), shadowOf(dialog).getMessage().toString());
        assertEquals(FragmentIndex.COCKPITMAINFRAGMENT, activity.getActiveFragment());
    }
}
