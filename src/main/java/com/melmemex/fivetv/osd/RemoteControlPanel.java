/*
 * On-screen remote control: a 3x3 grid of direction, OK, menu, back, home and volume buttons with
 * a toggle icon beside it, drawn as a WheelList with manual layout. onChanged places each button
 * relative to the panel's current origin, and drawRemote moves that origin every frame so the
 * panel slides toward or away from the screen edge, leaving only the toggle icon in view when
 * hidden. Taps reported by draw as an item index are forwarded to config's key and panel methods.
 * The hidden state is read from and written to shared preferences, so it carries across launches.
 */
package com.melmemex.fivetv.osd;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.TouchTracker;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.overlay.HighlightBox;
import com.melmemex.fivetv.overlay.WheelList;
import com.melmemex.fivetv.clockwidget.BitmapItem;

import java.util.ArrayList;

public class RemoteControlPanel extends WheelList {
    /**
     * The two toggle icons trade places under RTL, matching the panel sliding from the left edge
     * instead of the right.
     */
    private Bitmap hiddenIcon = null;
    private Bitmap visibleIcon = null;
    private BitmapItem toggleButton = null;
    private BitmapItem upButton = null;
    private BitmapItem downButton = null;
    private BitmapItem leftButton = null;
    private BitmapItem rightButton = null;
    private BitmapItem okButton = null;
    private BitmapItem menuButton = null;
    private BitmapItem backButton = null;
    private BitmapItem homeButton = null;
    private BitmapItem volumeButton = null;
    private boolean remoteHidden = true;
    /**
     * Zero means no slide is running; toggleHidden sets it, and drawRemote clears it once 250 ms
     * have passed.
     */
    private long lastToggleTime = 0;
    /**
     * Sizes share the units passed to updateBounds, which drawRemote scales by the canvas height.
     */
    private final float buttonSize;
    private final float iconWidth;
    private final float iconHeight;
    private final float margin;
    private final float totalWidth;
    private final float totalHeight;

    public RemoteControlPanel(OverlayView mainActivity) {
        super(mainActivity, 3, 0f, 0f, 0f, 0f, Theme.windowBackground, 0, Theme.buttonRollover);

        hiddenIcon = OverlayView.rtlLayout ? Theme.getIcon(2401) : Theme.getIcon(2400);
        visibleIcon = OverlayView.rtlLayout ? Theme.getIcon(2400) : Theme.getIcon(2401);

        buttonSize = OverlayView.unitHeight * 1.5f;

        // Keeps the hidden icon's aspect ratio at button height. For example, a 40x80 pixel icon
        // with buttonSize 0.075 gives iconWidth 0.0375.
        iconWidth = (float)hiddenIcon.getWidth() * buttonSize / (float)hiddenIcon.getHeight();
        iconHeight = buttonSize;

        margin = buttonSize * 0.1f;

        // Three buttons plus two margins, with the toggle icon added to the width. With buttonSize
        // 0.075, margin 0.0075 and iconWidth 0.0375, totalWidth is 0.2775 and totalHeight is 0.24.
        totalWidth = buttonSize * 3f + margin * 2f + iconWidth;
        totalHeight = buttonSize * 3f + margin * 2f;

        // Starts hidden when no preference has been saved.
        remoteHidden = MainActivity.prefs.getBoolean("pref_key_remote_control_hidden", true);

        setupLayout();
    }

