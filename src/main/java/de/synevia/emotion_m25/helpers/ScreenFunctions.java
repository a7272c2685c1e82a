package de.synevia.emotion_m25.helpers;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Conversions between dp and pixels and the screen size, all from the resources' display metrics.
 */
public class ScreenFunctions {

    /**
     * Example: 20 dp at density 2 gives 40 px.
     */
    public static int pxFromDp(int dp, Context context)
    {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Example: 200 px at density 2 gives 100 dp.
     */
    public static int DpFromPx(int px, DisplayMetrics metrics)
    {
        return Math.round(px / metrics.density);
    }

    public static int getScreenWidthPxl(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenWidthDPs(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return DpFromPx(metrics.widthPixels, metrics);
    }

    public static int getScreenHeightDPs(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return DpFromPx(metrics.heightPixels, metrics);
    }
}
