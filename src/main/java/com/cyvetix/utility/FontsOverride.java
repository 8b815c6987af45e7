package com.cyvetix.utility;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Makes an asset font the app-wide default by putting it in place of one of Typeface's static
 * fonts ("DEFAULT", "SANS_SERIF", ...), which views without a font of their own then use.
 */
public class FontsOverride {

    private static final String TAG = FontsOverride.class.getSimpleName();

    /**
     * Loads the font at fontAssetPath and stores it in Typeface's static field
     * staticTypefaceFieldName. Where the platform does not let that field be replaced, the error is
     * logged and the system font stays.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetPath) {
        try {
            Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetPath);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, regular);
        } catch (Exception e) {
            Logger.e(TAG, "Could not set " + fontAssetPath + " as " + staticTypefaceFieldName + ": " + e);
        }
    }
}
