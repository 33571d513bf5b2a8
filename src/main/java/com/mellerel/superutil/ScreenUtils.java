/*
 * Reports portrait only when the configuration's orientation is portrait; landscape or undefined
 * both give false.
 */
package com.mellerel.superutil;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {

	/**是否是竖屏*/
	public static boolean isVerticalScreen(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}
}