    private void setupLayout() {
        setItemAlign(Theme.buttonPressed);
        // Automatic layout is off because onChanged positions every item by hand; the flipped and
        // vertical flags set here also decide how drawRemote scales the touch bounds.
        setLayoutEnabled(false);
        setAutoHideEnabled(true);
        setVertical(true);
        setFlipped(true);
        setInnerMargins(new float[] { 0.004f, 0.004f, 0.004f, 0.004f });

        toggleButton = new BitmapItem(Theme.themeModel == 2 ? 2 : 1);
        toggleButton.icon = remoteHidden ? hiddenIcon : visibleIcon;
        toggleButton.mode = 1;
        toggleButton.fillColor = 0;

        upButton = new BitmapItem(Theme.themeModel == 2 ? 2 : 1);
        upButton.icon = Theme.getIcon(2402);
        upButton.mode = 1;
        upButton.fillColor = Theme.buttonBackground;

        downButton = new BitmapItem(Theme.themeModel == 2 ? 2 : 1);
        downButton.icon = Theme.getIcon(2403);
        downButton.mode = 1;
        downButton.fillColor = Theme.buttonBackground;

        leftButton = new BitmapItem(Theme.themeModel == 2 ? 2 : 1);
        leftButton.icon = Theme.getIcon(2404);
        leftButton.mode = 1;
        leftButton.fillColor = Theme.buttonBackground;

        rightButton = new BitmapItem(Theme.themeModel == 2 ? 2 : 1);
        rightButton.icon = Theme.getIcon(2405);
        rightButton.mode = 1;
        rightButton.fillColor = Theme.buttonBackground;

        okButton = new BitmapItem(Theme.themeModel == 2 ? 2 : 1);
        okButton.icon = Theme.getIcon(2406);
        okButton.mode = 1;
        okButton.fillColor = Theme.buttonBackground;

        // Menu, back, home and volume have a zero fill colour and a stroke colour instead, unlike
        // the four arrows and OK, which are filled.
        menuButton = new BitmapItem(Theme.themeModel == 2 ? 2 : 1);
        menuButton.icon = Theme.getIcon(2407);
        menuButton.mode = 1;
        menuButton.fillColor = 0;
        menuButton.strokeColor = Theme.buttonBackground;

        backButton = new BitmapItem(Theme.themeModel == 2 ? 2 : 1);
        backButton.icon = Theme.getIcon(2408);
        backButton.mode = 1;
        backButton.fillColor = 0;
        backButton.strokeColor = Theme.buttonBackground;

        homeButton = new BitmapItem(Theme.themeModel == 2 ? 2 : 1);
        homeButton.icon = Theme.getIcon(2409);
        homeButton.mode = 1;
        homeButton.fillColor = 0;
        homeButton.strokeColor = Theme.buttonBackground;

        volumeButton = new BitmapItem(Theme.themeModel == 2 ? 2 : 1);
        volumeButton.icon = Theme.getIcon(2410);
        volumeButton.mode = 1;
        volumeButton.fillColor = 0;
        volumeButton.strokeColor = Theme.buttonBackground;

        // Insertion order fixes the index that draw receives for each button.
        ArrayList<HighlightBox> items = new ArrayList<>(10);
        items.add(toggleButton);
        items.add(upButton);
        items.add(downButton);
        items.add(leftButton);
        items.add(rightButton);
        items.add(okButton);
        items.add(menuButton);
        items.add(backButton);
        items.add(homeButton);
        items.add(volumeButton);
        setItems(items);
    }

    /**
     * Only flips the state and starts the slide; the toggle icon is swapped by drawRemote once the
     * slide ends.
     */
    private void toggleHidden() {
        remoteHidden = !remoteHidden;

        lastToggleTime = System.currentTimeMillis();

        SharedPreferences.Editor edit = MainActivity.prefs.edit();
        edit.putBoolean("pref_key_remote_control_hidden", remoteHidden);
        // apply writes the preference in the background without blocking the draw thread.
        edit.apply();
    }

    @Override
    public int[] draw(Canvas c) {
        TouchTracker.deactivate();

        int[] selected = super.draw(c);
        if(selected != null) {
            // The index is the item's position in the list built in setupLayout, so 0 is the
            // toggle and 9 is volume.
            if(selected[0] == 0) {
                toggleHidden();
            }
            else if(selected[0] == 1) {
                config.onUpKey(false, 0);
            }
            else if(selected[0] == 2) {
                config.onDownKey(false, 0);
            }
            else if(selected[0] == 3) {
                config.onLeftKey(0, false);
            }
            else if(selected[0] == 4) {
                config.onRightKey(0, false);
            }
            else if(selected[0] == 5) {
                config.onCenterKey(0);
            }
            else if(selected[0] == 6) {
                // Menu goes through the activity instance; the other buttons call config.
                MainActivity.instance.openMenu();
            }
            else if(selected[0] == 7) {
                config.hidePanels();
            }
            else if(selected[0] == 8) {
                config.hideAllPanels(false);
            }
            else if(selected[0] == 9) {
                config.toggleMute();
            }
        }
        return selected;
    }

