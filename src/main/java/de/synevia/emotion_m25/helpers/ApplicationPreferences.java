package de.synevia.emotion_m25.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import de.synevia.emotion_m25.R;

/**
 * String access to the app's private preference file named by R.string.pref_key_filename, the
 * same file other classes open directly.
 */
public class ApplicationPreferences {

    private Context mContext;

    public ApplicationPreferences(Context context) {
        mContext = context;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(mContext.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when the key is absent, never null.
     */
    public String getStringPreference(String key) {
        return getPreferences().getString(key, "");
    }

    /**
     * commit writes synchronously, so the value is stored before this returns.
     */
    public void saveStringPreference(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        editor.commit();
    }
}
