package com.melmemex.fivetv;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Locale;

/**
 * The transparent view over the video that draws every on-screen window. Its statics are the
 * screen-layout values that the drawing classes read: sizes are fractions of the canvas height
 * unless noted.
 */
public class OverlayView extends View {
	// Size steps for larger text on smaller screens, indexed by density.
	public static final float[] SCALE_FACTORS = { 1.0f, 1.2f, 1.4f };
	public static int density = 0;
	public static boolean rtlLayout = false;
	public static boolean useTwentyFourHour = true;
	public static boolean shieldDevice = false;
	// Height of a window header row and of a list row.
	public static float unitSize = 0.06f;
	public static float unitHeight = 0.06f;
	// Where the info bar sits: left as a fraction of the width, top, and its width.
	public static float leftMargin = 0.05f;
	public static float topMargin = 0.78f;
	public static float bottomMargin = 0.9f;
	private static float dragThreshold = 16;

	public OverlayView(Context context) {
		super(context);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float widthDp = Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density;
		density = widthDp >= 960 ? 0 : widthDp >= 720 ? 1 : 2;
		rtlLayout = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == LAYOUT_DIRECTION_RTL;
		useTwentyFourHour = DateFormat.is24HourFormat(context);
		shieldDevice = "NVIDIA".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL.startsWith("SHIELD");
		unitHeight = 0.06f * SCALE_FACTORS[density];
		unitSize = unitHeight;
		dragThreshold = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	// The largest finger movement in pixels that still counts as a tap.
	public static float getDragThreshold() {
		return dragThreshold;
	}
}
