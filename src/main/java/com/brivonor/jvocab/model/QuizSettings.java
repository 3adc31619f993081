/*
 * Holds quiz options read from the default shared preferences, with defaults set in code. reload
 * reads each option and clamps or replaces invalid values. It returns true if any value differs
 * from the one held before. resetDefaults restores the in-code defaults without touching
 * preferences.
 */
package com.brivonor.jvocab.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brivonor.jvocab.R;
import com.brivonor.jvocab.romaji.Strings;

public class QuizSettings {
	
    private boolean randomOrder = false;
    /**
     * Answer choices per question; only 4 or 6 survive loading.
     */
    private int variants = 6;
    private int repeats = 5;

    private int windowSize = 10;

    private boolean loadRandomOrder(Context context, SharedPreferences prefs) {
    	boolean result = false;
    	if (context != null && prefs != null) {
    		boolean previous = randomOrder;
    		randomOrder = prefs.getBoolean(
    				context.getString(R.string.optionRandom), 
    				false);
    		result = randomOrder != previous;
    	}
    	return result;
    }

    private boolean loadVariants(Context context, SharedPreferences prefs) {
    	boolean result = false;
    	if (context != null && prefs != null) {
    		int previous = variants;
    		variants = Strings.parseIntOrZero(
					prefs.getString(
		    			context.getString(R.string.optionVariants), 
		    			context.getString(R.string.defaulVariants)));
    		// Any other parsed value falls back to 6; for example, a stored "5" becomes 6.
    		if (!(variants == 4 || variants == 6))
    			variants = 6;
    		result = variants != previous;
    	}
    	return result;
    }
    

    private boolean loadRepeats(Context context, SharedPreferences prefs) {
    	boolean result = false;
    	if (context != null && prefs != null) {
    		int previous = repeats;
    		repeats = Strings.parseIntOrZero(
					prefs.getString(
		    			context.getString(R.string.optionRepeats), 
		    			Integer.toString(5)));
    		// Repeats stays at least 1; for example, a stored "0" becomes 1.
    		repeats = Math.max(repeats, 1);
    		result = repeats != previous;
    	}
    	return result;
    }
    
    private boolean loadWindowSize(Context context, SharedPreferences prefs) {
    	boolean result = false;
    	if (context != null && prefs != null) {
    		int previous = windowSize;
    		windowSize = Strings.parseIntOrZero(
    				prefs.getString(
    						context.getString(R.string.optionWindow), 
    						Integer.toString(10)));
    		// The window holds at least 5; for example, a stored "3" becomes 5.
    		windowSize = Math.max(windowSize, 5);
    		result = windowSize != previous;
    	}
    	return result;
    }

    public boolean isRandomOrder() {
    	return randomOrder;
    }
    
    public boolean reload(Context context) {
    	boolean result = false;
		if (context != null) {
			boolean changed = false;
			SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(context);
			// Each loader call comes before the ||, so every option is reloaded even after an
			// earlier one changed. With the operands swapped, short-circuiting would skip the
			// later loads.
			changed = loadRandomOrder(context, prefs) || changed;
			changed = loadVariants(context, prefs) || changed;
			changed = loadRepeats(context, prefs) || changed;
			changed = loadWindowSize(context, prefs) || changed;
			result = changed;
		}
		return result;
	}

    public int getVariants() {
		return variants;
	}
    
    public int getRepeats() {
		return repeats;
	}

	public int getWindowSize() {
		return windowSize;
	}
	
	

	/**
	 * Restores the field-initializer values; a later reload reports a change wherever preferences
	 * differ from them.
	 */
	public void resetDefaults() {
		randomOrder = false;
	    variants = 6;
	    repeats = 5;
	    windowSize = 10;		
	}
}
