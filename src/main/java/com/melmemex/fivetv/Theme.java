/*
 * Holds the colours and layout switches the windows draw with, as public static fields that any
 * code can read or overwrite, and loads bitmaps that sit as resources in this class's package.
 * Icons by number and the snowflake are decoded on first request and then kept under the class
 * lock, so later calls return the same bitmap once it has been found. Theme files are decoded anew
 * on each call and are not kept. Each loader yields null when its resource is absent.
 */
package com.melmemex.fivetv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * The look of the on-screen windows: ARGB colours, a few layout switches, and the icons, which
 * ship beside this class as icons/ID.png. Theme files (theme/NAME.png) are used where a theme
 * gives them; the built-in theme draws those parts from its colours instead.
 */
public class Theme {
	// 2 is the minimal model: icon files instead of buttons, no badge backgrounds.
	public static int themeModel = 1;

	/**
	 * Each colour is 0xAARRGGBB; alpha 0xE0 here leaves the window slightly see-through, and the
	 * settings screen ORs in 0xFF000000 so it paints this colour fully opaque.
	 */
	public static int windowBackground = 0xE0101820;
	public static int windowItem = 0xFFE8ECF0;
	public static int windowItemBorder = 0x40FFFFFF;
	public static int windowItemDisabled = 0xFF6C7680;
	public static int windowItemWarning = 0xFFFF6B5A;
	public static int windowTitle = 0xFFFFFFFF;
	public static int windowTitleBackground = 0xF0203448;

	public static int selectionBackground = 0xC02A78D0;
	public static int rolloverBackground = 0x602A78D0;
	public static int buttonBackground = 0xC0303C48;
	public static int buttonPressed = 0xF02A78D0;
	public static int buttonRollover = 0x802A78D0;

	public static int checkboxBackground = 0xFF303C48;
	public static int checkboxForeground = 0xFF4CD964;
	public static int scrollBarForeground = 0xC0A0B0C0;
	public static int scrollBarStroke = 0x60FFFFFF;

	public static int epgTime = 0xFFFFC857;
	public static int epgProgramme = 0xFFE8ECF0;
	public static int epgProgrammeBackground = 0xC0283440;
	public static int epgProgrammeSelectedBackground = 0xF02A78D0;
	public static int epgProgrammeShiftedSelectedBackground = 0xF07A4FC8;
	public static int epgNow1 = 0xFF2A78D0;
	public static int epgNow1Shifted = 0xFF7A4FC8;
	public static int epgNow2 = 0x802A78D0;
	public static int epgNow2Shifted = 0x807A4FC8;

	public static int barColor = 0xFF2A78D0;
	public static int timelineText = 0xFFE8ECF0;
	public static int timelineLineForeground = 0xFFFF6B5A;
	public static int timelineLineShiftedForeground = 0xFFB08CFF;
	public static boolean roundedTimeline = true;

	public static int spinnerPosBackground = 0xC0283440;
	public static int spinnerPosCenter = 0xFFFFC857;
	public static int spinnerPosForeground = 0xFFE8ECF0;
	public static int spinnerPosSelectedBackground = 0xF02A78D0;

	public static int infoBarBackground = 0xD0101820;
	public static int infoBarChannel = 0xFFFFFFFF;
	public static int infoBarEpgNow = 0xFFE8ECF0;
	public static int infoBarEpgNext = 0xFFA0B0C0;
	public static int infoBarEpgNextWord = 0xFFFFC857;
	public static int infoBarFilename = 0xFFA0B0C0;
	public static int infoBarNowDate = 0xFFFFC857;

	public static int listItemProgressBarBackground = 0x60FFFFFF;
	public static int listItemProgressBarForeground = 0xFF4CD964;
	public static int listItemProgressBarStroke = 0x80000000;

	// Fractions of the splash image; 0 keeps the built-in layout.
	public static float splashProgressBarWidth = 0;
	public static float splashProgressBarHeight = 0;
	public static float splashProgressBarY = 0;
	public static int splashProgressBarBackground = 0x80303C48;
	public static int splashProgressBarBackgroundFinished = 0x40303C48;
	public static int splashProgressBarForeground = 0xFF2A78D0;
	public static int splashProgressBarForegroundFinished = 0xFF4CD964;
	public static int splashProgressBarStroke = 0x80FFFFFF;

	public static boolean roundedVolumeBar = true;
	public static int volumeBarBackground = 0x80303C48;
	public static int volumeBarForeground = 0xFF2A78D0;
	public static int volumeBarBoostForeground = 0xFFFF6B5A;
	public static int volumeBarStroke = 0x80FFFFFF;
	public static int volumeWindowBackground = 0xE0101820;
	public static int volumeWindowBorder = 0x40FFFFFF;

	/**
	 * Keyed by icon number and filled only through getIcon.
	 */
	private static final SparseArray<Bitmap> icons = new SparseArray<Bitmap>();
	private static Bitmap snowflake;

	/**
	 * A relative name resolves against this class's package, so "icons/7.png" is looked up beside
	 * Theme. The result is null when that resource is missing or BitmapFactory cannot decode it.
	 * The stream is closed in every case, and a close error is dropped because the bitmap has
	 * already been read by then.
	 */
	private static Bitmap decode(String name) {
		InputStream in = Theme.class.getResourceAsStream(name);
		if (in == null)
			return null;
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Synchronized because the cache is shared across callers; for id 12 the first call decodes
	 * icons/12.png and stores it for the calls after it.
	 */
	public static synchronized Bitmap getIcon(int id) {
		Bitmap icon = icons.get(id);
		if (icon == null) {
			icon = decode("icons/" + id + ".png");
			icons.put(id, icon);
		}
		return icon;
	}

	// Null when the theme has no such file.
	public static Bitmap decodeThemeBitmap(String file) {
		return decode("theme/" + file);
	}

	// The address that AppCache loads a theme file from, or null when the theme has none.
	public static String toThemeUri(String file) {
		// Resolves the name the same way decode does, but returns the resource URL as text instead
		// of reading the file.
		URL url = Theme.class.getResource("theme/" + file);
		return url == null ? null : url.toString();
	}

	/**
	 * Shares the class lock with getIcon, so two first calls cannot both decode the file.
	 */
	public static synchronized Bitmap getSnowflake() {
		if (snowflake == null)
			snowflake = decode("icons/snowflake.png");
		return snowflake;
	}
}
