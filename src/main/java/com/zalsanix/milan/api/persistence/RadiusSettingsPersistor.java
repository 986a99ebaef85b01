/*
 * Stores the user's search radius as an int in a private SharedPreferences file and reads it back.
 * LocationLoader reads the stored value once, when the instance is built.
 */
package com.zalsanix.milan.api.persistence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class persists and retrieves the search radius chosen by the user, in the units of
 * {@code RadiusValues}
 * 
 */
public class RadiusSettingsPersistor {
    /**
     * This is the name of the preferences file; the next constant is the key inside it.
     */
    private static final String MILAN_LIB_RADIUS_KEY = "MILAN_LIB_RADIUS_KEY";
    private static final String MILAN_LIB_RADIUS = "MILAN_LIB_RADIUS";
    /** The radius used until one is chosen, one of RadiusValues.RADIUS_VALUES. */
    private static final int DEFAULT_RADIUS = 10;
    
    public static boolean saveRadius(Context context, int radius){
        SharedPreferences.Editor editor =
            context.getSharedPreferences(MILAN_LIB_RADIUS_KEY, Context.MODE_PRIVATE).edit();

        editor.putInt(MILAN_LIB_RADIUS, radius);
        
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit(); 
    }
    
    public static int restoreRadius(Context context){
        // If no radius has been saved, 10 is returned.
        return context.getSharedPreferences(MILAN_LIB_RADIUS_KEY, Context.MODE_PRIVATE)
                .getInt(MILAN_LIB_RADIUS, DEFAULT_RADIUS);
    }
}
