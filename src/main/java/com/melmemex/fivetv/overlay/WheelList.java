/*
 * A scrollable list overlay whose position and size are fractions of the canvas, drawn by calling
 * draw once per frame. The owner configures it through setters, hands it HighlightBox rows with
 * setItems, then reads draw's int[5] result to learn which row was touched, whether the header
 * reported something, and whether a horizontal swipe happened. Selection moves through
 * selectIndex, selectNext, selectPrevious, pageUp and pageDown, each of which sets dirty and
 * restarts the scroll timer so that clampScroll, run inside draw, eases the selected row into
 * view. Visibility depends on time: setTimeoutMillis records a touch time and isVisible compares
 * the elapsed time with the timeout, while updateAnimProgress turns those timestamps into a 0..1
 * fade factor passed to every drawn element.
 */
package com.melmemex.fivetv.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.TouchTracker;
import com.melmemex.fivetv.clockwidget.FocusableItem;

import java.util.ArrayList;

public class WheelList {

	/**
	 * Only mode 1 enables clampScroll, automatic row layout and the bounce bar in draw.
	 */
	private int mode = 1;

	/**
	 * Non-zero enables the background fill and the highlight frame; the value is handed to
	 * GraphicsUtil.applyColorAlpha as the fill colour.
	 */
	private int backgroundStyle = 0;
	/**
	 * Fractions of the canvas: draw multiplies left by the canvas width (height when flipped),
	 * width by the width (height when vertical), and top and height by the canvas height.
	 */
	protected float relLeft;
	protected float relTop;
	protected float relWidth;
	protected float relHeight;
	/**
	 * Height reserved above the rows for activeItem: unitSize while a header is set, otherwise 0.
	 */
	protected float topPadding = 0;
	protected float[] margins;
	protected float[] innerMargins;
	protected float spacing = OverlayView.unitSize;
	protected float itemHeight = OverlayView.unitHeight;
	protected ArrayList<HighlightBox> items = null;
	/**
	 * In the same relative units as itemHeight, kept within 0 and itemHeight * count minus the
	 * visible row area.
	 */
	private float scrollOffset = 0;
	/**
	 * Previous frame's offset; while bouncing, its comparison with scrollOffset picks the order
	 * rows are drawn in.
	 */
	private float lastScrollOffset = 0;
	private int selectedIndex = -1;
	protected RectF bounds = new RectF();
	private RectF contentBounds = new RectF();
	private boolean slideEnabled = false;
	protected boolean vertical = false;
	protected boolean flipped = false;
	private ScrollBar bounceEffect = null;
	/**
	 * Set by selection and bounds changes; clampScroll keeps easing toward the selected row until
	 * it fits and then clears it.
	 */
	private boolean dirty = true;
	private int textStyle = 0;
	private int itemStyle = 0;
	private int itemAlign = 0;
	private boolean bounceEnabled = false;
	private boolean itemFlag = false;
	/**
	 * timeoutMillis 0 means always visible, -1 hidden, and a positive value visible for that many
	 * ms after lastTouchTime.
	 */
	private long lastTouchTime = 0;
	private int timeoutMillis = 0;
	/**
	 * Start of the 400 ms easing toward the selected row, restarted on every selection change.
	 */
	private long scrollStartTime = 0;
	/**
	 * Time of the previous click in onIndexClicked, compared against an 800 ms window.
	 */
	private long lastClickTime = 0;
	protected OverlayView config = null;
	protected HighlightBox activeItem = null;
	private boolean highlightEnabled = false;
	private BorderFrame highlight = null;
	private boolean drawBackground = true;
	private Paint paint;
	/**
	 * Fade factor from 0 (invisible) to 1, applied as alpha or stroke factor to everything draw
	 * paints.
	 */
	protected float animProgress = 1f;
	/**
	 * Start of the fade-in; 0 means no fade-in is running.
	 */
	private long animStartTime = 0;
	private boolean autoHideEnabled = false;
	private boolean autoCenter = true;
	private boolean layoutEnabled = true;
	/**
	 * Taken from an item draw result of 100 or more; lastPendingIndex keeps the last non-negative
	 * value across frames so onIndexClicked can compare them.
	 */
	private int pendingIndex = -1;
	private int lastPendingIndex = -1;
	private SelectionListener listener = null;

