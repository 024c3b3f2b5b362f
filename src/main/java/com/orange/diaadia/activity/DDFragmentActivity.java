/*
 * Support-library counterpart of the plain base activity: unless the stored tablet flag is set, it
 * writes the flag back as false and locks the screen to portrait, with the later portrait request
 * replacing the no-sensor one.
 */
package com.orange.diaadia.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.orange.diaadia.utils.PreferenceUtil;

public class DDFragmentActivity extends FragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!PreferenceUtil.getTablet(getApplicationContext())) {
			PreferenceUtil.setTablet(getApplicationContext(), false);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
