package de.synevia.emotion_m25.service;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Basisklasse aller Aktivitäten innerhalb der Anwendung.
 *
 * Basisklasse aller Aktivitäten, um die Android Action Bar effizienter
 * zu verwalten.
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseFragment.OnTitleChangedListener {
    /**
     * Not referenced anywhere in this class.
     */
    private final static String specialChars = "-+/*!@#$%^&*()\"{}_[]|\\?/<>,.;:~";
    public final static String KEY_ACTIONBAR_TITLE = "actionbar_title";
    /**
     * Static and shared by all activities; getDisplayMetrics refreshes it on every call.
     */
    protected static DisplayMetrics DISPLAY_METRICS;

    /**
     * Set title (if specified) and show home button.
     *
     * @param savedInstanceState A map of saved application state data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title can come from the launching intent under KEY_ACTIONBAR_TITLE; null or empty
        // leaves the action bar title untouched.
        String actionBarTitle = getIntent().getStringExtra(KEY_ACTIONBAR_TITLE);
        if (actionBarTitle != null && actionBarTitle.length() > 0) {
            onTitleChanged(actionBarTitle);
        }
        enableHomeButton(true);
    }

    protected void enableHomeButton(boolean enable) {
        try {
            // This takes the support action bar, which a theme may not provide; the resulting
            // NullPointerException is caught and only printed, so the home button stays as it was.
            getSupportActionBar().setHomeButtonEnabled(enable);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTitleChanged(String title) {
        // An empty or null title falls back to the intent extra, which is how
        // setDefaultActionBarTitle restores the launch title.
        if (TextUtils.isEmpty(title)) {
            title = getIntent().getStringExtra(KEY_ACTIONBAR_TITLE);
        }
        if (title != null) {
            // Titles are always shown in upper case.
            getSupportActionBar().setTitle(title.toUpperCase());
        }
    }

    @Override
    public void onListNavigationItemChanged(int position) {
        try {
            // Throws IllegalStateException when the action bar is not in list navigation mode; the
            // call is then dropped.
            getSupportActionBar().setSelectedNavigationItem(position);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Return to the launch activity when the home button is pressed.
     *
     * @param item Menu item instance.
     * @return True, if the menu item is implemented.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Restarts the package's launch activity with CLEAR_TOP, so activities stacked
                // above it are finished instead of duplicated.
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fails in general. Use:
     * {@link BaseActivity#onListNavigationItemChanged(int)} instead.
     *
     * @param title The list navigation item title.
     */
    @Override
    public void onListNavigationItemChanged(String title) {
        // Subclasses using title-based navigation must override this; the base version always
        // throws.
        throw new IllegalStateException("You must override this method with " +
                                        "your own title match logic");
    }

    public DisplayMetrics getDisplayMetrics() {
        if (DISPLAY_METRICS == null) {
            DISPLAY_METRICS = new DisplayMetrics();
        }
        getWindowManager().getDefaultDisplay().getMetrics(DISPLAY_METRICS);
        return DISPLAY_METRICS;
    }
}