    @Override
    public void onChanged() {
        if(OverlayView.rtlLayout) {
            // Toggle y is relTop + (totalHeight - iconHeight) / 2, which equals relTop + margin +
            // buttonSize, so it lines up with the middle row.
            toggleButton.setRect(relLeft + margin * 2f + buttonSize * 3f, relTop + (totalHeight - iconHeight) / 2f, iconWidth, iconHeight);
            upButton.setRect(relLeft + margin + buttonSize, relTop + margin, buttonSize, buttonSize);
            downButton.setRect(relLeft + margin + buttonSize, relTop + margin + buttonSize * 2f, buttonSize, buttonSize);
            leftButton.setRect(relLeft + margin, relTop + margin + buttonSize, buttonSize, buttonSize);
            rightButton.setRect(relLeft + margin + buttonSize * 2f, relTop + margin + buttonSize, buttonSize, buttonSize);
            okButton.setRect(relLeft + margin + buttonSize, relTop + margin + buttonSize, buttonSize, buttonSize);
            menuButton.setRect(relLeft + margin + buttonSize * 2f, relTop + margin + buttonSize * 2f, buttonSize, buttonSize);
            backButton.setRect(relLeft + margin, relTop + margin + buttonSize * 2f, buttonSize, buttonSize);
            homeButton.setRect(relLeft + margin + buttonSize * 2f, relTop + margin, buttonSize, buttonSize);
            volumeButton.setRect(relLeft + margin, relTop + margin, buttonSize, buttonSize);
        }
        else {
            toggleButton.setRect(relLeft, relTop + (totalHeight - iconHeight) / 2f, iconWidth, iconHeight);
            upButton.setRect(relLeft + iconWidth + margin + buttonSize, relTop + margin, buttonSize, buttonSize);
            downButton.setRect(relLeft + iconWidth + margin + buttonSize, relTop + margin + buttonSize * 2f, buttonSize, buttonSize);
            leftButton.setRect(relLeft + iconWidth + margin, relTop + margin + buttonSize, buttonSize, buttonSize);
            rightButton.setRect(relLeft + iconWidth + margin + buttonSize * 2f, relTop + margin + buttonSize, buttonSize, buttonSize);
            okButton.setRect(relLeft + iconWidth + margin + buttonSize, relTop + margin + buttonSize, buttonSize, buttonSize);
            menuButton.setRect(relLeft + iconWidth + margin, relTop + margin + buttonSize * 2f, buttonSize, buttonSize);
            backButton.setRect(relLeft + iconWidth + margin + buttonSize * 2f, relTop + margin + buttonSize * 2f, buttonSize, buttonSize);
            homeButton.setRect(relLeft + iconWidth + margin, relTop + margin, buttonSize, buttonSize);
            volumeButton.setRect(relLeft + iconWidth + margin + buttonSize * 2f, relTop + margin, buttonSize, buttonSize);
        }
    }

    public void drawRemote(Canvas c) {
        if(!isVisible()) {
            TouchTracker.deactivate();
            return;
        }

        float aspectRatio = (float)c.getWidth() / (float)c.getHeight();
        float basePosition = 1f;
        if(lastToggleTime != 0) {
            // slide animation lasts 250 ms
            basePosition = (float)(System.currentTimeMillis() - lastToggleTime) / 250f;
            // A negative elapsed time, such as after a clock change, is treated like a finished
            // slide.
            if(basePosition >= 0f && basePosition <= 1f) {
                // still animating
            }
            else {
                basePosition = 1f;
                lastToggleTime = 0;
            }
        }

        // The icon is swapped only when the panel is at rest, so it changes once per toggle.
        if(basePosition >= 1f && ((remoteHidden && toggleButton.icon != hiddenIcon) || (!remoteHidden && toggleButton.icon != visibleIcon))) {
            toggleButton.icon = remoteHidden ? hiddenIcon : visibleIcon;
            toggleButton.updateOverlay();
        }

        if (OverlayView.rtlLayout) {
            // progress runs 0 to 1 while showing and 1 to 0 while hiding, so 1 means fully shown.
            float progress = remoteHidden ? (1f - basePosition) : basePosition;
            // When hidden, the panel sits left of the screen by everything but the toggle icon,
            // which is its rightmost item under RTL; when shown, its left edge is at 0.
            float defaultPosition = -(totalWidth - iconWidth);
            updateBounds(defaultPosition + (totalWidth - iconWidth) * progress, (1f - totalHeight) / 2f, totalWidth, totalHeight);
        }
        else {
            // x is measured in canvas heights, so the right edge is the aspect ratio. With aspect
            // 1.778, totalWidth 0.2775 and iconWidth 0.0375, hidden gives x 1.7405 with only the
            // icon showing, shown gives 1.5005, and halfway through a slide gives 1.6205.
            updateBounds(aspectRatio - (remoteHidden ? (1f - basePosition) : basePosition) * (totalWidth - iconWidth) - iconWidth, (1f - totalHeight) / 2f, totalWidth, totalHeight);
        }

        // With flipped and vertical set in setupLayout, both horizontal terms scale by the canvas
        // height, matching the height-based x used above.
        float selfX = relLeft * (flipped ? c.getHeight() : c.getWidth());
        float selfY = relTop * c.getHeight();
        TouchTracker.setBounds(selfX, selfY, selfX + relWidth * (vertical ? c.getHeight() : c.getWidth()), selfY + relHeight * c.getHeight());
    }
}