	public WheelList(OverlayView config, float relLeft, float relTop, float relWidth, float relHeight, int backgroundStyle,
					 int itemStyle, int textStyle)
	{
		this(config, 1, relLeft, relTop, relWidth, relHeight, backgroundStyle, itemStyle, textStyle);
	}
	 
	public WheelList(OverlayView config, int mode, float relLeft, float relTop, float relWidth, float relHeight, int backgroundStyle,
					 int itemStyle, int textStyle)
	{
		this.paint = new Paint();

		init(config, mode, relLeft, relTop, relWidth, relHeight, backgroundStyle, itemStyle, textStyle);
	}

	private void init(OverlayView config, int mode, float relLeft, float relTop, float relWidth, float relHeight,
					  int backgroundStyle, int itemStyle, int textStyle)
	{
		// Each instance gets its own two arrays, both starting with the same four values.
		this.margins = new float[] { 0.003F, 0.006F, 0.003F, 0.006F };
		this.innerMargins = new float[] { 0.003F, 0.006F, 0.003F, 0.006F };

		this.config = config;
		this.mode = mode;

		this.relLeft = relLeft;
		this.relTop = relTop;
		this.relWidth = relWidth;
		this.relHeight = relHeight;

		this.backgroundStyle = backgroundStyle;
		this.itemStyle = itemStyle;
		this.textStyle = textStyle;
	}

	private void resetScroll()
	{
		this.scrollOffset = 0.0F;

		this.dirty = true;
	}

	/**
	 * Only with auto-hide on. Fade-in is elapsed time since animStartTime over 250 ms, clamped to
	 * 0..1: 125 ms after the start gives 0.5.
	 */
	private void updateAnimProgress()
	{
		if (this.autoHideEnabled)
		{
			long now = System.currentTimeMillis();

			if (this.animStartTime != 0L) {
				this.animProgress = ((float)(now - this.animStartTime) / 250.0F);

				if (this.animProgress < 0.0F) {
					this.animProgress = 0.0F;
				} else if (this.animProgress > 1.0F) {
					this.animProgress = 1.0F;
				}
			} else {
				this.animProgress = 1.0F;
			}

			// Fade-out runs in the last 250 ms before the timeout: with a 3000 ms timeout and 2875
			// ms since the last touch, -(2875 - 3000) / 250 gives 0.5, and past the timeout it
			// clamps to 0.
			if ((this.animProgress == 1.0F) && (this.timeoutMillis > 0) && (this.lastTouchTime != 0L) && ((now - this.lastTouchTime) > (this.timeoutMillis - 250))) {
				this.animProgress = (-(float)(now - this.lastTouchTime - this.timeoutMillis) / 250.0F);

				if (this.animProgress < 0.0F) {
					this.animProgress = 0.0F;
					return;
				}if (this.animProgress > 1.0F)
					this.animProgress = 1.0F;
			}
		}
	}

