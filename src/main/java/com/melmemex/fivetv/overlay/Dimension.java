package com.melmemex.fivetv.overlay;

import android.graphics.Canvas;

/**
 * A value plus an optional parent chain whose resolved values are added to it.
 */
public class Dimension {
	public Dimension(float f) {
		this(null, f, 1);
	}

	public Dimension(float f, int i) {
		this(null, f, i);
	}

	public Dimension(Dimension dimension, float f) {
		this(dimension, f, 1);
	}

	public Dimension(Dimension dimension, float f, int i) {
		parent = null;
		parent = dimension;
		value = f;
		unit = i;
	}

	/**
	 * Without a canvas, units are ignored and the raw values along the chain are summed. Example
	 * for unit 2: 0.1 on a 1000x500 canvas resolves to 0.2.
	 */
	public float resolve(Canvas canvas) {
		float f = value;
		if (canvas == null)
			if (parent != null)
				return f + parent.resolve(null);
			else
				return f;
		int i = unit;
		float f1;
		// units 2 and 3 convert the value by the canvas aspect ratio
		switch (i) {
		case 2:
			f1 = (f * (float) canvas.getWidth()) / (float) canvas.getHeight();
			break;

		case 3:
			f1 = (f * (float) canvas.getHeight()) / (float) canvas.getWidth();
			break;

		default:
			f1 = f;
			break;
		}
		if (parent != null)
			f1 += parent.resolve(canvas);
		return f1;
	}

	private Dimension parent;
	private float value;
	private int unit;
}
