/*
 * Activity with no behaviour beyond the platform Activity defaults.
 */
package com.meldeto.ui.activity;

import android.app.Activity;

public class Empty extends Activity {
	
	
	
}