	/**
	 * Example: itemHeight 0.1, 10 items, relHeight 0.5, no header gives a maximum offset of 0.5; a
	 * list shorter than its area gets 0, so it never scrolls.
	 */
	private void clampScroll()
	{
		float scrollMax = this.itemHeight * this.items.size() - (this.relHeight - this.topPadding);

		if (scrollMax < 0.0F) {
			scrollMax = 0.0F;
		}
		if (this.scrollOffset > scrollMax) {
			this.scrollOffset = scrollMax;
		}
		if (this.scrollOffset < 0.0F) {
			this.scrollOffset = 0.0F;
		}
		if ((this.autoCenter) && (this.dirty) && (this.selectedIndex >= 0))
		{
			// The selected row's edges in canvas fractions, shifted by the current scroll.
			float selTop = this.relTop + this.topPadding + this.itemHeight * this.selectedIndex;
			float selBottom = this.relTop + this.topPadding + this.itemHeight * (this.selectedIndex + 1);
			selTop -= this.scrollOffset;
			selBottom -= this.scrollOffset;
			long now = System.currentTimeMillis();

			if (this.scrollStartTime == 0L) {
				this.scrollStartTime = now;
			}
			// Each call moves the offset by this fraction of the remaining gap, so repeated frames
			// converge: a row ending 0.2 below the area, 100 ms after selection, gets delta 0.25
			// and the offset grows by 0.05.
			float delta = (float)(now - this.scrollStartTime) / 400.0F;

			if (delta > 1.0F) {
				delta = 1.0F;
			}
			if (selTop < this.relTop + this.topPadding) {
				this.scrollOffset -= (this.relTop + this.topPadding - selTop) * delta;
			}
			if (selBottom > this.relTop + this.relHeight) {
				this.scrollOffset += (selBottom - (this.relTop + this.relHeight)) * delta;
			}
			// The 2e-5 tolerance lets float rounding count as a fit so dirty can clear.
			if (((selTop >= this.relTop + this.topPadding) || (Math.abs(selTop - (this.relTop + this.topPadding)) < 2.0E-005F)) &&
					((selBottom <= this.relTop + this.relHeight) || (Math.abs(selBottom - (this.relTop + this.relHeight)) < 2.0E-005F)))
				this.dirty = false;
		}
	}

	 
	public ArrayList<HighlightBox> getItems() {
		return this.items;
	}

	 
	public void setItemHeight(float itemHeight) {
		this.itemHeight = itemHeight;
	}

	 
	public void setItemLayout(float spacing, float itemHeight, float[] innerMargins) {
		this.spacing = spacing;
		this.itemHeight = itemHeight;
		this.innerMargins = innerMargins;
	}

	 
	public void setItemAlign(int itemAlign) {
		this.itemAlign = itemAlign;
	}

	 
	/**
	 * A non-null header takes unitSize of height at the top, pushing every row down, and is placed
	 * across the full list width.
	 */
	public void setActiveItem(HighlightBox activeItem) {
		this.activeItem = activeItem;

		if (activeItem == null) {
			this.topPadding = 0.0F;
			return;
		}
		this.topPadding = OverlayView.unitSize;

		activeItem.setRect(this.relLeft, this.relTop, this.relWidth, this.topPadding);
		activeItem.setMargins(this.margins);
		activeItem.onFocusLost();
	}

	 
	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	 
	/**
	 * Old rows are released with onMiss before being replaced, and selecting row 0 notifies the
	 * listener before the rows receive their styles and margins.
	 */
	public void setItems(ArrayList<HighlightBox> items) {
		resetScroll();

		releaseItems();

		this.items = items;

		if ((items == null) || (items.size() == 0))
		{
			selectIndex(-1);
			return;
		}

		selectIndex(0);

		for (HighlightBox item : items)
		{
			if (item.fillColor == 0) {
				item.fillColor = 0;
			}
			if (item.pressColor == 0) {
				item.pressColor = this.itemStyle;
			}
			item.setMargins(this.innerMargins);
			item.setYUsesHeight(this.vertical);
			item.setXUsesHeightFlag(this.flipped);
			item.setFocusColor(this.textStyle);
			item.setSelectedColor(this.itemAlign);
			item.setCanPress(this.itemFlag);
			item.onFocusLost();
		}

		// With layout disabled draw never positions rows, so the onChanged hook is left to place
		// them.
		if (!this.layoutEnabled)
			onChanged();
	}

	 
	public void setAutoCenter(boolean autoCenter)
	{
		this.autoCenter = autoCenter;
	}

	 
	public void setMargins(float[] margins) {
		this.margins = margins;
	}

	 
	/**
	 * Returns false when nothing changed so the caller can skip work; the header rect is only
	 * reset when the width changes.
	 */
	public boolean updateBounds(float relLeft, float relTop, float relWidth, float relHeight)
	{
		if ((this.relLeft == relLeft) && (this.relWidth == relWidth) && (this.relTop == relTop) && (this.relHeight == relHeight)) {
			return false;
		}
		this.relLeft = relLeft;
		if ((this.relWidth != relWidth) && (this.activeItem != null)) {
			this.activeItem.setRect(relLeft, relTop, relWidth, this.topPadding);
		}
		this.relWidth = relWidth;
		this.relTop = relTop;
		this.relHeight = relHeight;

		if ((this.highlightEnabled) && (this.highlight != null)) {
			this.highlight.setFrame(relLeft, relTop, relWidth, relHeight);
		}
		this.dirty = true;

		if (!this.layoutEnabled) {
			onChanged();
		}
		return true;
	}

	 
	// Returns {touched item, header result, pending index, tap inside, swipe direction}, or null when hidden.
	public int[] draw(Canvas canvas)
	{
		// Hidden lists draw nothing and return null. Otherwise draw paints background, bounce bar,
		// header and rows in that order, then reads touch state from TouchTracker to build the
		// result.
		if (!isVisible()) {
			return null;
		}
		this.paint.setAntiAlias(true);

		if ((this.highlightEnabled) && (this.backgroundStyle != 0)) {
			this.highlight.setAlpha(this.animProgress);
			this.highlight.draw(canvas);
		}
		float goalTop = 0.0F;
		// Example: a 1920x1080 canvas with relLeft 0.1 and relWidth 0.3, neither flipped nor
		// vertical, gives x1 192 and x2 768.
		float x1 = (this.flipped ? canvas.getHeight() : canvas.getWidth()) * this.relLeft;
		float y1 = canvas.getHeight() * this.relTop;
		float x2 = (this.vertical ? canvas.getHeight() : canvas.getWidth()) * this.relWidth + x1;
		float y2 = canvas.getHeight() * this.relHeight + y1;
		this.bounds.set(x1, y1, x2, y2);

		// A last touch inside marks the tracker pressed; goalTop becomes 1 when getX2/getY2 is
		// inside too. onTap needs getX2/getY2 at -1, the last event older than 600 ms, and every
		// movement within the drag threshold.
		if (this.bounds.contains(TouchTracker.getLastX(), TouchTracker.getLastY())) {
			TouchTracker.setPressed(true);

			if (this.bounds.contains(TouchTracker.getX2(), TouchTracker.getY2())) {
				goalTop = 1.0F;
			}
			else if ((this.listener != null) && (TouchTracker.getX2() == -1.0F) && (TouchTracker.getY2() == -1.0F) && (TouchTracker.getLastTime() < System.currentTimeMillis() - 600L) && (Math.abs(TouchTracker.getLastX() - TouchTracker.getDownX()) <= OverlayView.getDragThreshold()) && (Math.abs(TouchTracker.getLastY() - TouchTracker.getDownY()) <= OverlayView.getDragThreshold()) && (TouchTracker.getScrollY() <= OverlayView.getDragThreshold()) && (TouchTracker.getOffsetX() <= OverlayView.getDragThreshold()))
			{
				this.listener.onTap();
			}
		}

		updateAnimProgress();

		if ((this.backgroundStyle != 0) && (this.drawBackground)) {
			GraphicsUtil.applyColorAlpha(this.backgroundStyle, this.animProgress, this.paint);
			this.paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(this.bounds, this.paint);
		}

		boolean bouncing = false;

		// The bounce bar reports whether it drew; while it does, header and rows give up 0.013 of
		// width for it, on the left in right-to-left layouts.
		if ((this.mode == 1) && (this.bounceEnabled)) {
			this.bounceEffect.setBounds(this.relLeft, this.relTop, this.relWidth, this.relHeight);
			this.bounceEffect.setAlpha(this.animProgress);

			bouncing = this.bounceEffect.draw(this, canvas, this.items, this.topPadding, this.itemHeight);
		}

		// Header draw result, returned as the second element.
		int selectedIndex = 0;

		if (this.activeItem != null) {
			this.activeItem.setStrokeWidth(this.animProgress);

			if (this.slideEnabled) {
				if (OverlayView.rtlLayout) {
					this.activeItem.setRect(this.relLeft + (bouncing ? 0.012999999F : 0.0F), this.relTop, this.relWidth - (bouncing ? 0.012999999F : 0.0F), this.topPadding);
				} else {
					this.activeItem.setRect(this.relLeft, this.relTop, this.relWidth - (bouncing ? 0.012999999F : 0.0F), this.topPadding);
				}
			}
			selectedIndex = this.activeItem.draw(canvas, null);
		}

		// Saves the previous frame's pending index before the row loop recomputes it.
		if (this.pendingIndex >= 0) {
			this.lastPendingIndex = this.pendingIndex;
		}
		this.pendingIndex = -1;
		int selectedItem;
		if (this.items != null)
		{
			if (this.mode == 1) {
				clampScroll();
			}
			// Content bounds leave out the header: with height 1080, relTop 0.1 and topPadding
			// 0.05, rows start at y 162.
			x1 = (this.flipped ? canvas.getHeight() : canvas.getWidth()) * this.relLeft;
			y1 = canvas.getHeight() * this.relTop + canvas.getHeight() * this.topPadding;
			x2 = (this.vertical ? canvas.getHeight() : canvas.getWidth()) * this.relWidth + x1;
			y2 = canvas.getHeight() * this.relHeight + y1 - canvas.getHeight() * this.topPadding;
			this.contentBounds.set(x1, y1, x2, y2);

			// Rows are drawn top to bottom, except while bouncing with a shrinking offset, when
			// they go bottom to top; later rows paint over earlier ones and win selectedItem.
			boolean down = (!bouncing) || (this.scrollOffset - this.lastScrollOffset >= 0.0F);
			this.lastScrollOffset = this.scrollOffset;

			int i = down ? 0 : this.items.size() - 1;
			selectedItem = -1;
			while (down ? i < this.items.size() : i >= 0)
			{
				if (i == this.selectedIndex) {
					this.items.get(i).setPressed(true);
				} else {
					this.items.get(i).setPressed(false);
				}
				this.items.get(i).setScrollOffset(this.scrollOffset);

				if ((this.mode == 1) && (this.layoutEnabled))
				{
					if (!bouncing)
					{
						// Row i sits at relTop + topPadding + i * itemHeight: row 3 with relTop
						// 0.1, no header and itemHeight 0.08 starts at 0.34; the scroll is passed
						// on separately through setScrollOffset.
						this.items.get(i).setRect(this.relLeft, this.relTop + this.topPadding + i * this.itemHeight, this.relWidth, this.itemHeight);
					}
					else
					{
						if (OverlayView.rtlLayout) {
							this.items.get(i).setRect(this.relLeft + 0.012999999F, this.relTop + this.topPadding + i * this.itemHeight, this.relWidth - 0.012999999F, this.itemHeight);
						} else {
							this.items.get(i).setRect(this.relLeft, this.relTop + this.topPadding + i * this.itemHeight, this.relWidth - 0.012999999F, this.itemHeight);
						}
					}
				}

				this.items.get(i).setStrokeWidth(this.animProgress);

				// A positive result marks the touched row; results of 100 or more also carry an
				// index plus 100, so 103 sets pendingIndex 3.
				int result = this.items.get(i).draw(canvas, this.contentBounds);

				if (result > 0) {
					selectedItem = i;
				}

				if (result >= 100) {
					result -= 100;
					this.pendingIndex = result;
				}

				if (down) i++; else
					i--;
			}
		}
		else {
			selectedItem = -1;
		}
		boolean currentInside = this.bounds.contains(TouchTracker.getDownX(), TouchTracker.getDownY());
		boolean lastInside = this.bounds.contains(TouchTracker.getLastX(), TouchTracker.getLastY());
		int swipeState = 0;

		// A non-zero zoom value with the press inside scrolls by that many rows, rounded (2.4
		// gives 2), and is reset to 0 so it applies once.
		if ((bouncing) && (TouchTracker.getZoom() != 0.0F) && (currentInside)) {
			scrollByItems(Math.round(TouchTracker.getZoom()));
			TouchTracker.setZoom(0.0F);
			if (this.bounceEffect != null)
				this.bounceEffect.reset();
		}
		// A swipe needs both press and last touch inside and a horizontal distance over 30% of the
		// list width: 173 px for a 576 px list. Leftward gives 1, rightward 2.
		if ((currentInside) && (lastInside) && (TouchTracker.getOffsetX() <= canvas.getHeight() * this.itemHeight) && (TouchTracker.getX2() != -1.0F) && (TouchTracker.getY2() != -1.0F))
		{
			float delta = TouchTracker.getLastX() - TouchTracker.getX2();

			if (Math.abs(delta) > canvas.getWidth() * this.relWidth * 0.3F) {
				if (this.bounceEffect != null) {
					this.bounceEffect.reset();
				}
				if (delta < 0.0F) {
					swipeState = 1;
				}
				else {
					swipeState = 2;
				}
			}
		}
		int[] n= new int[5];
		// Auto-hide with a timeout of 250 ms or less returns a neutral result, no row and no
		// pending index.
		if ((this.autoHideEnabled) && (this.timeoutMillis != 0) && (this.timeoutMillis <= 250)) {
			n[0]= -1;
			n[1]=0;
			n[2]=-1;
			n[3]=0;
			n[4]=0;
			return n;
		}
		// A swipe hides both the touched row and the pending index.
		n[0]=swipeState != 0 ? -1 : selectedItem;
		n[1]=selectedIndex;
		n[2]=swipeState == 0 ? this.pendingIndex : -1;
		n[3]=goalTop>0 ? 1 : 0;
		n[4]=swipeState;
		return n;
	}

