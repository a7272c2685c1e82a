/*
 * Tests the rules the help screens rest on, under Robolectric: how the manual activity reads its
 * link extra, how ServiceFeatures saves and reads check list states, and the call-back mail text
 * built from shared preferences. Screens are reached as a user would: the main activity, the info
 * module, then an info menu entry by its position. After each step the main looper is idled, so
 * posted work has run before anything is asserted.
 */
package de.synevia.emotion_m25.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import de.synevia.emotion_m25.M25Application.MainModules;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the help screens rest on: the manual's links, the saved check list and the call-back
 * mail.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpRulesTest {

    /**
     * The application's context reaches the same preference file as the activities.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The link goes in as an intent extra; idling afterwards lets the pager settle on the page the
     * link names.
     */
    private ManualActivity manualAt(String link) {
        Intent intent = new Intent(context, ManualActivity.class).putExtra(ManualActivity.INTENT_EXTRA_LINK, link);
        ManualActivity m = Robolectric.buildActivity(ManualActivity.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return m;
    }

    @Test
    public void manualOpensAtItsLink() {
        // The number after the colon picks the page within the topic; here 1 opens the charge
        // level page.
        ManualActivity m = manualAt("charging:1");
        ViewPager pager = m.findViewById(R.id.pager);
        assertEquals("Charge level", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        // opened at a page, back leaves the manual
        m.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Opened straight at a page, back finishes the activity instead of showing the topic's
        // grid.
        assertTrue(m.isFinishing());
        // a bad or missing page opens the whole topic
        for (String link : new String[]{"charging:x", "charging"}) {
            GridView grid = manualAt(link).findViewById(R.id.previewGrid);
            assertEquals(2, grid.getAdapter().getCount());
        }
    }

    private M25MainActivity mainAt(int infoButton) {
        M25MainActivity main = Robolectric.buildActivity(M25MainActivity.class).setup().get();
        main.selectModule(MainModules.MODULE_INFO);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((ListView) main.findViewById(R.id.listInfoItems)).getChildAt(infoButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void checkListStateRoundTrip() {
        // Entry 4 of the info menu is the check list and helpers screen.
        M25MainActivity main = mainAt(4);
        // A list never saved reads as null, not as an all-false array.
        assertNull(ServiceFeatures.readCheckList(main, "travel"));
        ServiceFeatures.writeCheckList(main, "travel", new boolean[]{true, false, true});
        assertArrayEquals(new boolean[]{true, false, true}, ServiceFeatures.readCheckList(main, "travel"));
        // a state saved before the list grew checks the items it has
        main.findViewById(R.id.tvFlyWithEfix).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Boolean> checked = new ArrayList<>();
        android.view.ViewGroup items = main.findViewById(R.id.checkListItemContainer);
        // Container children without a check box are skipped, so the collected states line up with
        // the items.
        for (int i = 0; i < items.getChildCount(); i++) {
            CheckBox box = items.getChildAt(i).findViewById(R.id.checkBox);
            if (box != null)
                checked.add(box.isChecked());
        }
        assertEquals(List.of(true, false, true, false, false), checked);
    }

    private String callBackMail(M25MainActivity main) {
        main.findViewById(R.id.emailSyneviaButton).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        // Only the first recipient is checked; the mail text is returned for the callers to
        // compare.
        assertEquals("service@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        return mail.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void callBackMailText() {
        M25MainActivity main = mainAt(2);
        // With nothing saved every wheel and dealer field reads Unknown, the address line stays
        // blank and the names are bracketed placeholders.
        assertEquals("Hello,\n\nplease call me back.\n\nSerial number left wheel: Unknown\nSerial number right wheel: Unknown\n"
                + "Software version left wheel: Unknown\nSoftware version right wheel: Unknown\nExtra functions purchased: No\n"
                + "Address:   \nPhone: (Unknown)\nMy dealer: Unknown\n\nKind regards\n[First name] [Last name]", callBackMail(main));
        // The file name comes from a string resource and each key is pref_key_ followed by the
        // field name.
        SharedPreferences.Editor prefs = context.getSharedPreferences(context.getString(R.string.pref_key_filename), Context.MODE_PRIVATE).edit();
        String[][] values = {{"serial_lw", "M25L0001"}, {"serial_rw", "M25R0002"}, {"swVersion_lw", "3.2.0"}, {"swVersion_rw", "3.2.1"},
                {"personal_data_firstname", "Max"}, {"personal_data_name", "Muster"}, {"personal_data_plz", "80331"},
                {"personal_data_city", "München"}, {"personal_data_country", "Deutschland"}, {"personal_data_phone", "089 123"},
                {"personal_data_mobile", ""}};
        for (String[] v : values)
            prefs.putString("pref_key_" + v[0], v[1]);
        // All puts share one editor, so this commit writes them together before the second mail is
        // built.
        prefs.putInt(context.getString(R.string.pref_key_vendor_id), 2).commit();
        // The address joins post code, city and country with spaces, the phone line shows the
        // landline number, and vendor id 2 resolves to that dealer's name and address.
        assertEquals("Hello,\n\nplease call me back.\n\nSerial number left wheel: M25L0001\nSerial number right wheel: M25R0002\n"
                + "Software version left wheel: 3.2.0\nSoftware version right wheel: 3.2.1\nExtra functions purchased: No\n"
                + "Address: 80331 München Deutschland\nPhone: 089 123\nMy dealer: Firma Reha-Technik Muster, Unter den Linden 10, 10117 Berlin\n\n"
                + "Kind regards\nMax Muster", callBackMail(main));
    }
}
