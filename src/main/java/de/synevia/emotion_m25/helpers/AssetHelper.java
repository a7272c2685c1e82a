package de.synevia.emotion_m25.helpers;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads files from the app's assets, as plain text or parsed from JSON into a bean of type T.
 */
public class AssetHelper<T> {

    private static final String TAG = "AssetHelper";

    private Context mContext;

    public AssetHelper(Context context) {
        mContext = context;
    }

    /**
     * Parses the JSON asset into an object of the given class. Returns null when the asset is
     * missing or cannot be parsed.
     */
    public T getContent(String assetName, Class<? extends T> clazz) {
        String json = readTextFile(assetName);
        if (json.isEmpty())
            return null;
        try {
            return new Gson().fromJson(json, clazz);
        } catch (Exception e) {
            Log.e(TAG, "Could not parse " + assetName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns the whole asset as UTF-8 text, or "" when it cannot be read.
     */
    public String readTextFile(String asset) {
        StringBuilder sb = new StringBuilder();
        try {
            InputStream is = mContext.getAssets().open(asset);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
            reader.close();
        } catch (Exception e) {
            Log.e(TAG, "Could not read asset " + asset + ": " + e.getMessage());
            return "";
        }
        return sb.toString();
    }
}