	/**
	 * Empty hook called by setItems and updateBounds when layout is disabled; subclasses override
	 * it to place rows.
	 */
	public void onChanged()
	{
	}

	public void setAnimProgress(float animProgress) {
		this.animProgress = animProgress;
	}

	 
	public void setLayoutEnabled(boolean layoutEnabled) {
		this.layoutEnabled = layoutEnabled;
	}

	 
	public void setInnerMargins(float[] innerMargins) {
		this.innerMargins = innerMargins;
	}

	 
	/**
	 * Returns true only for a second click on the already selected index within 800 ms, so the
	 * first click on a new index just selects it and returns false. For a FocusableItem the
	 * pending index must also match the previous frame's. Example: clicks on selected index 2 at
	 * 1000 ms and 1500 ms give true and reset lastClickTime, so a third click starts a new pair.
	 */
	public boolean onIndexClicked(int index)
	{
		boolean touched = (index >= 0) && (index == getSelectedIndex());
		boolean repeat = touched;

		SelectionListener masked = null;
		if ((getSelectedItem() instanceof FocusableItem))
		{
			if (touched) {
				repeat = (this.pendingIndex >= 0) && (this.pendingIndex == this.lastPendingIndex);
			}
			// The listener is detached during selectIndex so that re-selecting a FocusableItem
			// sends no onItemSelected. It is restored afterwards.
			masked = getListener();
			setListener(null);
		}
		if (!selectIndex(index)) {
			return false;
		}
		if (masked != null) {
			setListener(masked);
		}
		long now = System.currentTimeMillis();

		repeat = (touched) && (repeat) && (now - this.lastClickTime < 800L);

		if (repeat) {
			this.lastClickTime = 0L;
			return true;
		}
		this.lastClickTime = now;
		return false;
	}

	 
	/**
	 * Calls onMiss on the header and every non-null row.
	 */
	public void releaseItems() {
		if (this.activeItem != null) {
			this.activeItem.onMiss();
		}
		if (this.items != null)
			for (int i = 0; i < this.items.size(); i++) {
				HighlightBox item = this.items.get(i);

				if (item == null)
				{
					continue;
				}

				item.onMiss();
			}
	}

