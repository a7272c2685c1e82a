/*
 * Robolectric tests of the personal data form. Before each test the main activity is started and
 * the form is opened from the settings module, and after each test the activity is torn down.
 * Fields are found by their tag inside the form wrapper and are filled by appending to their text,
 * so the input filters run just as they would for typing or pasting. The tests check three things:
 * that leaving the form writes each field to the preferences file, that stored values show again
 * when the form reopens, and which characters the phone, mobile and post code filters keep.
 */
package de.synevia.emotion_m25.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static de.synevia.emotion_m25.DriveStandIn.menu;

/**
 * The personal data form, opened from the settings screen of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalDataFragmentTest {

    /**
     * Kept so close() can pause, stop and destroy the activity, which gives each test a fresh one.
     */
    private ActivityController<M25MainActivity> controller;
    private M25MainActivity activity;

    @Before
    public void openForm() {
        // setup() takes the activity through create, start and resume, so its views can be looked
        // up at once.
        controller = Robolectric.buildActivity(M25MainActivity.class).setup();
        activity = controller.get();
        openMyData();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void openMyData() {
        menu(activity, M25Application.MainModules.MODULE_SETTINGS);
        activity.findViewById(R.id.tvMyData).performClick();
        // Moves the main looper clock on by 600 ms, which runs the work posted within that span,
        // such as the switch to the form fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private EditText field(String id) {
        // Each form row carries its key as a tag, and the row's own input view holds the text.
        return activity.findViewById(R.id.formWrapper).findViewWithTag(id).findViewById(R.id.input);
    }

    /** Types the text one key at a time, or pastes it in one piece. */
    private String type(String id, String text, boolean paste) {
        EditText input = field(id);
        // Clearing first lets one field be typed into several times, as phoneAndPostCodeFilters
        // does with the mobile field.
        input.setText("");
        // A paste appends the whole string as one change, so one bad character rejects all of it:
        // "0170 555" pasted gives "". Typing appends one character at a time, so only the bad ones
        // are dropped.
        if (paste)
            input.getText().append(text);
        else
            for (char c : text.toCharArray())
                input.getText().append(String.valueOf(c));
        return input.getText().toString();
    }

    @Test
    public void formIsSavedWhenLeftAndShownAgain() {
        assertEquals(M25MainActivity.FragmentIndex.PERSONALDATAFRAGMENT, activity.getActiveFragment());
        type("firstname", "Anna", false);
        type("plz", "10115", false);
        type("phone", "+49/30123", false);
        // Leaving for the cockpit is what writes the form; the asserts read the values straight
        // from the preferences file.
        menu(activity, M25Application.MainModules.MODULE_COCKPIT);

        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        assertEquals("Anna", prefs.getString(activity.getString(R.string.pref_key_personal_data_firstname), null));
        assertEquals("10115", prefs.getString(activity.getString(R.string.pref_key_personal_data_plz), null));
        assertEquals("+49/30123", prefs.getString(activity.getString(R.string.pref_key_personal_data_phone), null));

        // commit() writes synchronously, so the city is in place before the form reopens and reads
        // it.
        prefs.edit().putString(activity.getString(R.string.pref_key_personal_data_city), "Berlin").commit();
        openMyData();
        assertEquals("Anna", field("firstname").getText().toString());
        assertEquals("Berlin", field("city").getText().toString());
    }

    @Test
    public void everyFieldTheContactMailReadsIsSaved() {
        // These seven keys must all be stored as empty strings even though nothing was typed. A
        // missing key would return the null default and fail.
        int[] keys = {R.string.pref_key_personal_data_firstname, R.string.pref_key_personal_data_name,
                R.string.pref_key_personal_data_plz, R.string.pref_key_personal_data_city,
                R.string.pref_key_personal_data_country, R.string.pref_key_personal_data_phone,
                R.string.pref_key_personal_data_mobile};
        menu(activity, M25Application.MainModules.MODULE_COCKPIT);
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        for (int key : keys)
            assertEquals(activity.getString(key), "", prefs.getString(activity.getString(key), null));
    }

    @Test
    public void phoneAndPostCodeFilters() {
        // When typed, spaces and brackets are dropped, while digits, the plus sign and the slash
        // stay.
        assertEquals("+4930/123", type("phone", "+49 (30)/123", false));
        assertEquals("0170/555", type("mobile", "0170/555a", false));
        assertEquals("", type("mobile", "0170 555", true));
        assertEquals("0170/555", type("mobile", "0170/555", true));
        // The post code keeps only digits when typed. A paste with a trailing space is refused
        // whole.
        assertEquals("10115", type("plz", "D-10115+", false));
        assertEquals("", type("plz", "10115 ", true));
        // The name field passes umlauts, hyphen, space and digit unchanged.
        assertEquals("Müller-Lüdenscheidt 1", type("name", "Müller-Lüdenscheidt 1", true));
        assertEquals(InputType.TYPE_CLASS_PHONE, field("plz").getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field("email").getInputType());
    }
}
