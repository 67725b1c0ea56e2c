/*
 * Saves and reads single values in one private preferences file. The typed SharedPreferences call
 * is chosen from the runtime class of the value or default, and only Integer, Boolean, String,
 * Float and Long are handled.
 */
package com.welnotro.meter.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil
{
	private static final String FILE_NAME = "sharedPreferences";
	
	public static void setData(Context context, String dataKey ,Object dataValue){
		// The simple class name selects the editor call; a null dataValue throws
		// NullPointerException here, and an unhandled type such as Double writes nothing but still
		// commits.
		String typeName = dataValue.getClass().getSimpleName();
		SharedPreferences sharedPreferences=
				context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor =sharedPreferences.edit();
	    if(typeName.equals("Integer")){
	    	editor.putInt(dataKey, (Integer)dataValue) ;  		    	
	    }else if(typeName.equals("Boolean")){
	    	editor.putBoolean(dataKey, (Boolean)dataValue) ; 
	    }else if(typeName.equals("String")){
	    	editor.putString(dataKey, (String)dataValue) ; 
	    }else if(typeName.equals("Float")){
	    	editor.putFloat(dataKey, (Float)dataValue) ;    	
	    }else if(typeName.equals("Long")){
	    	editor.putLong(dataKey, (Long)dataValue) ;    	
	    }
	    // commit writes synchronously, so this call blocks until the preferences are saved.
	    editor.commit();
	}
	public static Object getData(Context context, String dataKey ,Object defaultValue) {
		// The default decides which getter runs, so a key must be read with a default of the same
		// type it was written with.
		String typeName = defaultValue.getClass().getSimpleName();
		SharedPreferences sharedPreferences=
				context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		if(typeName.equals("Integer")){
			return sharedPreferences.getInt(dataKey, (Integer)defaultValue);        	
	    }else if(typeName.equals("Boolean")){
	    	return sharedPreferences.getBoolean(dataKey, (Boolean)defaultValue);
	    }else if(typeName.equals("String")){
	    	return sharedPreferences.getString(dataKey, (String)defaultValue);
	    }else if(typeName.equals("Float")){
	    	return sharedPreferences.getFloat(dataKey, (Float)defaultValue);        	
	    }else if(typeName.equals("Long")){
	    	return sharedPreferences.getLong(dataKey, (Long)defaultValue);        	
	    }
		// Reached for any unhandled default type, which returns null rather than the default.
		return null;
    }
	
}
