package de.synevia.emotion_m25.tour;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;

import static de.synevia.emotion_m25.DriveStandIn.idle;
import static de.synevia.emotion_m25.DriveStandIn.tap;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tour tests' user: starts the main screen as the app does (phone location on), taps, answers
 * dialogs, sends GPS fixes through Robolectric's LocationManager and stores ready tours. As a
 * test rule it starts the main screen before each test and ends the tour after it.
 */
class TourTestApp extends ExternalResource {

    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    M25MainActivity activity;

    @Override
    protected void before() {
        shadowOf(lm).setLocationEnabled(true);
        activity = Robolectric.buildActivity(M25MainActivity.class).setup().get();
        idle();
    }

    @Override
    protected void after() {
        tours().stopTour(false);
    }

    /** Lets the timer thread (200 ms ticks in real time) run, then the posts it made. */
    void waitReal(long ms) throws InterruptedException {
        Thread.sleep(ms);
        idle();
    }

    TourManager tours() {
        return TourManager.getInstance(activity);
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Cockpit tour tab, location permission already granted, "start without the wheels": yes. */
    void startTour() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(activity, R.id.iv_drivebar_middle);
        tap(activity, R.id.footerTourControl);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /** One GPS fix; the app asks for at most one a second. */
    void fix(double lat, double lon, double alt, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** Ends the running tour from the tour button's menu and names it. */
    void endTour(String name) {
        tap(activity, R.id.footerTourControl);
        shadowOf(dialog()).clickOnItem(0);
        idle();
        name(name);
    }

    /** Types the name into the shown name dialog and confirms it. */
    void name(String name) {
        AlertDialog d = dialog();
        ((android.widget.EditText) d.findViewById(R.id.strInput)).setText(name);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /** Stores a finished tour as recording does; points are {lat, lon, alt}. */
    long storeTour(String name, long start, double dist, long time, int asc, double maxSpeed, int kcal,
                   long pushes, double[]... points) {
        TourDatabaseHelper db = TourDatabaseHelper.getInstance(app);
        Tour t = new Tour();
        t.setTourId(db.insertNewTrack(name, start));
        t.setTourState(Tour.TOUR_SAVED);
        t.setTourDist(dist);
        t.setTourTime(time);
        t.setAscAltMeters(asc);
        t.setMaxSpeed(maxSpeed);
        t.setSpentCalories(kcal);
        t.setPushCountsLeftWheel(pushes);
        t.setPushCountsRightWheel(pushes);
        db.updateTrackParameters(t);
        for (double[] p : points) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(p[0]);
            l.setLongitude(p[1]);
            l.setAltitude(p[2]);
            l.setTime(start);
            db.insertNewLocation(t.getTourId(), l);
        }
        return t.getTourId();
    }

    /** The side menu's tour list. */
    ListView openTourList() {
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(1);
        idle();
        ListView list = activity.findViewById(R.id.tourListView);
        shadowOf(list).populateItems();
        return list;
    }

    /** Opens the detail of the tour in the given row of the tour list. */
    View openDetail(int row) {
        shadowOf(openTourList()).performItemClick(row);
        idle();
        return screen(M25MainActivity.FragmentIndex.COCKPITTOURDETAILFRAGMENT);
    }

    View screen(M25MainActivity.FragmentIndex index) {
        return activity.getSupportFragmentManager().findFragmentByTag(Integer.toString(index.ordinal())).getView();
    }
}
