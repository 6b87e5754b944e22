/*
 * Callback interface through which WheelList reports taps and selection changes.
 */
package com.melmemex.fivetv.overlay;

public abstract interface SelectionListener
{
	 
	public abstract void onTap();

	 
	public abstract void onItemSelected(HighlightBox box, int position);
}
