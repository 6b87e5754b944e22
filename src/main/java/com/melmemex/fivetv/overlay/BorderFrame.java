/*
 * Draws a rectangular border around an area given as screen fractions, using eight bitmap pieces:
 * four corners and four edges. The constructor and setFrame store the area and rebuild the pieces
 * as ImageItems. The constructor also fetches the theme bitmaps. draw lays out each piece, then
 * moves its pixel bounds so that it starts where the previous piece ended, going clockwise from
 * the top-left corner.
 */
package com.melmemex.fivetv.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.melmemex.fivetv.Theme;

/**
 * A Bitmap border around a specified area.
 **/
public class BorderFrame {
	private float frameX, frameY, frameWidth, frameHeight;
	private ImageItem cornerTopLeft = null;
	private ImageItem edgeTop = null;
	private ImageItem cornerTopRight = null;
	private ImageItem edgeRight = null;
	private ImageItem cornerBottomRight = null;
	private ImageItem edgeBottom = null;
	private ImageItem cornerBottomLeft = null;
	private ImageItem edgeLeft = null;

	private RectF rect = new RectF();
	private float alpha = 1.0f;

	/**
	 * These bitmaps are static, so each constructor call overwrites them for every BorderFrame.
	 * buildPieces uses sprite0 to sprite7 in order: top-left, top, top-right, right, bottom-right,
	 * bottom, bottom-left and left.
	 */
	private static Bitmap sprite0 = null;
	private static Bitmap sprite1 = null;
	private static Bitmap sprite2 = null;
	private static Bitmap sprite3 = null;
	private static Bitmap sprite4 = null;
	private static Bitmap sprite5 = null;
	private static Bitmap sprite6 = null;
	private static Bitmap sprite7 = null;

	public BorderFrame(float x, float y, float width, float height) {
		// save values
		frameX = x;
		frameY = y;
		frameWidth = width;
		frameHeight = height;
		// load the bitmaps
		loadSprites();
		// build
		buildPieces();
	}

	/**
	 * Turns a {left, top, width, height} array into the shared rect; for example, {10, 20, 5, 6}
	 * gives right 15 and bottom 26. The same RectF is returned on every call, so each result must
	 * be used before the next call.
	 */
	private RectF toRect(int[] bounds) {
		rect.set(bounds[0] * 1.0f, bounds[1] * 1.0f, (bounds[0] + bounds[2]),
				(bounds[1] + bounds[3]));
		return rect;
	}

	private void loadSprites() {
		sprite0 = Theme.getIcon(1200);
		sprite1 = Theme.getIcon(1201);
		sprite2 = Theme.getIcon(1202);
		sprite3 = Theme.getIcon(1203);
		sprite4 = Theme.getIcon(1204);
		sprite5 = Theme.getIcon(1205);
		sprite6 = Theme.getIcon(1206);
		sprite7 = Theme.getIcon(1207);

	}

	/**
	 * Every piece is recreated from the current frame fields. Corners are fixed 0.011 squares,
	 * horizontal edges span frameWidth, and vertical edges span frameHeight.
	 */
	private void buildPieces() {
		// build top left corner
		cornerTopLeft = new ImageItem(frameX, frameY, 0.011f, 0.011f, false);
		cornerTopLeft.setBitmap(sprite0);
		// build top
		edgeTop = new ImageItem(frameX, frameY, frameWidth, 0.011f, false);
		edgeTop.setRelativeToHeight(false);
		edgeTop.setBitmap(sprite1);
		// build top right corner
		cornerTopRight = new ImageItem(frameX + frameWidth, frameY, 0.011f,
				0.011f, false);
		cornerTopRight.setBitmap(sprite2);
		// build right side
		edgeRight = new ImageItem(frameX + frameWidth, frameY, 0.011f,
				frameHeight, false);
		edgeRight.setRelativeToHeight(true);
		edgeRight.setBitmap(sprite3);
		// build bottom right corner
		cornerBottomRight = new ImageItem(frameX + frameWidth, frameY
				+ frameHeight, 0.011f, 0.011f, false);
		cornerBottomRight.setBitmap(sprite4);
		// build bottom
		edgeBottom = new ImageItem(frameX, frameY + frameHeight, frameWidth,
				0.011f, false);
		edgeBottom.setRelativeToHeight(false);
		edgeBottom.setBitmap(sprite5);
		// build bottom left corner
		cornerBottomLeft = new ImageItem(frameX, frameY + frameHeight, 0.011f,
				0.011f, false);
		cornerBottomLeft.setBitmap(sprite6);
		// build left side
		edgeLeft = new ImageItem(frameX, frameY, 0.011f, frameHeight, false);
		edgeLeft.setRelativeToHeight(true);
		edgeLeft.setBitmap(sprite7);
	}

