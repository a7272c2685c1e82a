package de.synevia.emotion_m25.helpers;

import android.content.Context;

public class SizeHelpers {

    /**
     * Example: 10 dp at density 1.5 gives 15 px.
     */
    public static float convertDpToPixel(float dp, Context context)
    {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
