/*
 * Robolectric tests that drive each tour feature from the main screen through the TourTestApp
 * rule, which starts the activity before each test and stops any running tour after it. The first
 * test records a tour by tapping the controls and sending fixes. It then checks the toolbar icon,
 * the speed and button texts, pausing, and the rows stored in the database. The other tests put
 * finished tours straight into the database with storeTour and open the list, detail, map and
 * share screens. The map test reads the calls that ShadowMapView records, since @Config puts it in
 * place of the map view.
 */
package de.synevia.emotion_m25.tour;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.ShadowMapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import de.synevia.emotion_m25.M25MainActivity.FragmentIndex;
import de.synevia.emotion_m25.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.synevia.emotion_m25.DriveStandIn.idle;
import static de.synevia.emotion_m25.DriveStandIn.tap;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test per job of the tours, from the main screen: record, list, detail, map, GPX export.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMapView.class)
public class TourJobsTest {

    /**
     * A JUnit rule field must be public. The rule gives each test a fresh activity and ends any
     * tour afterwards.
     */
    @Rule
    public final TourTestApp u = new TourTestApp();

    /**
     * The icon has no id, so it is found by the drawable resource it was created from. The method
     * returns whether that icon is visible.
     */
    private boolean recIconShown() {
        Toolbar toolbar = u.activity.findViewById(R.id.my_awesome_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                    && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.toolbar_tour_rec)
                return v.getVisibility() == View.VISIBLE;
        }
        // Failing here, rather than returning false, keeps a missing icon apart from a hidden one.
        throw new AssertionError("no recording icon");
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void recordPauseContinueEndAndName() throws Exception {
        tap(u.activity, R.id.iv_drivebar_middle);
        tap(u.activity, R.id.footerTourControl);
        // With no wheels connected, the first question asks whether to start anyway. The
        // permission is not granted yet, so answering yes leads to its explanation.
        assertEquals(u.app.getString(R.string.not_connected_at_tour_start), u.message());
        u.answer(AlertDialog.BUTTON_POSITIVE);
        // the location permission: explained, asked, granted, then the start question again
        assertEquals(u.app.getString(R.string.expl_location_perm_tour), u.message());
        u.answer(AlertDialog.BUTTON_POSITIVE);
        // The request code comes from the shadow, so the result below answers the same request. A
        // grant result of 0 is PERMISSION_GRANTED.
        int code = shadowOf(u.activity).getLastRequestedPermission().requestCode;
        shadowOf(u.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        u.activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        // After the grant the start question is asked again, and yes starts recording in state 1.
        u.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, u.tours().getCurrentTourState());
        assertTrue(recIconShown());

        // Four fixes about 11 m apart give three trackpoints, because the first fix only sets the
        // base the next one is measured from.
        for (int i = 0; i < 4; i++)
            u.fix(48 + i * 0.0001, 11, 500 + i, 1.5f);
        Tour tour = u.tours().getCurrentTour();
        assertEquals(3, tour.getTrackpoints().size());
        // A real sleep lets the timer thread tick and post the display update, which idle() then
        // runs.
        u.waitReal(400);
        // 1.5 m/s times 3.6 is 5.4 km/h, shown with one decimal.
        assertEquals("5.4", text(u.activity.getWindow().getDecorView(), R.id.tvSpeedDigits));
        assertEquals(u.app.getString(R.string.stopTour), text(u.activity.getWindow().getDecorView(), R.id.tvTourStartStop));

        // pause: no fixes are taken; a tap continues
        tap(u.activity, R.id.footerTourControl);
        // Item 1 of the tour button's menu pauses; endTour uses item 0 to end.
        shadowOf(u.dialog()).clickOnItem(1);
        idle();
        assertEquals(2, u.tours().getCurrentTourState());
        assertEquals(u.app.getString(R.string.startTour), text(u.activity.getWindow().getDecorView(), R.id.tvTourStartStop));
        u.fix(48.0005, 11, 504, 1.5f);
        assertEquals(3, tour.getTrackpoints().size());
        tap(u.activity, R.id.footerTourControl);
        assertEquals(1, u.tours().getCurrentTourState());
        // After the tap the tour is running again, and this fix is stored as the fourth point.
        u.fix(48.0005, 11, 504, 1.5f);
        assertEquals(4, tour.getTrackpoints().size());

        u.endTour("Lake");
        TourDatabaseHelper db = TourDatabaseHelper.getInstance(u.app);
        assertEquals(Arrays.asList("Lake"), Arrays.asList(db.getTrackNames()));
        long id = db.getIDbyName("Lake");
        assertEquals(4, db.getTrackLocations(id).size());
        // The stored distance must match the live tour's distance within 1 mm.
        assertEquals(tour.getTourDist(), db.getTourWithoutLocationsFromDB(id).getTourDist(), 0.001);
        assertEquals(0, u.tours().getCurrentTourState());
        assertFalse(recIconShown());

        // a tour ended without saving leaves nothing behind
        tap(u.activity, R.id.footerTourControl);
        u.answer(AlertDialog.BUTTON_POSITIVE);
        u.fix(48.001, 11, 500, 1.5f);
        u.fix(48.0011, 11, 500, 1.5f);
        // stopTour(false) ends the tour without saving. The asserts below show that the database
        // still holds only one track and has no points under the next id.
        u.tours().stopTour(false);
        assertEquals(1, db.getTrackIds().length);
        assertEquals(0, db.getTrackLocations(id + 1).size());
    }

