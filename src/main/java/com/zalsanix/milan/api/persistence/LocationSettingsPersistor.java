/*
 * Stores and reads back location values in one private SharedPreferences file, through static
 * methods that all go through obtainSharedPreferences. Every save opens its own editor and calls
 * commit, which writes synchronously and returns whether the write succeeded. Coordinates are kept
 * as strings made by String.valueOf and read back with Double.valueOf, so a saved double comes
 * back unchanged, while text values are stored as given. Restores work in any call order: a key
 * that was never saved yields -999.0 for coordinates and the empty string for text.
 */
package com.zalsanix.milan.api.persistence;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class will have functionality to persist and retrieve location data
 * For example, once gps coordinates are obtained, they can be saved and restored using the 
 * methods of {@code LocationSettingsPersistor}
 * 
 */
public class LocationSettingsPersistor {
    private static final String MILAN_LIB_LOCATION_KEY = "MILAN_LIB_LOCATION_KEY";
    private static final String MILAN_LIB_LATITUDE = "MILAN_LIB_LATITUDE";
    private static final String MILAN_LIB_LONGITUDE = "MILAN_LIB_LONGITUDE";
    private static final String MILAN_LIB_ADDRESS = "MILAN_LIB_ADDRESS";
    private static final String MILAN_LIB_STATE = "MILAN_LIB_STATE";
    private static final String MILAN_LIB_AREA = "MILAN_LIB_AREA";
    private static final String MILAN_LIB_CITY = "MILAN_LIB_CITY";
    private static final String MILAN_LIB_CITIES = "MILAN_LIB_CITIES";
    
    /**
     * Both coordinates go into a single commit, unlike saveLatitude followed by saveLongitude,
     * which makes two separate writes.
     */
    public static boolean saveLatitudeAndLongitude(Context context, double latitude, double longitude){
        SharedPreferences.Editor editor =
            obtainSharedPreferences(context).edit();

        String latString = String.valueOf(latitude);
        String lngString = String.valueOf(longitude);
        
        editor.putString(MILAN_LIB_LATITUDE, latString);
        editor.putString(MILAN_LIB_LONGITUDE, lngString);
        
        return editor.commit(); 
    }
    
    public static boolean saveLatitude(Context context, double latitude){
        SharedPreferences.Editor editor =
            obtainSharedPreferences(context).edit();

        String latString = String.valueOf(latitude);
        
        editor.putString(MILAN_LIB_LATITUDE, latString);
        
        return editor.commit(); 
    }
    
    public static boolean saveLongitude(Context context, double longitude){
        SharedPreferences.Editor editor =
            obtainSharedPreferences(context).edit();

        String lngString = String.valueOf(longitude);
        
        editor.putString(MILAN_LIB_LONGITUDE, lngString);
        
        return editor.commit(); 
    }
    
    /**
     * A null address removes the key in SharedPreferences, so restoreAddress then returns the
     * empty default.
     */
    public static boolean saveAddress(Context context, String address){
        SharedPreferences.Editor editor =
            obtainSharedPreferences(context).edit();

        editor.putString(MILAN_LIB_ADDRESS, address);
        
        return editor.commit(); 
    }
    
    public static boolean saveState(Context context, String state){
        SharedPreferences.Editor editor =
            obtainSharedPreferences(context).edit();

        editor.putString(MILAN_LIB_STATE, state);
        
        return editor.commit(); 
    }
    
    public static boolean saveArea(Context context, String area){
        SharedPreferences.Editor editor =
            obtainSharedPreferences(context).edit();

        editor.putString(MILAN_LIB_AREA, area);
        
        return editor.commit(); 
    }
    
    public static boolean saveCity(Context context, String city){
        SharedPreferences.Editor editor =
            obtainSharedPreferences(context).edit();

        editor.putString(MILAN_LIB_CITY, city);
        
        return editor.commit(); 
    }
    
    public static boolean saveCities(Context context, String[] cities){
        SharedPreferences.Editor editor =
            obtainSharedPreferences(context).edit();

        // For example, {"North", "South"} is stored as "North_South"; an empty array stores the
        // empty string.
        StringBuilder sb = new StringBuilder();
        
        // joined with "_" so restoreCities can split them again
        for(int i = 0; i < cities.length; i++){  
            if(i == cities.length - 1){
                sb.append(cities[i]);
            }
            else{  
                sb.append(cities[i] + "_");
            }
        }
        
        editor.putString(MILAN_LIB_CITIES, sb.toString());

        return editor.commit(); 
    }
    
    public static double restoreLatitude(Context context){
        // The -999 default is parsed like a stored value, so a caller sees -999.0 when no latitude
        // was saved; a stored string that is not a number makes Double.valueOf throw
        // NumberFormatException.
        return Double.valueOf(
                obtainSharedPreferences(
                context).getString(MILAN_LIB_LATITUDE, "-999"));
    }
    
    public static double restoreLongitude(Context context){
        return Double.valueOf(
                obtainSharedPreferences(
                context).getString(MILAN_LIB_LONGITUDE, "-999"));
    }
    
    public static String restoreAddress(Context context){
        return obtainSharedPreferences(context).getString(MILAN_LIB_ADDRESS, "");
    }
    
    public static String restoreState(Context context){
        return obtainSharedPreferences(context).getString(MILAN_LIB_STATE, "");
    }
    
    public static String restoreArea(Context context){
        return obtainSharedPreferences(context).getString(MILAN_LIB_AREA, "");
    }
    
    public static String restoreCity(Context context){
        return obtainSharedPreferences(context).getString(MILAN_LIB_CITY, "");
    }
    
    public static String[] restoreCities(Context context){
        String citiesString = obtainSharedPreferences(context).getString(MILAN_LIB_CITIES, "");
        // split drops trailing empty strings and has no escaping: "North_South" returns two names,
        // and a city name containing "_" comes back as several. When nothing was saved, or an
        // empty array was saved, the result is one empty string.
        return citiesString.split("_");
    }
    
    /**
     * Every method here reads and writes through this same file name and MODE_PRIVATE, which keeps
     * the file to the calling application.
     */
    public static SharedPreferences obtainSharedPreferences(Context context){
        return context.getSharedPreferences(MILAN_LIB_LOCATION_KEY,
                Context.MODE_PRIVATE);
    }
}
