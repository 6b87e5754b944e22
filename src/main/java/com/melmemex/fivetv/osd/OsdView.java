/*
 * Draws an on-screen info bar over playback on each draw call. The bar shows a background panel, a
 * progress bar, stream badges, a logo, the play state, the current and next EPG titles or a file
 * name, and a sliding details panel. The bar describes either a file source or a channel program:
 * setSource and setEvent each clear the other. Visibility is timed through showFor and timeout,
 * and updateAnimation turns that timing into a fade factor that every element uses as its alpha.
 * Layout values sit in static fields shared with subclasses, which supply the abstract drawing
 * hooks. initLayers must run before setSource, setEvent or draw, because all three use logoView
 * without a null check.
 */
package com.melmemex.fivetv.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;

import br.com.alfadev.alfatv.R;
import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.TouchTracker;
import com.melmemex.fivetv.catchup.Catchup;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.epg.EpgEvent;
import com.melmemex.fivetv.overlay.Dimension;
import com.melmemex.fivetv.overlay.GraphicsUtil;
import com.melmemex.fivetv.overlay.ImageItem;
import com.melmemex.fivetv.overlay.HighlightBox;
import com.melmemex.fivetv.overlay.ProgressBar;
import com.melmemex.fivetv.overlay.Snowfall;
import com.melmemex.fivetv.overlay.TextLabel;
import com.melmemex.fivetv.overlay.WheelList;
import com.melmemex.fivetv.clockwidget.BarItem;
import com.melmemex.fivetv.overlay.progress.AlternateProgressBar;
import com.melmemex.fivetv.overlay.progress.StandardProgressBar;
import com.melmemex.fivetv.player.PlayerController;
import com.melmemex.fivetv.util.ProgressReporter;