    @Test
    public void listNewestFirstRenameDeleteOpen() {
        long now = System.currentTimeMillis();
        // The "Old" tour starts one day (86400000 ms) earlier and has one point. Its id is kept to
        // check that its points go when it is deleted.
        long oldId = u.storeTour("Old", now - 86400000L, 1000, 600000, 0, 1, 10, 0, new double[]{48, 11, 500});
        u.storeTour("New", now, 2000, 600000, 0, 1, 20, 0);
        ListView list = u.openTourList();
        assertEquals(FragmentIndex.TOURLISTFRAGMENT, u.activity.getActiveFragment());
        // The list shows the newest start first.
        assertEquals("New", text(list.getChildAt(0), R.id.tvTourName));
        assertEquals("Old", text(list.getChildAt(1), R.id.tvTourName));
        // The date column uses the pattern dd.MM.yyyy HH:mm in the default locale and time zone.
        assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(new java.util.Date(now)),
                text(list.getChildAt(0), R.id.tvDate));

        list.getChildAt(0).findViewById(R.id.ivEdit).performClick();
        idle();
        u.name("Park");
        // The rows are laid out again so the renamed text is read from fresh views.
        shadowOf(list).populateItems();
        assertEquals("Park", text(list.getChildAt(0), R.id.tvTourName));

        // Row 1 is "Old". Deleting asks first, and after yes the track and its points are gone.
        list.getChildAt(1).findViewById(R.id.ivDelete).performClick();
        idle();
        assertEquals(u.app.getString(R.string.delete_tour_question), u.message());
        u.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        TourDatabaseHelper db = TourDatabaseHelper.getInstance(u.app);
        assertEquals(Arrays.asList("Park"), Arrays.asList(db.getTrackNames()));
        assertEquals(0, db.getTrackLocations(oldId).size());