	/**
	 * Not clamped here; the next clampScroll in draw bounds it in mode 1.
	 */
	public void setScrollOffset(float scrollOffset)
	{
		this.scrollOffset = scrollOffset;
	}

	public void setDrawBackground(boolean drawBackground)
	{
		this.drawBackground = drawBackground;
	}

	 
	/**
	 * No range check: the index is stored as given and getSelectedItem yields null when it is out
	 * of range. Always returns true.
	 */
	public boolean selectIndex(int index) {
		this.scrollStartTime = System.currentTimeMillis();

		this.selectedIndex = index;
		this.dirty = true;

		if (this.listener != null) {
			this.listener.onItemSelected(getSelectedItem(), this.selectedIndex);
		}
		return true;
	}

	 
	/**
	 * Wraps from the last row to 0; an empty list selects -1 and reports null.
	 */
	public void selectNext()
	{
		this.scrollStartTime = System.currentTimeMillis();
		this.dirty = true;

		if ((this.items == null) || (this.items.size() == 0))
		{
			this.selectedIndex = -1;

			if (this.listener != null)
				this.listener.onItemSelected(null, this.selectedIndex);
			return;
		}this.selectedIndex += 1;

		if (this.selectedIndex >= this.items.size()) this.selectedIndex = 0;

		if (this.listener != null)
			this.listener.onItemSelected(getSelectedItem(), this.selectedIndex);
	}

	 
	/**
	 * The bar is created once with the current bounds; draw refreshes its bounds every frame.
	 */
	public void setBounceEnabled(boolean bounceEnabled)
	{
		this.bounceEnabled = bounceEnabled;

		if ((bounceEnabled) && (this.bounceEffect == null))
			this.bounceEffect = new ScrollBar(1, this.relLeft, this.relTop, this.relWidth, this.relHeight);
	}

