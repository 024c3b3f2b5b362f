/*
 * Shows a view spinning with the rotate animation and hides it again; startLoading won't restart
 * an animation already attached, and stopLoading detaches it.
 */
package com.orange.diaadia.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.orange.diaadia.R;

public class LoadingIconUtil {

	public static void startLoading(View v) {
		Animation rotation = AnimationUtils.loadAnimation(v.getContext(), R.anim.rotate);

		if (v.getAnimation() == null) {
			v.startAnimation(rotation);
		}

		v.setVisibility(View.VISIBLE);
	}
	
	public static void stopLoading(View v) {
		v.clearAnimation();
		v.setVisibility(View.GONE);
	}
}