        // Tapping a row opens that tour's detail screen.
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals(FragmentIndex.COCKPITTOURDETAILFRAGMENT, u.activity.getActiveFragment());
    }

    @Test
    public void detailShowsTheTourValues() {
        // 12345 m in 1 h 2 min 3 s, max 2.5 m/s, 100 kcal, 101 pushes per wheel
        u.storeTour("Lake", System.currentTimeMillis(), 12345, 3723000, 42, 2.5, 100, 101,
                new double[]{48, 11, 500}, new double[]{48.001, 11, 510});
        View detail = u.openDetail(0);
        // Each entry holds a view id name, a label and the shown value. 12345 m over 3723 s is
        // 3.316 m/s, or 11.9 km/h. 2.5 m/s is 9.0 km/h. 12345 m shows as 12.3 km. 3723000 ms is
        // 01:02:03. The pushes fill seven characters.
        String[][] expected = {{"avgSpeedTourDetail", "Average speed", "11.9"}, {"maxSpeedTourDetail", "Max speed", "9.0"},
                {"distTourDetail", "Distance", "12.3"}, {"timeTourDetail", "Tour time", "01:02:03"},
                {"altTourDetail", "Ascent", "42"}, {"pushCntTourDetail", "Pushes", "    101"}};
        for (String[] e : expected) {
            // The ids are listed as strings, so they are resolved by name at run time.
            View item = detail.findViewById(u.app.getResources().getIdentifier(e[0], "id", u.app.getPackageName()));
            assertEquals(e[0], e[1] + " / ", text(item, R.id.tvDescription));
            assertEquals(e[0], e[2], text(item, R.id.tvTourDetailDigits));
        }
        // The tour name is shown in upper case.
        assertEquals("LAKE", text(detail, R.id.tvName));
        assertEquals("100", text(detail, R.id.tvCalorieDigits));
        // 100 kcal: two apples
        Drawable[] food = {((ImageView) detail.findViewById(R.id.ivCalories1)).getDrawable(),
                ((ImageView) detail.findViewById(R.id.ivCalories2)).getDrawable(),
                ((ImageView) detail.findViewById(R.id.ivCalories3)).getDrawable()};
        assertEquals(R.drawable.icon_apple, shadowOf(food[0]).getCreatedFromResId());
        assertEquals(R.drawable.icon_apple, shadowOf(food[1]).getCreatedFromResId());
        assertNull(food[2]);
    }

    @Test
    public void mapDrawsTheTrackWithStartAndEndMarkers() {
        // a track in Madrid (west of Greenwich)
        double[][] points = new double[7][];
        // Seven points, each 0.001° (about 111 m) further north, at a negative longitude.
        for (int i = 0; i < 7; i++)
            points[i] = new double[]{40.41 + i * 0.001, -3.70, 650};
        u.storeTour("Madrid", System.currentTimeMillis(), 700, 600000, 0, 1, 10, 0, points);
        u.openDetail(0).findViewById(R.id.tvShowMap).performClick();
        idle();
        assertEquals(FragmentIndex.TOURMAPFRAGMENT, u.activity.getActiveFragment());

        List<String> calls = ShadowMapView.callNames();
        // The call list is the assertion message, so a failure shows what the map was asked to do.
        assertTrue(calls.toString(), calls.contains("animateCamera"));
        // Each recorded call keeps its argument at index 1, and this takes the argument of the
        // first addPolyline call.
        PolylineOptions line = (PolylineOptions) ShadowMapView.CALLS.get(calls.indexOf("addPolyline"))[1];
        // the first and the third fix are left out
        List<LatLng> drawn = new java.util.ArrayList<>();
        for (int i : new int[]{1, 3, 4, 5, 6})
            drawn.add(new LatLng(points[i][0], points[i][1]));
        assertEquals(drawn, line.getPoints());
        // The last two calls place the markers: the start at the first drawn point and the end at
        // the last.
        assertEquals(Arrays.asList("addMarker", "addMarker"), calls.subList(calls.size() - 2, calls.size()));
        assertEquals(drawn.get(0), ((MarkerOptions) ShadowMapView.CALLS.get(calls.size() - 2)[1]).getPosition());
        assertEquals(drawn.get(4), ((MarkerOptions) ShadowMapView.CALLS.get(calls.size() - 1)[1]).getPosition());
    }

    @Test
    public void gpxExportIsOfferedToShare() throws Exception {
        u.storeTour("Few", System.currentTimeMillis() - 1000, 0, 1000, 0, 0, 0, 0, new double[]{48, 11, 500});
        u.storeTour("Lake Tour", 1614942000000L, 20, 60000, 0, 1, 2, 0, new double[]{48, 11, 500}, new double[]{48.0002, 11, 501});
        // Rows follow start time, newest first, so row 1 is "Lake Tour" and row 0 is "Few".
        View detail = u.openDetail(1);
        detail.findViewById(R.id.tvNoGPS).performClick();
        // The export runs off the main thread, so the test polls in real time, up to 50 × 50 ms,
        // for a started activity.
        for (int i = 0; i < 50 && shadowOf(u.activity).peekNextStartedActivity() == null; i++)
            u.waitReal(50);
        Intent chooser = shadowOf(u.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("de.synevia.fileprovider_emotion_m25", uri.getAuthority());
        // The file sits in the cache's gpxExport folder, and its name begins with the tour name
        // with the space turned into an underscore.
        File file = new File(new File(u.app.getCacheDir(), "gpxExport"), "Lake_Tour_05032021.gpx");
        assertTrue(file.exists());
        assertTrue(uri.getPath().endsWith(file.getName()));

        // a tour with one point says so and offers nothing
        detail = u.openDetail(0);
        // With one point the label says there are no points, and tapping it starts nothing.
        assertEquals(u.app.getString(R.string.noPoints), text(detail, R.id.tvNoGPS));
        detail.findViewById(R.id.tvNoGPS).performClick();
        u.waitReal(300);
        assertNull(shadowOf(u.activity).getNextStartedActivity());
    }
}
