/*
 * Static helpers that take a Context or a string: the app's private data directory path, a
 * blank-string test, and lookup of a string resource by its name.
 */
package com.melvanix.apps.animalwhistlerepeller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

public class Tools {
	private static final String TAG = Tools.class.getSimpleName();
	
	/**
	 * Returns the data directory path, or logs and returns an empty string if the package lookup
	 * fails.
	 */
	public static String getDataDir(Context context) throws Exception {
        String result = "";
        try {
           PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.applicationInfo.dataDir;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } 
        return result;
    }	
	
	/**
	 * True for null or whitespace-only input, false otherwise.
	 */
	public static Boolean isStringEmpty(String AValue) {
        Boolean result = false;
        try {
            if (AValue == null) {
                result =  true;
            } else if (AValue.trim().equals("")) {
                result = true;
            }
        } catch (Exception ex) {
            result = false;
        }
        return result;
    }

	public static String getStringResource(Context context, String s) {
		if("".equals(s))
			return "";
		
		String strMessage = "";		
		try{
			// getIdentifier returns 0 for an unknown name, getString then throws, and the empty
			// string is returned instead.
			int id = context.getResources().getIdentifier(s, "string", context.getPackageName());
			strMessage = context.getResources().getString(id);			
		}catch(Exception ex)
		{
			return strMessage;
		}			
		return strMessage;
		
	}	 
}