	/**
	 * Clamps like clampScroll but jumps at once without easing: at maximum 0.5, an offset of 0.4
	 * plus 0.3 becomes 0.5.
	 */
	void scrollBy(float offset)
	{
		this.scrollOffset += offset;

		float scrollMax = this.itemHeight * this.items.size() - (this.relHeight - this.topPadding);

		if (scrollMax < 0.0F) {
			scrollMax = 0.0F;
		}
		if (this.scrollOffset > scrollMax) {
			this.scrollOffset = scrollMax;
		}
		if (this.scrollOffset < 0.0F)
			this.scrollOffset = 0.0F;
	}

	void scrollByItems(int count)
	{
		scrollBy(count * this.itemHeight);
	}

	 
	/**
	 * Wraps any negative result to the last row.
	 */
	public void selectPrevious()
	{
		this.scrollStartTime = System.currentTimeMillis();
		this.dirty = true;

		if ((this.items == null) || (this.items.size() == 0))
		{
			this.selectedIndex = -1;

			if (this.listener != null)
				this.listener.onItemSelected(null, this.selectedIndex);
			return;
		}this.selectedIndex -= 1;

		if (this.selectedIndex < 0) this.selectedIndex = (this.items.size() - 1);

		if (this.listener != null)
			this.listener.onItemSelected(getSelectedItem(), this.selectedIndex);
	}

	 
	/**
	 * A hidden list gets timeout 0 and so stays visible; a visible one gets the given timeout,
	 * counted from now.
	 */
	public void applyTimeout(int timeoutMillis)
	{
		setTimeoutMillis(!isVisible() ? 0 : timeoutMillis);
	}

	 
	public void setItemFlag(boolean itemFlag)
	{
		this.itemFlag = itemFlag;
	}

	 
	public HighlightBox getSelectedItem()
	{
		if ((this.items != null) && (this.selectedIndex >= 0) && (this.selectedIndex < this.items.size())) {
			return this.items.get(this.selectedIndex);
		}
		return null;
	}

	 
	/**
	 * Calling it counts as a touch because lastTouchTime is renewed. Showing a hidden list with a
	 * timeout of 0 or more starts a fade-in; -1 cancels any fade-in.
	 */
	public void setTimeoutMillis(int timeoutMillis)
	{
		long now = System.currentTimeMillis();
		boolean visible = isVisible();

		if ((!visible) && (timeoutMillis >= 0)) {
			this.animStartTime = now;
		}
		else if (timeoutMillis == -1) {
			this.animStartTime = 0L;
		}
		this.timeoutMillis = timeoutMillis;
		this.lastTouchTime = now;
		this.dirty = true;
	}

	 
	public void setSlideEnabled(boolean slideEnabled) {
		this.slideEnabled = slideEnabled;
	}

	 
	public int getSelectedIndex() {
		return this.selectedIndex;
	}

	 
	/**
	 * The frame is created once; updateBounds keeps it in step afterwards.
	 */
	public void setHighlightEnabled(boolean highlightEnabled)
	{
		this.highlightEnabled = highlightEnabled;
		if ((highlightEnabled) && (this.highlight == null))
			this.highlight = new BorderFrame(this.relLeft, this.relTop, this.relWidth, this.relHeight);
	}

