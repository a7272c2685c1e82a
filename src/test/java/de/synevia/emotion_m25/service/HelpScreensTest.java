/*
 * Walks the help screens of the main activity as a user reaches them, under Robolectric: side menu
 * Info, then one of the five info menu entries by position. Entries 0 and 1 start the manual and
 * first aid activities, which the tests pick up from the next started intent and build themselves;
 * entries 2 to 4 switch the main activity's fragment. Dialing, mail, web pages and PDFs are
 * checked through the started intents only. The dealer search uses GeocoderStandIn from the class
 * config and a map shadow whose static fields set the visible region and record markers and camera
 * target, while setLocation feeds a simulated location.
 */
package de.synevia.emotion_m25.service;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.ShadowMapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import de.synevia.emotion_m25.M25Application.MainModules;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.M25MainActivity.FragmentIndex;
import de.synevia.emotion_m25.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static de.synevia.emotion_m25.DriveStandIn.hold;
import static de.synevia.emotion_m25.DriveStandIn.idle;
import static org.robolectric.Shadows.shadowOf;

/**
 * The help screens as a user reaches them: side menu "Info" and the buttons of the info menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderStandIn.class)
public class HelpScreensTest {

    /**
     * Built anew in setUp for each test, so no screen state carries over between tests.
     */
    private M25MainActivity main;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(M25MainActivity.class).setup().get();
    }

    /** Side menu "Info", then (button >= 0) that button of the info menu. */
    private void openInfo(int button) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, MainModules.MODULE_INFO.ordinal(), 0);
        // Idling after the side menu click lays out the info menu, whose rows getChildAt can only
        // reach once drawn.
        idle();
        // A negative button stops at the info menu itself.
        if (button >= 0)
            ((ListView) main.findViewById(R.id.listInfoItems)).getChildAt(button).performClick();
        idle();
    }

    private Intent next() {
        // Each call takes one intent off the queue of started activities, so calls must follow the
        // clicks one for one; it gives null when none is left.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Grants the fine location permission before feeding the location, and stamps the fix with the
     * current time.
     */
    static void setLocation(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** The view of the main screen's fragment shown now. */
    private View shown() {
        // Fragments are tagged with their FragmentIndex ordinal as a string; this fails with a
        // null fragment if the shown one was never added under that tag.
        return main.getSupportFragmentManager().findFragmentByTag(Integer.toString(main.getActiveFragment().ordinal())).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void infoMenuOpensEachScreen() throws Exception {
        openInfo(-1);
        ListView list = main.findViewById(R.id.listInfoItems);
        // Five entries: manual, first aid, contact, dealer search and check list with helpers.
        assertEquals(5, list.getChildCount());
        assertEquals("Quick manual", text(list.getChildAt(0), R.id.tvName));
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.ivSymbol)).getDrawable());
        list.getChildAt(0).performClick();
        // Entries 0 and 1 start activities and leave the shown fragment alone.
        assertEquals(ManualActivity.class.getName(), next().getComponent().getClassName());
        list.getChildAt(1).performClick();
        assertEquals(FirstAidActivity.class.getName(), next().getComponent().getClassName());
        FragmentIndex[] screens = {FragmentIndex.GENERALCONTACTFRAGMENT, FragmentIndex.VENDORSEARCHFRAGMENT, FragmentIndex.PRHELPERSFRAGMENT};
        // Index i maps to screens[i - 2]; the menu is opened again each time because the previous
        // entry replaced it.
        for (int i = 2; i < 5; i++) {
            openInfo(i);
            assertEquals(screens[i - 2], main.getActiveFragment());
        }

        // the kept menu's view made anew lists the buttons again
        Fragment menu = main.getSupportFragmentManager().findFragmentByTag(Integer.toString(FragmentIndex.SERVICEMAINFRAGMENT.ordinal()));
        // Detach destroys the fragment's view and attach makes it again while the fragment object
        // stays; commitNow runs each step at once.
        main.getSupportFragmentManager().beginTransaction().detach(menu).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(menu).commitNow();
        assertEquals(5, ((ListView) menu.getView().findViewById(R.id.listInfoItems)).getAdapter().getCount());
    }

    @Test
    public void manual() throws Exception {
        openInfo(0);
        Intent intent = next();
        // Built from the intent the menu started, so the activity gets the extras the app sets.
        ManualActivity m = Robolectric.buildActivity(ManualActivity.class, intent).setup().get();
        idle();
        assertEquals("QUICK MANUAL", m.getSupportActionBar().getTitle().toString());
        ListView topics = m.findViewById(R.id.topicListView);
        assertEquals(3, topics.getChildCount());
        // The header starts the video player with the introduction video as its file extra.
        m.findViewById(R.id.header).performClick();
        assertEquals("https://www.vendor.example/videos/m25_introduction.mp4", shadowOf(m).getNextStartedActivity().getStringExtra("file"));
        // Topic 0's grid holds three pages, of which page 3 is a video.
        topics.performItemClick(topics.getChildAt(0), 0, 0);
        idle();
        ViewGroup grid = m.findViewById(R.id.previewGrid);
        assertEquals(3, grid.getChildCount());
        // a video page plays its video
        ((android.widget.GridView) grid).performItemClick(grid.getChildAt(2), 2, 2);
        Intent video = shadowOf(m).getNextStartedActivity();
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        assertEquals("https://www.vendor.example/videos/m25_mounting.mp4",
                shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());
        // page 2 of the grid, its link to "Charging" page 2 and back
        ((android.widget.GridView) grid).performItemClick(grid.getChildAt(1), 1, 1);
        idle();
        ViewPager pager = m.findViewById(R.id.pager);
        assertEquals("Switching on", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        // Pages are tagged with their position, so tag 1 is the page view shown.
        pager.findViewWithTag(1).findViewById(R.id.linkButton).performClick();
        idle();
        assertEquals("Charge level", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        m.onBackPressed();
        idle();
        assertEquals("Switching on", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        // back to page 1 by a tap on the title indicator's left, then a tap into the page's zoom area
        m.findViewById(R.id.indicator).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertEquals("The wheels", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        DetailImageView image = pager.findViewWithTag(0).findViewById(R.id.image);
        int[] at = new int[2];
        image.getLocationOnScreen(at);
        // The image's centre in screen coordinates; a down and an up 10 ms apart at one point make
        // a tap.
        float x = at[0] + image.getWidth() / 2f, y = at[1] + image.getHeight() / 2f;
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        assertTrue(image.isZoomedToArea());
        // the topic spinner of the toolbar
        Toolbar toolbar = m.findViewById(R.id.my_awesome_toolbar);
        Spinner spinner = null;
        // The toolbar's spinner has no id, so it is found by type among the toolbar's children.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof Spinner)
                spinner = (Spinner) toolbar.getChildAt(i);
        // Two entries; choosing the second moves the pager to its first page.
        assertEquals(2, spinner.getAdapter().getCount());
        spinner.setSelection(1);
        idle();
        assertEquals("Plugging in the charger", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        // the safety information topic is HTML
        ManualActivity m2 = Robolectric.buildActivity(ManualActivity.class, intent).setup().get();
        topics = m2.findViewById(R.id.topicListView);
        topics.performItemClick(topics.getChildAt(2), 2, 2);
        idle();
        // The WebView's last loaded data is base64-encoded here, so it is decoded before
        // searching.
        String html = new String(Base64.decode(shadowOf((WebView) m2.findViewById(R.id.mywebview)).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html.contains("<h2>Safety information</h2>"));
    }

    @Test
    public void firstAid() throws Exception {
        openInfo(1);
        Intent intent = next();
        FirstAidActivity fa = Robolectric.buildActivity(FirstAidActivity.class, intent).setup().get();
        // The pause lets the code list fill before it is counted.
        hold(300);
        ListView codes = fa.findViewById(R.id.errorCodeListView);
        assertEquals(9, codes.getAdapter().getCount());
        assertNotNull(((ImageView) codes.getChildAt(0).findViewById(R.id.errorCodeListImage)).getDrawable());
        fa.findViewById(R.id.callSyneviaButton).performClick();
        assertEquals("tel:+49 7000 1234560", shadowOf(fa).getNextStartedActivity().getDataString());
        fa.findViewById(R.id.emailSyneviaButton).performClick();
        assertEquals("service@vendor.example", shadowOf(fa).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        fa.findViewById(R.id.websiteSyneviaButton).performClick();
        assertEquals("https://www.vendor.example", shadowOf(fa).getNextStartedActivity().getDataString());
        // Row 2 holds code 3; the longer pause lets the detail view open and fill.
        codes.performItemClick(codes.getChildAt(2), 2, 2);
        hold(1500);
        assertEquals("Code 3: Battery empty", text(fa.getWindow().getDecorView(), R.id.singleErrorCodeValue));
        assertEquals("The battery voltage is too low for assisted driving.", text(fa.getWindow().getDecorView(), R.id.singleDescriptionValue));
        assertTrue(text(fa.getWindow().getDecorView(), R.id.singleSolutionValue).startsWith("Charge the battery"));
        assertNotNull(((ImageView) fa.findViewById(R.id.errorCodeImageView)).getDrawable());
        // the service button returns to the main screen's contact screen
        fa.findViewById(R.id.serviceButton).performClick();
        assertTrue(fa.isFinishing());
        shadowOf(main).receiveResult(intent, shadowOf(fa).getResultCode(), shadowOf(fa).getResultIntent());
        idle();
        assertEquals(FragmentIndex.GENERALCONTACTFRAGMENT, main.getActiveFragment());
    }

    @Test
    public void contact() throws Exception {
        openInfo(2);
        main.findViewById(R.id.callSyneviaButton).performClick();
        // The call button dials, while the call-back button opens the web site.
        assertEquals(Intent.ACTION_DIAL, next().getAction());
        main.findViewById(R.id.callBackButton).performClick();
        assertEquals("https://www.vendor.example", next().getDataString());
        main.findViewById(R.id.emailSyneviaButton).performClick();
        Intent mail = next();
        assertEquals("e-motion M25: please call me back", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("please call me back"));
        main.findViewById(R.id.btnForeignVendors).performClick();
        idle();
        assertEquals(FragmentIndex.FOREIGNVENDORLISTFRAGMENT, main.getActiveFragment());
    }

    @Test
    @Config(shadows = ShadowMapView.class)
    public void dealerSearch() throws Exception {
        // Location and geocoder places are set before the screen opens, so its first position is
        // already known.
        setLocation(48.15, 11.55);
        GeocoderStandIn.setPlaces(GeocoderStandIn.place("Augsburg", "86150", "DE", 48.37, 10.9),
                GeocoderStandIn.place("Salzburg", "5020", "AT", 47.8, 13.04));
        // the map the screen gets through MapView.getMapAsync shows Bavaria
        ShadowMapView.visibleRegion = new LatLngBounds(new LatLng(47.5, 10.5), new LatLng(49, 12));
        openInfo(3);
        hold(300);
        VendorSearchFragment f = (VendorSearchFragment) main.getSupportFragmentManager()
                .findFragmentByTag(Integer.toString(FragmentIndex.VENDORSEARCHFRAGMENT.ordinal()));
        // Called directly because the map shadow never moves its camera; the dealers in the
        // visible region then appear as two markers.
        f.onCameraChange(null);
        hold(500);
        assertEquals(2, ShadowMapView.MARKERS.size());
        assertEquals(new LatLng(48.1372, 11.5755), ShadowMapView.MARKERS.get(0).getPosition());
        // info panel of the dealer in Munich, made my dealer
        f.onMarkerClick(ShadowMapView.MARKERS.get(0));
        assertEquals("Sanitätshaus Beispiel\nMarienplatz 1, 80331 München", text(main.getWindow().getDecorView(), R.id.address));
        // From the location to the first dealer is about 1.4 km north-south and 1.9 km east-west,
        // about 2.4 km in all, shown as 2 km.
        assertEquals("2 km", text(main.getWindow().getDecorView(), R.id.distance));
        main.findViewById(R.id.callButton).performClick();
        assertEquals("tel:+49 89 0000001", next().getDataString());
        main.findViewById(R.id.websiteButton).performClick();
        assertEquals("http://www.beispiel-reha.example", next().getDataString());
        main.findViewById(R.id.favButton).performClick();
        // Once this dealer is the favourite the button hides, and its id 1 is saved.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.favButton).getVisibility());
        assertEquals(1, ServiceFeatures.getFavoriteVendor(main).getId());
        // another dealer replaces it after a confirmation
        f.onMarkerClick(ShadowMapView.MARKERS.get(1));
        main.findViewById(R.id.favButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Replace your dealer with this one?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(4, ServiceFeatures.getFavoriteVendor(main).getId());
        // search by post code, locate me
        EditText search = main.findViewById(R.id.searchField);
        search.setText("86150");
        // The post code goes through the geocoder, and the camera moves to the place it returns.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        hold(300);
        assertEquals(new LatLng(48.37, 10.9), ShadowMapView.cameraTarget);
        // Locate me moves the camera back to the simulated location.
        main.findViewById(R.id.locateMeButton).performClick();
        idle();
        assertEquals(new LatLng(48.15, 11.55), ShadowMapView.cameraTarget);
        // outside Germany the foreign list
        setLocation(47.81, 13.05);
        hold(300);
        assertEquals(FragmentIndex.FOREIGNVENDORLISTFRAGMENT, main.getActiveFragment());
    }

    @Test
    public void foreignDealers() throws Exception {
        // The location lies in Switzerland, so the nearest dealer shown above the list is the
        // Swiss one.
        setLocation(47.4, 8.5);
        openInfo(2);
        main.findViewById(R.id.btnForeignVendors).performClick();
        idle();
        ListView list = main.findViewById(R.id.lvForeignVendors);
        // The rows are ordered by country, and one country has two dealers.
        String[] countries = {"Frankreich", "Niederlande", "Österreich", "Österreich", "Schweiz"};
        for (int i = 0; i < countries.length; i++)
            assertEquals(countries[i], text(list.getAdapter().getView(i, null, list), R.id.tvVendorCountry));
        View nearest = main.findViewById(R.id.nextVendor);
        assertEquals("Mobilität Zürich AG", text(nearest, R.id.tvVendorName));
        // Row 1 opens the contact screen of that dealer, which has no phone, so the call button is
        // gone.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        assertEquals(FragmentIndex.FOREIGNCONTACTFRAGMENT, main.getActiveFragment());
        assertEquals("Rolstoel Amsterdam", text(shown(), R.id.tvVendorName));
        assertEquals(View.GONE, shown().findViewById(R.id.callVendorButton).getVisibility());
        shown().findViewById(R.id.emailVendorButton).performClick();
        assertEquals("info@rolstoel.example", next().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        shown().findViewById(R.id.websiteVendorButton).performClick();
        assertEquals("http://www.rolstoel.example", next().getDataString());
        // the nearest one's contact screen
        main.showFragment(FragmentIndex.FOREIGNVENDORLISTFRAGMENT, false);
        idle();
        nearest.performClick();
        idle();
        assertEquals("Mobilität Zürich AG", text(shown(), R.id.tvVendorName));
        // The nearest dealer has a phone but no mail address, the reverse of the previous one.
        assertEquals(View.VISIBLE, shown().findViewById(R.id.callVendorButton).getVisibility());
        assertEquals(View.GONE, shown().findViewById(R.id.emailVendorButton).getVisibility());
    }

    @Test
    public void checklistAndHelpers() throws Exception {
        openInfo(4);
        assertEquals("Travel checklist", text(main.getWindow().getDecorView(), R.id.tvFlyWithEfix));
        // The energy calculation block starts hidden.
        assertEquals(View.GONE, main.findViewById(R.id.containerEnergyCalc).getVisibility());
        main.findViewById(R.id.ivArrow3).performClick();
        assertEquals("https://www.vendor.example/lithium-ion-batteries", next().getDataString());
        main.findViewById(R.id.tvFlyWithEfix).performClick();
        idle();
        assertEquals(FragmentIndex.CHECKLISTFRAGMENT, main.getActiveFragment());
        assertEquals("TRAVEL CHECKLIST", text(main.getWindow().getDecorView(), R.id.checkListTitle));
        ViewGroup items = main.findViewById(R.id.checkListItemContainer);
        // Five items; container children without a check box are skipped.
        CheckBox[] boxes = new CheckBox[5];
        int n = 0;
        for (int i = 0; i < items.getChildCount(); i++)
            if (items.getChildAt(i).findViewById(R.id.checkBox) != null)
                boxes[n++] = items.getChildAt(i).findViewById(R.id.checkBox);
        assertEquals("Tell the airline about the lithium-ion batteries", boxes[1].getText().toString());
        boxes[1].performClick();
        boxes[3].performClick();
        // Each click saves at once: the states become 0 or 1 joined by commas under list_travel.
        assertEquals("0,1,0,1,0", main.getSharedPreferences("pref_key_filename", Context.MODE_PRIVATE).getString("list_travel", null));
        main.findViewById(R.id.checkListButtonReset).performClick();
        assertEquals("0,0,0,0,0", main.getSharedPreferences("pref_key_filename", Context.MODE_PRIVATE).getString("list_travel", null));
        assertTrue(!boxes[1].isChecked());
        // the info button of an item opens its PDF through the FileProvider
        assertEquals(View.GONE, items.getChildAt(1).findViewById(R.id.infoButton).getVisibility());
        ((View) boxes[1].getParent()).findViewById(R.id.infoButton).performClick();
        Intent pdf = next();
        // The PDF is shared as a FileProvider content URI, and the length check shows it was
        // written to the app's files directory first.
        assertEquals("content://de.synevia.fileprovider_emotion_m25/files/battery_air_travel.pdf", pdf.getDataString());
        assertEquals("application/pdf", pdf.getType());
        assertTrue(new File(main.getFilesDir(), "battery_air_travel.pdf").length() > 0);
    }
}
