/*
 * Locks the screen to portrait unless the stored tablet flag is set; in that case the flag is
 * written back as false, and the no-sensor request is replaced right away by the portrait request.
 */
package com.orange.diaadia.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.orange.diaadia.utils.PreferenceUtil;

public class DDBaseActivity extends Activity{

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