	/**
	 * Re-sends the current selection without changing it.
	 */
	public void notifySelection()
	{
		if (this.listener != null)
			this.listener.onItemSelected(getSelectedItem(), this.selectedIndex);
	}

	 
	public void setVertical(boolean vertical) {
		this.vertical = vertical;
	}

	public SelectionListener getListener() {
		return this.listener;
	}

	 
	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	 
	public void setAutoHideEnabled(boolean autoHideEnabled) {
		this.autoHideEnabled = autoHideEnabled;
	}

	 
	/**
	 * Example: with a 3000 ms timeout, 2500 ms after the last touch it is visible, and at 3100 ms
	 * it is not.
	 */
	public boolean isVisible()
	{
		long now = System.currentTimeMillis();

		return (this.timeoutMillis == 0) || ((this.timeoutMillis != -1) && (now - this.lastTouchTime <= this.timeoutMillis));
	}

	 
	public float getScrollOffset() {
		return this.scrollOffset;
	}

	 
	/**
	 * Page size is the visible row area over itemHeight, rounded: 0.5 / 0.08 = 6.25 gives 6, so
	 * index 3 moves to 9, capped at the last row. Nothing happens with no rows or no selection.
	 */
	public void pageDown() {
		if ((this.items == null) || (this.items.size() == 0)) {
			return;
		}
		if (getSelectedIndex() < 0) {
			return;
		}
		this.dirty = true;

		int itemsPerPage = Math.round((this.relHeight - this.topPadding) / this.itemHeight);
		int newIndex = getSelectedIndex() + itemsPerPage;

		if (newIndex < 0) {
			newIndex = 0;
		}
		selectIndex(newIndex > this.items.size() - 1 ? this.items.size() - 1 : newIndex);
	}

	 
	/**
	 * Moves back one page, stopping at 0.
	 */
	public void pageUp() {
		if ((this.items == null) || (this.items.size() == 0)) {
			return;
		}
		if (getSelectedIndex() < 0) {
			return;
		}
		this.dirty = true;

		int itemsPerPage = Math.round((this.relHeight - this.topPadding) / this.itemHeight);
		int newIndex = getSelectedIndex() - itemsPerPage;

		selectIndex(newIndex < 0 ? 0 : newIndex);
	}
}
