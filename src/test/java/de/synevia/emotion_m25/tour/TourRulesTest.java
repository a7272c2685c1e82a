/*
 * Robolectric tests of the rules tour recording rests on, using the TourTestApp rule for the
 * activity, the fixes and the dialogs. Some tests drive the running app through startTour and fix,
 * then read the TourManager's current tour and the database. Others build a Tour directly and feed
 * it Locations, or run GPXExportTask with a callback. Tests that depend on the background timer or
 * the export task poll with waitReal, a real sleep followed by running the main looper, for a
 * bounded number of rounds.
 */
package de.synevia.emotion_m25.tour;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import de.synevia.emotion_m25.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.synevia.emotion_m25.DriveStandIn.idle;
import static de.synevia.emotion_m25.DriveStandIn.tap;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the tour jobs rest on: fix filter, distance and ascent, calories, auto-pause, the GPX
 * file, the name checks and the start questions.
 */
@RunWith(RobolectricTestRunner.class)
public class TourRulesTest {

    @Rule
    public final TourTestApp u = new TourTestApp();

    /**
     * The longitude is fixed, so points differ only in latitude, where 0.0001° is about 11 m.
     */
    private static Location at(double lat, double alt) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(11);
        l.setAltitude(alt);
        return l;
    }

    @Test
    public void fixesAreStoredFrom3mAndBelow100mOfTheLastOne() {
        u.startTour();
        u.fix(48, 11, 500, 1);           // first fix: the base only
        u.fix(48.000018, 11, 500, 1);    // 2 m: too close
        u.fix(48.000045, 11, 500, 1);    // 5 m from the base: stored
        u.fix(48.001400, 11, 500, 3);    // 150 m jump: new base only, its speed counts
        u.fix(48.001490, 11, 500, 1);    // 10 m: stored
        Tour tour = u.tours().getCurrentTour();
        // The points are read from the database, which shows that stored fixes are written there
        // during recording.
        ArrayList<Location> stored = TourDatabaseHelper.getInstance(u.app).getTrackLocations(TourDatabaseHelper.getInstance(u.app).getTrackIds()[0]);
        assertEquals(2, tour.getTrackpoints().size());
        assertEquals(2, stored.size());
        assertEquals(48.000045, stored.get(0).getLatitude(), 1e-9);
        assertEquals(48.001490, stored.get(1).getLatitude(), 1e-9);
        // The 150 m jump was not stored, yet its speed of 3 still sets the maximum.
        assertEquals(3, tour.getMaxSpeed(), 0);
    }

    @Test
    public void distanceAddsSegmentsAndAscentSumsRisesOfSmoothedAltitudes() {
        // This Tour is built directly, without the manager or the location service.
        Tour tour = new Tour();
        // noisy altitudes, 0 = none: windows of five give 100 and 110, so 10 m ascent
        double[] alts = {100, 104, 96, 100, 100, 0, 112, 108, 110, 110};
        double dist = 0;
        for (int i = 0; i < alts.length; i++) {
            Location l = at(48 + i * 0.0001, alts[i]);
            if (i > 0)
                dist += tour.getTrackpoints().get(i - 1).distanceTo(l);
            tour.addLocation(l);
            // Five points make only one smoothed value, so there is no rise to count yet.
            if (i == 4)
                assertEquals(0, tour.getAscAltMeters());
        }
        assertEquals(10, tour.getAscAltMeters());
        assertEquals(dist, tour.getTourDist(), 1e-6);
        assertEquals(100, dist, 5);
        // recomputed every fifth point only
        tour.addLocation(at(48.0011, 200));
        assertEquals(10, tour.getAscAltMeters());

        // level below sea level, every other point without altitude: no rise
        Tour low = new Tour();
        for (int i = 0; i < 10; i++)
            low.addLocation(at(48 + i * 0.0001, i % 2 == 0 ? -5 : 0));
        assertEquals(0, low.getAscAltMeters());
    }

    @Test
    public void caloriesFromTimeWeightAscentAndDistance() throws Exception {
        u.app.getSharedPreferences(u.app.getString(R.string.pref_key_filename), Context.MODE_PRIVATE).edit()
                .putInt(u.app.getString(R.string.pref_key_userWeight), 100000).commit();
        u.startTour();
        // Eleven fixes rising 10 m each. The first two windows of five average 520 and 570, so the
        // ascent is 50 m, not 100.
        for (int i = 0; i <= 10; i++)
            u.fix(48 + i * 0.0001, 11, 500 + 10 * i, 1);
        Tour tour = u.tours().getCurrentTour();
        assertEquals(50, tour.getAscAltMeters());
        // computed with the 5 s save
        for (int i = 0; i < 80 && tour.getSpentCalories() == 0; i++)
            u.waitReal(100);
        // There are three terms: time in seconds × 0.001667 × 100 / 3; then 100 × 9.81 × 50 / 1000
        // = 49.05 kJ × 0.239, about 11.7 kcal; then about 111 m / 10, about 11.1.
        double kcal = tour.getTourTime() / 1000.0 * 0.001667 * 100 / 3 + 100 * 9.81 * 50 / 1000 * 0.239 + tour.getTourDist() / 10;
        assertEquals(kcal, tour.getSpentCalories(), 1);
        // The value stored in the database must equal the tour's value exactly.
        assertEquals(tour.getSpentCalories(), TourDatabaseHelper.getInstance(u.app).getTrackCalories()[0], 0);
    }

    @Test
    public void autoPauseAfter3sSlowAndResumeAfter2sFast() throws Exception {
        u.app.getSharedPreferences(u.app.getString(R.string.pref_key_filename), Context.MODE_PRIVATE).edit()
                .putBoolean(u.app.getString(R.string.pref_key_autoPause), true).commit();
        u.startTour();
        u.fix(48, 11, 500, 0);
        // After 2 s at speed 0 the tour is still running in state 1. The loop below waits up to 4
        // s more for the auto-pause state 4.
        u.waitReal(2000);
        assertEquals(1, u.tours().getCurrentTourState());
        for (int i = 0; i < 40 && u.tours().getCurrentTourState() != 4; i++)
            u.waitReal(100);
        assertEquals(4, u.tours().getCurrentTourState());

        // fixes go on, but are not stored; 2 s at walking speed end the pause
        u.fix(48.0002, 11, 500, 1);
        // Nothing is stored: the first fix only set the base, and fixes during the pause are
        // dropped.
        assertEquals(0, u.tours().getCurrentTour().getTrackpoints().size());
        assertEquals(4, u.tours().getCurrentTourState());
        for (int i = 0; i < 40 && u.tours().getCurrentTourState() != 1; i++)
            u.waitReal(100);
        assertEquals(1, u.tours().getCurrentTourState());
        // The cumulative pause time covers at least the 1 s measured across the pause.
        assertTrue(u.tours().getCurrentTour().getCumPauseTime() >= 1000);
    }

    @Test
    public void gpxFileHoldsTheTrackAsGpx11() throws Exception {
        Tour tour = new Tour();
        tour.setTourName("Tour #1 am See");
        tour.setTourStartTime(1614942000000L);
        // 48.1234567 is written as "48.123457" and 512.345 as "512.35", that is, latitude with six
        // decimals and elevation with two.
        Location a = at(48.1234567, 512.345), b = at(48.2, 513);
        a.setTime(1614942000000L);
        b.setTime(1614942001000L);
        tour.setTrackpoints(new ArrayList<>(Arrays.asList(a, b)));
        // Single-element arrays let the anonymous callback set results that the test reads later.
        final File[] result = new File[1];
        final boolean[] failed = new boolean[1];
        GPXExportInterface callback = new GPXExportInterface() {
            public void exportSucceeded(File gpxFile) { result[0] = gpxFile; }
            public void exportFailed() { failed[0] = true; }
        };
        new GPXExportTask(u.app, callback).execute(tour);
        for (int i = 0; i < 50 && result[0] == null; i++)
            u.waitReal(50);
        assertEquals(new File(new File(u.app.getCacheDir(), "gpxExport"), "Tour_1_am_See_05032021.gpx"), result[0]);

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(result[0]);
        Element gpx = doc.getDocumentElement();
        assertEquals("gpx", gpx.getTagName());
        assertEquals("1.1", gpx.getAttribute("version"));
        assertEquals("http://www.topografix.com/GPX/1/1", gpx.getAttribute("xmlns"));
        Element trk = (Element) gpx.getElementsByTagName("trk").item(0);
        assertEquals("Tour_1_am_See", trk.getElementsByTagName("name").item(0).getTextContent());
        assertEquals(1, trk.getElementsByTagName("trkseg").getLength());
        assertEquals(2, trk.getElementsByTagName("trkpt").getLength());
        Element pt = (Element) trk.getElementsByTagName("trkpt").item(0);
        assertEquals("48.123457", pt.getAttribute("lat"));
        assertEquals("11.000000", pt.getAttribute("lon"));
        assertEquals("512.35", pt.getElementsByTagName("ele").item(0).getTextContent());
        // The point time comes from the Location time and is written in UTC with a Z suffix.
        assertEquals("2021-03-05T11:00:00Z", pt.getElementsByTagName("time").item(0).getTextContent());
        assertEquals(0, pt.getElementsByTagName("speed").getLength());

        // a tour without a name is not written
        new GPXExportTask(u.app, callback).execute(new Tour());
        for (int i = 0; i < 50 && !failed[0]; i++)
            u.waitReal(50);
        assertTrue(failed[0]);

        // a track that can't be written is a failure: a file stands where its folder goes
        failed[0] = false;
        File folder = result[0].getParentFile();
        // The file and folder are deleted and a plain file is created in the folder's place, so
        // the export cannot create its folder.
        assertTrue(result[0].delete() && folder.delete() && folder.createNewFile());
        new GPXExportTask(u.app, callback).execute(tour);
        for (int i = 0; i < 50 && !failed[0]; i++)
            u.waitReal(50);
        assertTrue(failed[0]);
    }

    @Test
    public void aTourNameMustBeNewAndNotEmpty() {
        // "Park" starts later, so it is row 0 and is the tour renamed below.
        u.storeTour("Lake", System.currentTimeMillis() - 1000, 0, 1000, 0, 0, 0, 0);
        u.storeTour("Park", System.currentTimeMillis(), 0, 1000, 0, 0, 0, 0);
        ListView list = u.openTourList();
        list.getChildAt(0).findViewById(R.id.ivEdit).performClick();
        idle();
        // Both the empty name and an existing one bring up the invalid-name message.
        for (String refused : new String[]{"", "Lake"}) {
            u.name(refused);
            assertEquals(u.app.getString(R.string.tour_name_invalid), u.message());
            u.answer(AlertDialog.BUTTON_POSITIVE);
        }
        u.name("Sea");
        assertEquals(Arrays.asList("Sea", "Lake"), Arrays.asList(TourDatabaseHelper.getInstance(u.app).getTrackNames()));
    }

    @Test
    public void locationOffAsksBeforeTheStart() {
        shadowOf(u.lm).setLocationEnabled(false);
        tap(u.activity, R.id.iv_drivebar_middle);
        tap(u.activity, R.id.footerTourControl);
        assertEquals(u.app.getString(R.string.gps_off_tour_anyway), u.message());
        AlertDialog asked = u.dialog();
        // "No" leaves the same question as the latest dialog and starts no tour.
        u.answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(asked, u.dialog());
        assertNull(u.tours().getCurrentTour());

        tap(u.activity, R.id.footerTourControl);
        // With location off and "Yes" answered, the next question is the same no-wheels question
        // as with location on.
        u.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(u.app.getString(R.string.not_connected_at_tour_start), u.message());
    }
}
