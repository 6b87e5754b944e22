package com.melmemex.fivetv.overlay.widget;

/**
 * A timeline that draws its time labels beside the bar; the info bar keeps its badges clear of
 * them.
 */
public interface ActionRenderer {
	// Pixel widths of the labels left and right of the bar.
	float getLeftWidth();

	/**
	 * This is the right-hand counterpart; the info bar keeps badges out of both widths.
	 */
	float getRightWidth();
}