	/**
	 * Set the transparency for the frame.
	 * 
	 * @param alpha
	 *            a float from 0 to 1 indicating the transparency
	 */
	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	/**
	 * Positions the frame. All dimensions should be percentages, ex: 0.7 should
	 * be 70% of the screen.
	 */
	public void setFrame(float x, float y, float width, float height) {
		// save values
		frameX = x;
		frameY = y;
		frameWidth = width;
		frameHeight = height;
		// build
		buildPieces();
	}

	/**
	 * Draws the frame on the screen.
	 */
	public void draw(Canvas canvas) {
		// Each saved array keeps the final pixel bounds of one piece, and later pieces read them,
		// so the drawing order below must not change.
		int[] bounds;
		int[] topLeft;
		int[] top;
		int[] topRight;
		int[] right;
		int[] bottomRight;
		int[] bottom;

		// layout top left corner
		cornerTopLeft.layout(canvas);
		bounds = cornerTopLeft.getBoundsArray();
		// Moves the corner up and left by its own size minus one, so it sits outside the frame's
		// start point with a one-pixel overlap; for example, left 100 with width 8 becomes 93.
		bounds[0] -= bounds[2] - 1;
		bounds[1] -= bounds[3] - 1;
		// Each piece gets 0.6 times alpha, so an alpha of 0.5 gives 0.3.
		cornerTopLeft.setScale(0.6f * alpha);
		cornerTopLeft.drawInto(canvas, null, toRect(bounds));
		topLeft = bounds;

		// layout top
		edgeTop.layout(canvas);
		bounds = edgeTop.getBoundsArray();
		bounds[0] = topLeft[0] + topLeft[2];
		bounds[1] = topLeft[1];
		// The top edge starts where the corner ends and is two pixels shorter; for example, 200
		// becomes 198.
		bounds[2] -= 2;
		edgeTop.setScale(0.6f * alpha);
		edgeTop.drawInto(canvas, null, toRect(bounds));
		top = bounds;

		// layout top right corner
		cornerTopRight.layout(canvas);
		bounds = cornerTopRight.getBoundsArray();
		bounds[0] = top[0] + top[2];
		bounds[1] = top[1];
		cornerTopRight.setScale(0.6f * alpha);
		cornerTopRight.drawInto(canvas, null, toRect(bounds));
		topRight = bounds;

		// layout right side
		edgeRight.layout(canvas);
		bounds = edgeRight.getBoundsArray();
		bounds[0] = topRight[0];
		bounds[1] = topRight[1] + topRight[3];
		// The right edge starts below the top-right corner and loses two pixels of height, like
		// the top edge.
		bounds[3] -= 2;
		edgeRight.setScale(0.6f * alpha);
		edgeRight.drawInto(canvas, null, toRect(bounds));
		right = bounds;

		// layout bottom right corner
		cornerBottomRight.layout(canvas);
		bounds = cornerBottomRight.getBoundsArray();
		bounds[0] = right[0];
		bounds[1] = right[1] + right[3];
		cornerBottomRight.setScale(0.6f * alpha);
		cornerBottomRight.drawInto(canvas, null, toRect(bounds));
		bottomRight = bounds;

		// layout bottom
		edgeBottom.layout(canvas);
		bounds = edgeBottom.getBoundsArray();
		// The bottom edge takes the top edge's left so both edges line up. It sits at the
		// bottom-right corner's top.
		bounds[0] = top[0];
		bounds[1] = bottomRight[1];
		bounds[2] -= 2;
		edgeBottom.setScale(0.6f * alpha);
		edgeBottom.drawInto(canvas, null, toRect(bounds));
		bottom = bounds;

		// layout bottom left corner
		cornerBottomLeft.layout(canvas);
		bounds = cornerBottomLeft.getBoundsArray();
		// Placed one top-left corner width before the bottom edge.
		bounds[0] = bottom[0] - topLeft[2];
		bounds[1] = bottom[1];
		cornerBottomLeft.setScale(0.6f * alpha);
		cornerBottomLeft.drawInto(canvas, null, toRect(bounds));

		// layout left side
		edgeLeft.layout(canvas);
		bounds = edgeLeft.getBoundsArray();
		bounds[0] = topLeft[0];
		bounds[1] = topLeft[1] + topLeft[3];
		bounds[3] -= 2;
		edgeLeft.setScale(0.6f * alpha);
		edgeLeft.drawInto(canvas, null, toRect(bounds));
	}
}