import java.io.File;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public abstract class OsdView {
    /**
     * Layout values shared by all instances and subclasses. Only barRatio is assigned in this
     * class. draw multiplies marginLeft, marginTop, barWidthRatio and barRatio by the canvas size,
     * so those four act as fractions of the canvas.
     */
    protected static float textY;
    protected static float textHeight;
    protected static float textWidth;
    protected static float leftGap;
    protected static float rightGap;
    protected static float topGap;
    protected static float bottomGap;
    protected static float leftInset;
    protected static float rightInset;
    protected static float spanX;
    protected static float spanY;
    protected static float spanWidth;
    protected static Dimension timeLayer;
    protected static Dimension epgLayer;
    protected static Dimension infoLayer;
    protected static float badgeGap;
    protected static float badgeWidth;
    protected static float badgeHeight;
    protected static float slideInOffset;
    protected static float slideOutRange;
    protected static float panelOffset;
    protected static float panelWidth;
    protected static float marginLeft;
    /**
     * Height of the bar as a fraction of the canvas height, chosen by setBarRatio.
     */
    public static float barRatio;
    protected static Dimension titleLayer;
    protected static float boxX;
    protected static float boxY;
    protected static float unitSize;
    protected static Dimension stateLayer;
    protected static float stateTop;
    protected static float stateY;
    protected static float stateRight;
    protected static float contentTop;
    protected static float contentRight;
    protected static float contentBottom;
    protected static Dimension progressLayer;
    protected static Dimension trackLayer;
    protected static float iconGap;
    protected static float iconWidth;
    protected static float gapT;
    protected static float panelLeft;
    protected static float panelTop;
    protected static float panelHeight;
    protected static float panelRight;
    protected static float progressValue;
    protected static float panelRtlX;
    protected static float marginTop;
    protected static float barWidthRatio;
    private static final String TAG = "l";
    /**
     * Canvas height divided by width, refreshed in draw. For example, 1080/1920 gives 0.5625.
     * unitSize is multiplied by it wherever it is used as a horizontal extent.
     */
    protected float scale = 1.0f;
    private String playingText = null;
    private String pausedText = null;
    private String stoppedText = null;
    private String nextText = null;
    protected Bitmap hdBitmap = null;
    protected Bitmap defaultBitmap = null;
    protected Bitmap bitmapUhd = null;
    protected Bitmap bitmapFullHd = null;
    protected Bitmap bitmapHd = null;
    protected Bitmap bitmapSd = null;
    protected Bitmap audioBitmap = null;
    protected Bitmap subtitleBitmap = null;
    private String currentStateText = null;
    private String lastStateText = null;
    
    /**
     * Visibility window in milliseconds: -1 keeps the bar hidden, 0 keeps it shown with no time
     * limit, and a positive value shows it until that long after shownAt.
     */
    protected int timeout = -1;
    private long shownAt = 0;
    /**
     * Start time of the current fade-in; 0 means no fade-in is running.
     */
    private long hiddenAt = 0;
    private EpgEvent lastProgram = null;
    private String lastTitle = null;
    private String lastSource = null;
    private TextLabel stateLabel = null;
    protected PlaybackIcon playbackIcon = null;
    private ImageItem hdBadge = null;
    private ImageItem resolutionBadge = null;
    private ImageItem audioBadge = null;
    private ImageItem subtitleBadge = null;
    protected TextLabel sourceLabel = null;
    protected TextLabel titleLabel = null;
    protected TextLabel nextLabel = null;
    protected ProgressBar progressBar = null;
    protected TextLabel extraLabel = null;
    private TextLabel nextPrefixLabel = null;
    protected LogoView logoView = null;
    private Snowfall overlayLayer = null;
    private RectF bounds = new RectF();
    private ChannelProgram currentEvent = null;
    private String currentSource = null;
    private SimpleDateFormat shortTimeFormat = null;
    protected SimpleDateFormat longTimeFormat = null;
    protected float offsetY = 0;
    private float contentHeight = 0;
    private float progressOffset = 0;
    /**
     * Pending seek position as a fraction of the duration, from 0 to 1, set by addProgress; -1
     * means none, and drawProgress then shows the player's real position.
     */
    private float progressRatio = -1.0f;
    private String timeStartText = null;
    private String timeEndText = null;
    private PlayerController player = null;
    private boolean autoHide = true;
    /**
     * When a source has no artwork, this holds the time it was set, so drawLogo can grab a video
     * frame three seconds later; 0 means no grab is pending.
     */
    private long artworkShownAt = 0;
    private Paint paint = new Paint();
    /**
     * Details panel state: -1 means no panel, 0 means it slides in, and any other value means it
     * slides out; toggle sets it and hide resets it.
     */
    private int animationState = -1;
    private long animationStart = 0;
    private WheelList animatedLayer = null;
    protected int mode = 0;
    protected float animationFactor = 1.0f;
    
    /**
     * Loads the state and "next" texts once and builds the time formats. In 12-hour mode the AM/PM
     * markers are replaced with lowercase "am"/"pm", so a time prints as "07:30 pm".
     */
    public OsdView(PlayerController playerController) {
        player = playerController;
        playingText = MainActivity.appContext.getString(R.string.osd_infobar_playing);
        stoppedText = MainActivity.appContext.getString(R.string.osd_infobar_stopped);
        pausedText = MainActivity.appContext.getString(R.string.osd_infobar_paused);
        nextText = MainActivity.appContext.getString(R.string.osd_infobar_next);
        if (OverlayView.useTwentyFourHour) {
            shortTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
            longTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        } else {
            DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(Locale.getDefault());
            dateFormatSymbols.setAmPmStrings(new String[]{"am", "pm"});
            shortTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
            shortTimeFormat.setDateFormatSymbols(dateFormatSymbols);
            longTimeFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);
            longTimeFormat.setDateFormatSymbols(dateFormatSymbols);
        }
        // While the full version is locked, autoHide starts true, and isVisible(true) then always
        // fails, so draw returns before drawing anything.
        autoHide = !MainActivity.fullVersionUnlocked;
    }
    
    /**
     * Orientation value 2 gives a bar 0.21 of the canvas height; any other value gives 0.25.
     */
    public static void setBarRatio(int screenOrientation) {
        barRatio = screenOrientation == 2 ? 0.21f : 0.25f;
    }
    
    /**
     * Draws the logo box. For a source without artwork, it replaces the logo once with a scaled
     * frame from the player.
     */
    private void drawLogo(Canvas canvas) {
        // Waits until three seconds after setSource before grabbing a frame. artworkShownAt is
        // reset afterwards even if the grab throws, so it is tried only once.
        if (artworkShownAt != 0 && currentSource != null && System.currentTimeMillis() > artworkShownAt + 3000) {
            int scaledSize = Math.round(logoView.getSizeForHeight(canvas.getHeight())[0]);
            try {
                Bitmap frameBitmap = player.getFrameBitmap();
                if (frameBitmap != null) {
                    int width = frameBitmap.getWidth();
                    int height = frameBitmap.getHeight();
                    // Scales the longer side to the logo size and keeps the aspect ratio with
                    // integer math. For example, a 1920x1080 frame at size 200 becomes 200x112,
                    // because 1080*200/1920 is 112.5 and the division truncates it.
                    if (width > height) {
                        frameBitmap = Bitmap.createScaledBitmap(frameBitmap, scaledSize, (height * scaledSize) / width, true);
                    } else {
                        int scaledWidth = (width * scaledSize) / height;
                        frameBitmap = Bitmap.createScaledBitmap(frameBitmap, scaledWidth, scaledSize, true);
                    }
                    logoView.setBitmap(frameBitmap);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
            artworkShownAt = 0;
        }
        // In right-to-left layout the box is mirrored: its left edge becomes 1 minus boxX minus
        // the box's horizontal extent.
        if (OverlayView.rtlLayout) {
            logoView.setFactors(1.0f - boxX - unitSize * scale, boxY, unitSize, unitSize);
        }
        logoView.setScale(animationFactor);
        logoView.drawDefault(canvas);
    }
    
    /**
     * Draws the file name for source playback. The label is rebuilt only when the name changes, so
     * its marquee scroll is not restarted on every frame.
     */
    private void drawTitle(Canvas canvas) {
        if (currentSource == null) {
            return;
        }
        if (sourceLabel == null || lastSource == null || !lastSource.equals(currentSource)) {
            sourceLabel = new TextLabel(currentSource, Theme.infoBarFilename);
            sourceLabel.setMarquee(true, 4000, 3000);
            if (OverlayView.rtlLayout) {
                sourceLabel.setGravity(2);
            }
            lastSource = currentSource;
        }
        // The logo width is passed as the left offset, so the subclass layers start after the
        // logo; without a logo the offset is 0.
        drawLayers(canvas, logoView != null ? logoView.computeSize(canvas)[0] : 0);
        sourceLabel.setAlpha(animationFactor);
        sourceLabel.draw(canvas);
    }
    
    /**
     * Draws the now and next titles for a channel program and runs the sliding details panel.
     * Nothing is drawn for source playback or when no current slot exists.
     */
    private void drawEpgInfo(Canvas canvas) {
        if (currentSource == null) {
            if (currentEvent == null) {
                return;
            }
            int eventState = updateEvent();
            if (eventState != 0) {
                String string;
                if (currentEvent.currentSlot.title != null) {
                    // The title, "next" prefix and next labels are rebuilt together only when the
                    // current title changes. A program with no next slot leaves nextLabel null,
                    // which skips drawBar and the next title.
                    if (titleLabel == null || !currentEvent.currentSlot.title.equals(lastTitle)) {
                        lastTitle = currentEvent.currentSlot.title;
                        titleLabel = new TextLabel(currentEvent.currentSlot.title, Theme.infoBarEpgNow);
                        titleLabel.setMarquee(true, 4000, 3000);
                        if (OverlayView.rtlLayout) {
                            titleLabel.setGravity(2);
                        }
                        nextPrefixLabel = new TextLabel(nextText + ": ", Theme.infoBarEpgNextWord);
                        if (OverlayView.rtlLayout) {
                            nextPrefixLabel.setGravity(2);
                        }
                        if (currentEvent.nextSlot != null) {
                            nextLabel = new TextLabel(currentEvent.nextSlot.title, Theme.infoBarEpgNext);
                            nextLabel.setMarquee(true, 4000, 3000);
                            if (OverlayView.rtlLayout) {
                                nextLabel.setGravity(2);
                            }
                        } else {
                            nextLabel = null;
                        }
                    }
                    float logoOffset = logoView != null ? logoView.computeSize(canvas)[0] : 0;
                    drawContent(canvas, logoOffset);
                    titleLabel.setAlpha(animationFactor);
                    titleLabel.draw(canvas);
                    if (OverlayView.rtlLayout) {
                        // In right-to-left layout, the prefix box is mirrored around the right
                        // edge and shifted left by the logo box extent. In left-to-right layout,
                        // padding pushes the text past the logo instead.
                        nextPrefixLabel.setBounds(1.0f - (timeLayer.resolve(canvas) + textWidth) - unitSize * scale, textY, textWidth, textHeight);
                    } else {
                        nextPrefixLabel.setBounds(timeLayer.resolve(canvas), textY, textWidth, textHeight);
                        nextPrefixLabel.setPadding(logoOffset, 0, 0, 0);
                    }
                    nextPrefixLabel.setAlpha(animationFactor);
                    // The width returned by draw is handed to drawBar, so the next title can start
                    // after the prefix.
                    float prefixWidth = nextPrefixLabel.draw(canvas);
                    if (nextLabel != null) {
                        drawBar(canvas, logoOffset, contentHeight, prefixWidth);
                        nextLabel.setAlpha(animationFactor);
                        nextLabel.draw(canvas);
                    }
                }
                // The details panel exists only after toggle has set a state and when the slot has
                // a category or description.
                if (animationState >= 0 && (currentEvent.currentSlot.category != null || currentEvent.currentSlot.description != null)) {
                    // A changed program (updateEvent returned 2) discards the panel so that it is
                    // rebuilt with the new slot's text.
                    if (eventState == 2 && animatedLayer != null) {
                        animatedLayer.releaseItems();
                        animatedLayer = null;
                    }
                    boolean state = false;
                    if (animatedLayer == null) {
                        animatedLayer = new WheelList(null, 0, 0, 0, 0, Theme.windowBackground, 0, 0);
                        animatedLayer.setItemHeight(panelWidth);
                        BarItem barItem = new BarItem();
                        barItem.styleId = 0;
                        barItem.textColor = Theme.windowItem;
                        // Takes the item margins and a further 0.02 out of the panel size, then
                        // divides what is left by six to get the line height.
                        barItem.lineHeight = (panelWidth - (barItem.getMargins()[0] + barItem.getMargins()[2] + 0.02f)) / 6.0f;
                        // Builds the panel text as a category line and a description line, each
                        // starting with a braced label. A newline is added only when both are
                        // present. In right-to-left layout the labels are also wrapped in the
                        // Unicode right-to-left embedding and pop-direction marks.
                        if (OverlayView.rtlLayout) {
                            string = null;
                            if (currentEvent.currentSlot.category != null) {
                                string = "\u202b{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ": }\u202c" + currentEvent.currentSlot.category;
                            }
                            if (currentEvent.currentSlot.description != null) {
                                if (string == null) {
                                    string = "";
                                } else {
                                    string = string + "\n";
                                }
                                string = string + "\u202b{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ": }\u202c" + currentEvent.currentSlot.description;
                            }
                        } else {
                            string = null;
                            if (currentEvent.currentSlot.category != null) {
                                string = "{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ":} " + currentEvent.currentSlot.category;
                            }
                            if (currentEvent.currentSlot.description != null) {
                                if (string == null) {
                                    string = "";
                                } else {
                                    string = string + "\n";
                                }
                                string = string + "{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ":} " + currentEvent.currentSlot.description;
                            }
                        }
                        barItem.text = string;
                        ArrayList<HighlightBox> arrayList = new ArrayList<>(1);
                        arrayList.add(barItem);
                        animatedLayer.setItems(arrayList);
                        animatedLayer.setTimeoutMillis(0);
                    }
                    // state 0 slides the details panel in, any other state slides it out and hides it at the end
                    float position = 1.0f;
                    if (animationFactor == 1.0f) {
                        // Elapsed time since toggle, as a 0..1 fraction of 250 ms.
                        float currentTimeMillis = (System.currentTimeMillis() - animationStart) / 250.0f;
                        if (currentTimeMillis < 0.0f) {
                            currentTimeMillis = 0.0f;
                        } else if (currentTimeMillis > 1.0f) {
                            currentTimeMillis = 1.0f;
                        }
                        if (animationState == 0) {
                            if (OverlayView.rtlLayout) {
                                position = -slideOutRange * (1.0f - currentTimeMillis);
                            } else {
                                // Left-to-right slide-in goes from 1 at t=0 to slideInOffset at
                                // t=1. For example, with slideInOffset 0.6, t=0.5 gives 1 -
                                // 0.5*0.4 = 0.8. Slide-out below runs the same path in reverse.
                                position = 1.0f - (currentTimeMillis * (1.0f - slideInOffset));
                            }
                        } else if (currentTimeMillis < 1.0f) {
                            if (OverlayView.rtlLayout) {
                                position = -slideOutRange * currentTimeMillis;
                            } else {
                                position = 1.0f - currentTimeMillis;
                                position = 1.0f - (position * (1.0f - slideInOffset));
                            }
                        } else {
                            position = 1.0f;
                            state = true;
                        }
                    } else if (OverlayView.rtlLayout) {
                        position = -slideOutRange * (1.0f - animationFactor);
                    } else {
                        position = animationFactor;
                        position = 1.0f - (position * (1.0f - slideInOffset));
                    }
                    if (!state) {
                        animatedLayer.updateBounds(position, panelOffset, slideOutRange, panelWidth);
                        animatedLayer.draw(canvas);
                        return;
                    }
                    hide();
                }
            }
        }
    }
    
    /**
     * Draws the state line. For a source it tracks the player as stopped, paused or playing. For a
     * program it keeps the signature text set by setEvent.
     */
    private void drawPlayState(Canvas canvas) {
        if (currentStateText == null) {
            return;
        }
        if (currentSource != null) {
            if (!player.isStarted()) {
                if (!stoppedText.equals(currentStateText)) {
                    currentStateText = stoppedText;
                }
            } else if (player.isPaused()) {
                if (!pausedText.equals(currentStateText)) {
                    currentStateText = pausedText;
                }
            } else if (!playingText.equals(currentStateText)) {
                currentStateText = playingText;
            }
        }
        // The label is rebuilt only when the text differs from the last one drawn.
        if (!currentStateText.equals(lastStateText)) {
            lastStateText = currentStateText;
            stateLabel = new TextLabel(currentStateText, Theme.infoBarChannel, true);
            if (OverlayView.rtlLayout) {
                stateLabel.setGravity(2);
            }
        }
        float logoOffset = (logoView != null ? logoView.computeSize(canvas)[0] : 0);
        // Right-to-left layout mirrors the label and takes the logo box extent off its width.
        // Left-to-right layout pads the start by the logo width and gives back the same amount at
        // the end.
        if (OverlayView.rtlLayout) {
            stateLabel.setBounds(1.0f - stateRight, stateTop, (stateRight - stateLayer.resolve(canvas)) - unitSize * scale, stateY);
        } else {
            stateLabel.setBounds(stateLayer.resolve(canvas), stateTop, stateRight - stateLayer.resolve(canvas), stateY);
            stateLabel.setPadding(logoOffset, 0, -logoOffset, 0);
        }
        stateLabel.setAlpha(animationFactor);
        stateLabel.draw(canvas);
    }
    
    /**
     * The badge methods each return the width of the badge they draw, or 0 when it does not apply.
     * draw adds these up in contentHeight, which the next badge receives as its offset.
     */
    private float drawHdBadge(Canvas canvas) {
        // Shows this badge only while player.isStreamEnded() returns true.
        if (!player.isStreamEnded()) {
            return 0.0f;
        }
        hdBadge = createBadgeLayer(hdBadge, hdBitmap, false);
        return drawBadge(canvas, hdBadge, contentHeight);
    }
    
    private float drawResolutionBadge(Canvas canvas) {
        // A height of 0 means no video size is known, so no badge is drawn.
        int quality = player.getVideoHeight();
        if (quality == 0) {
            return 0.0f;
        }
        // Picks the badge by video height. For example, 2160 is at least 1200 and gives bitmapUhd,
        // 1080 gives bitmapFullHd, 720 gives bitmapHd, and 480 (below 650) gives bitmapSd. Each
        // choice except bitmapSd falls back to defaultBitmap when its bitmap is null.
        resolutionBadge = createBadgeLayer(resolutionBadge, quality >= 1200 ? bitmapUhd != null ? bitmapUhd : defaultBitmap : quality >= 900 ? bitmapFullHd != null ? bitmapFullHd : defaultBitmap : quality < 650 ? bitmapSd : bitmapHd != null ? bitmapHd : defaultBitmap, true);
        return drawBadge(canvas, resolutionBadge, contentHeight);
    }
    
    private float drawAudioBadge(Canvas canvas) {
        ArrayList<String> chapters = player.getAudioTrackNames();
        // The audio badge appears only when there are at least two audio tracks, and the subtitle
        // badge below needs at least one text track.
        if (chapters == null || chapters.size() < 2) {
            return 0.0f;
        }
        audioBadge = createBadgeLayer(audioBadge, audioBitmap, false);
        return drawBadge(canvas, audioBadge, contentHeight);
    }
    
    private float drawSubtitleBadge(Canvas canvas) {
        ArrayList<String> chapters = player.getTextTrackNames();
        if (chapters == null || chapters.size() < 1) {
            return 0.0f;
        }
        subtitleBadge = createBadgeLayer(subtitleBadge, subtitleBitmap, false);
        return drawBadge(canvas, subtitleBadge, contentHeight);
    }
    
    /**
     * Computes the 0..1 fade factor used as alpha by everything drawn this frame. It fades in over
     * 250 ms from hiddenAt, and fades out over the last 250 ms of a positive timeout.
     */
    private void updateAnimation() {
        animationFactor = 1.0f;
        long currentTimeMillis = System.currentTimeMillis();
        if (hiddenAt != 0) {
            animationFactor = (currentTimeMillis - hiddenAt) / 250.0f;
            if (animationFactor < 0.0f) {
                animationFactor = 0.0f;
            } else if (animationFactor > 1.0f) {
                animationFactor = 1.0f;
            }
        } else {
            animationFactor = 1.0f;
        }
        // The fade-out is checked only once the fade-in has finished. For example, with timeout
        // 4000, 3850 ms after shownAt the factor is -(3850-4000)/250 = 0.6, and at 4000 ms it
        // reaches 0.
        if (animationFactor == 1.0f && timeout > 0 && shownAt != 0 && currentTimeMillis - shownAt > timeout - 250) {
            animationFactor = -(float) (currentTimeMillis - shownAt - timeout) / 250.0f;
            if (animationFactor < 0.0f) {
                animationFactor = 0.0f;
            } else if (animationFactor > 1.0f) {
                animationFactor = 1.0f;
            }
        }
    }
    
    /**
     * Moves the event to the slot that is current now, or for archive playback to the slot at
     * the archive start (startTime) plus the buffer position. Returns 0 when no slot applies, 1 when the slot is
     * the same as last time, and 2 when it changed and the time texts were rebuilt.
     */
    private int updateEvent() {
        if (currentEvent != null) {
            // Live programs, and archives whose player has not started, take the slot current now.
            // A running archive takes the slot at startTime plus the playback position.
            if (currentEvent.startTime == 0 || !player.isStarted()) {
                currentEvent.updateCurrent();
            } else {
                currentEvent.updateCurrent(currentEvent.startTime + player.getPosition());
            }
        }
        if (currentEvent == null || currentEvent.currentSlot == null) {
            timeStartText = null;
            timeEndText = null;
            lastProgram = null;
            return 0;
        } else if (currentEvent.currentSlot.equals(lastProgram)) {
            return 1;
        } else {
            // A start or end of 0 gives an empty text rather than a formatted time.
            timeStartText = currentEvent.currentStart == 0 ? "" : shortTimeFormat.format(Long.valueOf(currentEvent.currentStart));
            timeEndText = currentEvent.currentEnd == 0 ? "" : shortTimeFormat.format(Long.valueOf(currentEvent.currentEnd));
            lastProgram = currentEvent.currentSlot;
            return 2;
        }
    }
    
    /**
     * Formats the duration as the progress subtitle and the position as its title, both as
     * HH:MM:SS. For example, 3725000 ms gives "01:02:05". Negative values count as 0.
     */
    private void updateTimes() {
        long duration = player.getDuration();
        if (duration < 0) {
            duration = 0;
        }
        long totalSeconds = duration / 1000;
        long hours = totalSeconds / 3600;
        // Minutes are what is left after whole hours. Hours are not wrapped at 24, so a long
        // stream can show three or more hour digits.
        long minutes = (totalSeconds - (3600 * hours)) / 60;
        long seconds = totalSeconds % 60;
        String format = String.format(Locale.US, "%02d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(seconds));
        if (progressBar != null) {
            progressBar.setSubtitle(format);
        }
        long positionSeconds = (player.getPosition() / 1000);
        if (positionSeconds < 0) {
            positionSeconds = 0L;
        }
        long positionHours = positionSeconds / 3600;
        long positionMinutes = (positionSeconds - (3600 * positionHours)) / 60;
        long positionRest = positionSeconds % 60;
        String format2 = String.format(Locale.US, "%02d:%02d:%02d", Long.valueOf(positionHours), Long.valueOf(positionMinutes), Long.valueOf(positionRest));
        if (progressBar != null) {
            progressBar.setTitle(format2);
        }
    }
    
    protected abstract float drawBadge(Canvas canvas, ImageItem imageItem, float offset);
    
    protected abstract ImageItem createBadgeLayer(ImageItem imageItem, Bitmap bitmap, boolean flag);
    
    /**
     * Must run before setSource, setEvent or draw, because all of them use logoView without a null
     * check.
     */
    protected void initLayers() {
        logoView = new LogoView(boxX, boxY, unitSize, unitSize);
    }
    
    public void setProgressOffset(float offset) {
        progressOffset = offset;
    }
    
    /**
     * Sets the display mode and its visibility time. Mode 0 shows for 4000 ms, or is hidden (-1)
     * when flag bit 1 is set. Modes 1 and 4 stay shown (0), and mode 2 shows for 4000 ms. Mode 3
     * shows for 2000 ms for a program without epgId, otherwise for 8000 ms. Any other mode is
     * hidden.
     */
    public void showWithMode(int newMode, int flags) {
        mode = newMode;
        int duration = 4000;
        int iconState = 0;
        switch (newMode) {
            case 0:
                if ((flags & 1) != 0) {
                    duration = -1;
                }
                break;
            case 1:
            case 4:
                duration = 0;
                break;
            case 2:
                break;
            case 3:
                if (currentEvent != null && currentEvent.epgId == null) {
                    duration = 2000;
                    break;
                }
                duration = 8000;
                break;
            default:
                duration = -1;
                break;
        }
        // Flag bit 2 leaves the current visibility untouched, but the icon is still loaded.
        if ((flags & 2) == 0) {
            showFor(duration);
        }
        if (playbackIcon != null) {
            PlaybackIcon icon = playbackIcon;
            // The icon gets state -1 when the bar is being hidden, and state 0 otherwise.
            if (duration == -1) {
                iconState = -1;
            }
            icon.loadImage(newMode, iconState);
        }
    }
    
    /**
     * Per-frame entry point. Visibility and the fade are settled first; then the bar background,
     * the overlay, the progress bar, the badges and the text parts are drawn in that order. Later
     * parts paint over earlier ones.
     */
    public void draw(Canvas canvas) {
        if (!isVisible(true)) {
            // A hidden bar also drops any details panel, so it does not reappear mid-slide when
            // the bar is shown again.
            if (animatedLayer != null) {
                hide();
            }
            return;
        }
        scale = ((float) canvas.getHeight()) / ((float) canvas.getWidth());
        paint.setAntiAlias(true);
        updateAnimation();
        paint.setStyle(Paint.Style.FILL);
        GraphicsUtil.applyColorAlpha(Theme.infoBarBackground, animationFactor, paint);
        float left = ((float) canvas.getWidth()) * marginLeft;
        float top = ((float) canvas.getHeight()) * marginTop;
        float right = left + (((float) canvas.getWidth()) * barWidthRatio);
        float bottom = top + (((float) canvas.getHeight()) * barRatio);
        bounds.set(left, top, right, bottom);
        canvas.drawRect(bounds, paint);
        if (overlayLayer != null) {
            overlayLayer.draw(canvas, animationFactor);
        }
        // A touch whose last point lies inside the bar background marks the tracker as pressed.
        if (bounds.contains(TouchTracker.getLastX(), TouchTracker.getLastY())) {
            TouchTracker.setPressed(true);
        }
        // The progress bar starts after the logo box. In right-to-left layout it starts at
        // panelRtlX and loses the same logo extent from its width.
        if (OverlayView.rtlLayout) {
            drawProgress(canvas, panelRtlX, panelTop, panelRight - panelLeft - unitSize * scale, panelHeight, false, animationFactor);
        } else {
            float panelX = panelLeft + unitSize * scale;
            drawProgress(canvas, panelX, panelTop, panelRight - panelX, panelHeight, false, animationFactor);
        }
        drawBackground(canvas);
        // Reset on every frame, so the badge offsets are summed from scratch each time.
        contentHeight = 0;
        contentHeight += drawHdBadge(canvas);
        contentHeight += drawResolutionBadge(canvas);
        contentHeight += drawAudioBadge(canvas);
        contentHeight += drawSubtitleBadge(canvas);
        drawLogo(canvas);
        drawPlayState(canvas);
        drawInfo(canvas);
        drawEpgInfo(canvas);
        drawTitle(canvas);
    }
    
    protected abstract void drawLayers(Canvas canvas, float offset);
    
    protected abstract void drawBar(Canvas canvas, float offset, float contentHeight, float prefixWidth);
    
    /**
     * Draws the progress bar and turns a press on it into a seek. It runs only for a source whose
     * player has started, or for a program.
     */
    public void drawProgress(Canvas canvas, float x, float y, float width, float height, boolean refreshEvent, float alpha) {
        if ((currentSource != null || currentEvent != null) && (currentSource == null || player.isStarted())) {
            if (progressBar == null) {
                // Created once, on first use; the theme model at that moment decides which
                // implementation is kept.
                progressBar = Theme.themeModel == 2 ? new AlternateProgressBar() : new StandardProgressBar();
            }
            progressBar.setBounds(x, y, width, height);
            progressBar.setProgress(progressValue);
            int color = 0;
            boolean playerTime;
            // the player's own timeline is shown unless EPG times are available
            if (currentSource == null && (!refreshEvent || updateEvent() != 0) && timeStartText != null || !player.isSeekable()) {
                playerTime = false;
            } else {
                playerTime = true;
            }
            float bufferPercent = player.getBufferPercent();
            // A negative percent keeps the last offset. -2 also turns a missing end time into -1
            // below.
            if (bufferPercent >= 0.0f) {
                progressOffset = bufferPercent;
            }
            progressBar.setOffset(progressOffset, currentEvent != null && timeStartText != null);
            if (playerTime) {
                // A pending seek from addProgress is shown on a 0..1000 scale. For example,
                // progressRatio 0.35 draws at 350.
                if (progressRatio >= 0.0f) {
                    progressBar.setTimeRange(0L, 1000L, Math.round(progressRatio * 1000.0f));
                } else {
                    updateTimes();
                    progressBar.setTimeRange(0L, player.getDuration(), player.getPosition());
                }
            } else if (currentEvent != null) {
                progressBar.setTitle(timeStartText);
                progressBar.setSubtitle(timeEndText);
                // A program with no end time gets -1 as the end when bufferPercent is -2,
                // otherwise 0. The position is shown only for a running archive, as startTime plus
                // the playback position; otherwise it is -1.
                progressBar.setTimeRange(currentEvent.currentStart, currentEvent.currentEnd == 0 ? bufferPercent == -2.0f ? -1 : 0 : currentEvent.currentEnd, currentEvent.startTime != 0 && player.isStarted() ? currentEvent.startTime + player.getPosition() : -1L);
            } else {
                progressBar.setTitle((String) null);
                progressBar.setSubtitle((String) null);
                progressBar.setTimeRange(0L, bufferPercent == -2.0f ? -1L : 0L, -1L);
            }
            // Archive playback (non-zero startTime) gets the shifted timeline colour; every other
            // case passes 0.
            if (currentEvent != null && currentEvent.startTime != 0) {
                color = Theme.timelineLineShiftedForeground;
            }
            progressBar.setColor(color);
            progressBar.setAlpha(alpha);
            // measure returns a positive value when the bar was pressed. That value seeks the
            // player directly, or, for an archive on the same channel, picks a point inside the
            // current slot.
            float value = progressBar.measure(canvas);
            if (value > 0.0f) {
                if (playerTime) {
                    player.seekToPercent(value, true);
                    return;
                }
                if (currentEvent != null && currentEvent.startTime != 0 && currentEvent.currentStart != 0 && currentEvent.currentEnd > currentEvent.currentStart && player.isStarted() && player.getLinkType() == 1 && currentEvent.isSameChannel(player.getCurrentChannel()) && player.isReady()) {
                    // Maps the value as a percent of the slot. For example, a slot from 1000000 to
                    // 4600000 at 50 gives 1000000 + 1800000 = 2800000. If Catchup.seek returns
                    // false, the archive is started again from the event.
                    if (!Catchup.seek(currentEvent, 0, currentEvent.currentStart + Math.round((currentEvent.currentEnd - currentEvent.currentStart) * value / 100.0f), currentEvent.endTime)) {
                        Catchup.start(currentEvent);
                    }
                    player.updateChannel(currentEvent);
                }
            }
        }
    }
    
    /**
     * Switches the bar to file playback. This clears any pending seek and the details panel, and
     * clears the program by calling setEvent(null), which stops there because its argument is
     * null.
     */
    public void setSource(String source, Bitmap bitmap) {
        currentSource = source;
        progressOffset = 0;
        progressRatio = -1.0f;
        hide();
        if (currentSource != null) {
            setEvent(null);
            // keep only the file name
            int slash = currentSource.lastIndexOf('/');
            int backslash = currentSource.lastIndexOf('\\');
            int max = Math.max(slash, backslash);
            // Cuts after the last slash or backslash. For example, "/media/clip.mp4" becomes
            // "clip.mp4". A name ending in a separator is kept whole, because nothing follows the
            // cut.
            if (max != -1 && max < currentSource.length() - 1) {
                currentSource = currentSource.substring(max + 1);
            }
            currentStateText = playingText;
            // Without artwork, a frame grab is scheduled for drawLogo. With artwork, the given
            // bitmap replaces the logo straight away.
            artworkShownAt = bitmap == null ? System.currentTimeMillis() : 0;
            logoView.setText((String) null);
            if (bitmap != null) {
                logoView.setBitmap(bitmap);
            }
        }
    }
    
    /**
     * Switches the bar to a channel program and clears the source the same way. The program's
     * signature becomes the state text and is used together with the logo file.
     */
    public void setEvent(ChannelProgram program) {
        currentEvent = program;
        progressOffset = 0;
        progressRatio = -1.0f;
        hide();
        if (currentEvent != null) {
            setSource(null, null);
            currentStateText = currentEvent.signature;
            String directory = ProgressReporter.getLogoDir();
            // The logo path is built from the logo directory and the program's userAgent field,
            // but only when both are present. Otherwise only the text is passed to logoView.
            if (currentEvent.userAgent != null && directory != null && directory.length() > 0) {
                logoView.setTextWithInitial(directory + File.separator + currentEvent.userAgent, currentStateText);
            } else {
                logoView.setTextWithInitial((String) null, currentStateText);
            }
            artworkShownAt = 0;
        }
    }
    
    /**
     * For a live program with an EPG id, replaces it with the first list entry on the same
     * channel. If no entry matches, the current program stays.
     */
    public void findEvent(ArrayList<ChannelProgram> channelPrograms) {
        if (currentEvent != null && currentEvent.epgId != null && currentEvent.startTime == 0 && channelPrograms != null) {
            int index = 0;
            while (index < channelPrograms.size()) {
                if (!currentEvent.isSameChannel(channelPrograms.get(index))) {
                    index++;
                } else {
                    setEvent(channelPrograms.get(index));
                    return;
                }
            }
        }
    }
    
    /**
     * Only takes effect while the full version is locked; once it is unlocked, the value set at
     * construction stays.
     */
    public void setAutoHide(boolean flag) {
        if (!MainActivity.fullVersionUnlocked) {
            autoHide = flag;
        }
    }
    
    public float getAnimationFactor() {
        return animationFactor;
    }
    
    /**
     * Moves the pending seek by delta, starting from the real playback position. For example,
     * position 30000 of 120000 gives 0.25, and delta 0.1 makes it 0.35. The result is clamped to
     * 0..1. An unknown or zero duration leaves it unset.
     */
    public void addProgress(float delta) {
        if (currentSource != null) {
            if (progressRatio < 0.0f) {
                long duration = player.getDuration();
                if (duration <= 0) {
                    return;
                }
                progressRatio = ((float) player.getPosition()) / ((float) duration);
            }
            progressRatio += delta;
            if (progressRatio > 1.0f) {
                progressRatio = 1.0f;
            } else if (progressRatio < 0.0f) {
                progressRatio = 0.0f;
            }
        }
    }
    
    /**
     * Starts a visibility window of the given length. Showing a hidden bar starts a fresh fade-in.
     * Passing -1 for a visible bar clears the fade-in, and then timeout -1 hides it.
     */
    public void showFor(int duration) {
        long currentTimeMillis = System.currentTimeMillis();
        if (!isVisible(false)) {
            hiddenAt = currentTimeMillis;
        } else if (duration == -1) {
            hiddenAt = 0;
        }
        shownAt = currentTimeMillis;
        timeout = duration;
    }
    
    protected abstract void drawBackground(Canvas canvas);
    
    protected abstract void drawContent(Canvas canvas, float offset);
    
    /**
     * With checkAutoHide, a locked version always reports hidden. Otherwise the timeout rules
     * hold: -1 is hidden, 0 is always shown, and a positive value is shown until it runs out.
     */
    public boolean isVisible(boolean checkAutoHide) {
        boolean visible = false;
        if (checkAutoHide) {
            if (autoHide) {
                return false;
            }
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (timeout != -1 && (timeout == 0 || currentTimeMillis - shownAt < timeout)) {
            visible = true;
        }
        return visible;
    }
    
    public int getTimeout() {
        return timeout;
    }
    
    protected abstract void drawInfo(Canvas canvas);
    
    /**
     * A hidden bar becomes shown with no time limit. A visible bar gets a 250 ms window, which
     * updateAnimation fades out at once, so calling this twice shows and then hides the bar.
     */
    public void show() {
        showFor(isVisible(false) ? 250 : 0);
    }
    
    /**
     * Flips the details panel between sliding in (0) and sliding out (250), and restarts its 250
     * ms clock. A hidden bar just drops the panel.
     */
    public void toggle() {
        if (!isVisible(true)) {
            hide();
            return;
        }
        animationState = animationState != 0 ? 0 : 250;
        animationStart = System.currentTimeMillis();
    }
    
    /**
     * Releases the panel items and sets the state to -1, which stops drawEpgInfo from building a
     * new panel until toggle runs again.
     */
    public void hide() {
        if (animatedLayer != null) {
            animatedLayer.releaseItems();
            animatedLayer = null;
        }
        animationState = -1;
        animationStart = 0;
    }
    
    public void resetProgress() {
        progressRatio = -1.0f;
    }
    
    public float getProgress() {
        return progressRatio;
    }
    
    public int getMode() {
        return mode;
    }
    
    /**
     * Creates the overlay once, sized to the same canvas fractions as the bar background; draw
     * then draws it each frame with the bar's fade factor.
     */
    public void initProgressBar() {
        if (overlayLayer == null) {
            overlayLayer = new Snowfall(marginLeft, marginTop, barWidthRatio, barRatio);
        }
    }
}
