/*
 * Holds a length as a value, a unit code and an optional parent, and resolves it to a float by
 * adding the resolved parent chain to its own value. With a canvas, unit codes 2 and 3 scale the
 * value by the canvas width-to-height ratio or its inverse. Any other unit leaves the value
 * unchanged.
 */
package com.melmemex.fivetv.overlay;

import android.graphics.Canvas;

public class Dimension {
	public Dimension(float value) {
		this(null, value, 1);
	}

	public Dimension(float value, int unit) {
		this(null, value, unit);
	}

	public Dimension(Dimension parent, float value) {
		this(parent, value, 1);
	}

	public Dimension(Dimension parent, float value, int unit) {
		this.parent = parent;
		this.value = value;
		this.unit = unit;
	}

	public float resolve(Canvas canvas) {
		// Without a canvas the unit is ignored and the chain sums raw values, so 0.1 on a parent
		// of 0.2 gives 0.3.
		if (canvas == null)
			if (parent != null)
				return value + parent.resolve(null);
			else
				return value;
		float resolved;
		// units 2 and 3 convert the value by the canvas aspect ratio
		switch (unit) {
		case 2:
			// On a 1920x1080 canvas, unit 2 turns 0.5 into 0.5*1920/1080, about 0.889.
			resolved = (value * canvas.getWidth()) / canvas.getHeight();
			break;

		case 3:
			resolved = (value * canvas.getHeight()) / canvas.getWidth();
			break;

		default:
			resolved = value;
			break;
		}
		if (parent != null)
			resolved += parent.resolve(canvas);
		return resolved;
	}

	private Dimension parent;
	private float value;
	private int unit;
}
