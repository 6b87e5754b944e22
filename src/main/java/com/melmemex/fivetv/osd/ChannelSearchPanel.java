/*
 * Channel search panel that narrows a channel list one letter at a time. The panel itself is a
 * narrow column of letter keys; beside it sits a WheelList of matching channel names, and above
 * both a strip shows the typed query. Pressing a key appends its letter to the query, and
 * rebuildFilter then recomputes both lists: the results are channels whose signature contains the
 * query, and the keys are the letters that follow the query in those signatures. Focus sits on one
 * side at a time, tracked by focusOnKeys and switched through setSearchActive so each side's
 * selection is saved and restored. Pressing on the results side plays the chosen channel.
 */
package com.melmemex.fivetv.osd;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.TouchTracker;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.channel.ChannelUtils;
import com.melmemex.fivetv.overlay.GraphicsUtil;
import com.melmemex.fivetv.overlay.HighlightBox;
import com.melmemex.fivetv.overlay.WheelList;
import com.melmemex.fivetv.clockwidget.TextItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChannelSearchPanel extends WheelList {
    /**
     * Panel position and size as fractions of the canvas; draw multiplies them by the canvas width
     * or height to get the background rectangle in pixels.
     */
    private float panelX = 0f;
    private float panelY = 0f;
    private float panelWidth = 0f;
    private float panelHeight = 0f;
    /**
     * Top strip that shows the query text; a tap on it is handled as a backspace in draw.
     */
    private TextItem keyboard = null;
    private boolean focusOnKeys = false;
    private WheelList resultList = null;
    private ArrayList<ChannelProgram> channels = null;
    /**
     * Matching channels sorted by signature; each result row's tag is its index in this list,
     * which playSelectedChannel parses back.
     */
    private ArrayList<ChannelProgram> filteredChannels = null;
    private HashSet<Integer> channelIdFilter = null;
    private int categoryType = 0;
    private boolean useChannelNumber = false;
    /**
     * Stays null until the first key press; backspacing can leave it non-null but empty, which
     * filters like null because an empty quoted query plus ".?" matches any one character.
     */
    private StringBuilder query = null;
    private RectF highlightRect = new RectF();
    private Paint highlightPaint = new Paint();
    /**
     * Despite their names, savedListIndex holds the key column's selection while focus is on the
     * results, and savedKeyIndex holds the result list's selection while focus is on the keys;
     * rebuildFilter zeroes both.
     */
    private int savedListIndex = 0;
    private int savedKeyIndex = 0;

    public ChannelSearchPanel(OverlayView mainActivity, float x, float y, float w, float h, ArrayList<ChannelProgram> channels, HashSet<Integer> channelIdFilter, int categoryType, boolean useChannelNumber) {
        // Built with zero bounds; the real bounds are set just below once the layout direction is
        // known.
        super(mainActivity, 0f, 0f, 0f, 0f, 0, Theme.selectionBackground, Theme.rolloverBackground);

        // Under RTL the key column takes the right 20% of the panel, otherwise the left 20%; both
        // start one unitSize below the top, under the query strip.
        if(OverlayView.rtlLayout) {
            updateBounds(x + (w * 0.8f), y + OverlayView.unitSize, w * 0.2f, h - OverlayView.unitSize);
        }
        else {
            updateBounds(x, y + OverlayView.unitSize, w * 0.2f, h - OverlayView.unitSize);
        }

        panelX = x;
        panelY = y;
        panelWidth = w;
        panelHeight = h;
        setBounceEnabled(true);
        setAutoCenter(true);

        keyboard = new TextItem();
        keyboard.textColor = Theme.windowTitle;
        keyboard.fillColor = Theme.windowTitleBackground;
        keyboard.align = OverlayView.rtlLayout ? 2 : 0;
        keyboard.icon = Theme.getIcon(2008);
        keyboard.setRect(x, y, w, OverlayView.unitSize);
        keyboard.onFocusLost();

        // The result list takes the other 80%, on the side opposite the key column.
        resultList = new WheelList(mainActivity, 0f, 0f, 0f, 0f, 0, Theme.selectionBackground, Theme.rolloverBackground);
        if(OverlayView.rtlLayout) {
            resultList.updateBounds(x, y + OverlayView.unitSize, w * 0.8f, h - OverlayView.unitSize);
        }
        else {
            resultList.updateBounds(x + (w * 0.2f), y + OverlayView.unitSize, w * 0.8f, h - OverlayView.unitSize);
        }
        resultList.setBounceEnabled(true);
        resultList.setAutoCenter(true);

        this.channels = channels;
        this.channelIdFilter = channelIdFilter;
        this.categoryType = categoryType;
        this.useChannelNumber = useChannelNumber;
        // If the filter leaves fewer than two results it calls setSearchActive(false), which does
        // nothing here because focus starts off the keys.
        rebuildFilter();

        // focusOnKeys starts false, so this call really switches focus onto the key column.
        setSearchActive(true);
    }

    /**
     * With focusOnKeys true the key column has focus; switching saves the
     * index of the side losing focus and restores the other's, and repeated calls do nothing.
     */
    private void setSearchActive(boolean enabled) {
        if(focusOnKeys == enabled) {
            return;
        }

        focusOnKeys = enabled;

        if(focusOnKeys) {
            // enter search
            if(items != null && items.size() > 0 && savedListIndex < items.size()) {
                selectIndex(savedListIndex);
            }

            savedKeyIndex = resultList.getSelectedIndex();
            if(savedKeyIndex < 0) {
                savedKeyIndex = 0;
            }
            // Selection is cleared only after the result list's index has been saved, so leaving
            // search can restore it.
            resultList.selectIndex(-1);
        }
        else {
            // leave search
            if(resultList.getItems() != null && resultList.getItems().size() > 0 && savedKeyIndex < resultList.getItems().size()) {
                resultList.selectIndex(savedKeyIndex);
            }

            savedListIndex = getSelectedIndex();
            if(savedListIndex < 0) {
                savedListIndex = 0;
            }
            selectIndex(-1);
        }
    }

    /**
     * Rebuilds both lists from channels and the current query, resetting the saved indices because
     * old positions no longer match the new lists.
     */
    private void rebuildFilter() {
        savedListIndex = 0;
        savedKeyIndex = 0;

        if(channels != null) {
            // With a query such as "B", the pattern is the quoted query plus an optional
            // character, so a match also captures the letter that follows; with no query it
            // matches every single character.
            Pattern pattern = Pattern.compile((query == null ? "." : (Pattern.quote(query.toString()) + ".?")), Pattern.CASE_INSENSITIVE);
            HashSet<Character> chars = new HashSet<>();
            HashSet<ChannelProgram> chn = new HashSet<>();
            for(ChannelProgram c : channels) {
                if(c.signature == null) {
                    continue;
                }
                else if(categoryType != 5 && ChannelUtils.isExcluded(c)) {
                    continue;
                }
                else if(channelIdFilter != null && c.source != null && c.source.id != 0 && !channelIdFilter.contains((int) c.source.id)) {
                    continue;
                }

                Matcher matcher = pattern.matcher(c.signature);
                boolean b = false;
                String str;
                // Matches may overlap, so each search starts one past the last match's start.
                int from = 0;
                while(from <= c.signature.length() && matcher.find(from)) {
                    if(matcher.end() == c.signature.length()) {
                        str = c.signature.substring(matcher.start());
                    }
                    else {
                        str = c.signature.substring(matcher.start(), matcher.end());
                    }

                    if(str.length() > 0) {
                        // A match longer than the query adds its last letter, upper-cased, as a
                        // key. Tracing query "B" over "ABBA": the match "BB" adds B, the match
                        // "BA" adds A, so the keys become A and B. A match equal to the query, at
                        // the end of a signature, adds no key but still counts the channel.
                        if(query == null || !str.equalsIgnoreCase(query.toString())) {
                            chars.add(Character.toUpperCase(str.charAt(str.length() - 1)));
                        }

                        // b ensures each channel is added once, however many matches it has.
                        if(!b) {
                            chn.add(c);
                            b = true;
                        }
                    }
                    from = matcher.start() + 1;
                }
            }

            // The HashSet has no order, so the sort below fixes the display order by signature,
            // ignoring case.
            filteredChannels = new ArrayList<>(chn);
            Collections.sort(filteredChannels, new Comparator<ChannelProgram>() {
                @Override
                public int compare(ChannelProgram x, ChannelProgram y) {
                    if(x != null && y != null && x.signature != null && y.signature != null) {
                        return x.signature.compareToIgnoreCase(y.signature);
                    }
                    else {
                        return 0;
                    }
                }
            });

            // fchn stays null when nothing matched, so both lists are then given null rather than
            // an empty list.
            ArrayList<HighlightBox> fchn = null;
            for(int i = 0; i < filteredChannels.size(); i++) {
                if (fchn == null) {
                    fchn = new ArrayList<>();
                }

                TextItem a = new TextItem();
                ChannelProgram c = filteredChannels.get(i);
                a.text = c.signature;
                a.align = OverlayView.rtlLayout ? 2 : 0;
                a.textColor = Theme.windowItem;
                a.tag = Integer.toString(i);

                if (useChannelNumber && c.source != null && c.source.id > 0) {
                    a.number = (int) c.source.id;
                }

                fchn.add(a);
            }

            resultList.setItems(fchn);

            if(fchn == null) {
                setItems((ArrayList<HighlightBox>)null);
            }
            else {
                ArrayList<HighlightBox> searchChars = null;
                // Keys are offered only when at least two results remain; with one result there is
                // nothing left to narrow.
                if(fchn.size() >= 2) {
                    ArrayList<Character> sorted = new ArrayList<>(chars);
                    // Characters sort by their code value, so digits come before letters.
                    Collections.sort(sorted);

                    for (Character c : sorted) {
                        if (searchChars == null) {
                            searchChars = new ArrayList<>();
                        }

                        TextItem a = new TextItem();
                        a.text = c.toString();
                        a.align = 1;
                        a.textColor = Theme.windowItem;
                        searchChars.add(a);
                    }

                    setItems(searchChars);
                }

                // searchChars is also null when two or more channels match but no match reaches
                // past the query.
                if (searchChars == null) {
                    // we have a list but no keyboard; move the focus to the list
                    setItems((ArrayList<HighlightBox>)null);
                    setSearchActive(false);
                }
                else {
                    // we have a list and a keyboard; remove focus from the list
                    resultList.selectIndex(-1);
                }
            }
        }
        else {
            setItems((ArrayList<HighlightBox>)null);
            resultList.setItems((ArrayList<HighlightBox>)null);
        }
    }

    /**
     * Bound to the forward horizontal key: the first press moves focus from the keys to the
     * results, and later presses page the results.
     */
    private void moveUp() {
        // select the search results list
        if(focusOnKeys) {
            setSearchActive(false);
        }
        else {
            resultList.pageDown();
        }
    }

    /**
     * Bound to the backward horizontal key. When focus is on the results and keys exist, it only
     * returns focus to the keys. Otherwise it deletes the last query letter and rebuilds the
     * lists, or pages the keys up when the query is already empty.
     */
    private void backspace() {
        // select the search keyboard
        if(!focusOnKeys && items != null && items.size() != 0) {
            setSearchActive(true);
        }
        else {
            setSearchActive(true);

            if(query != null && query.length() > 0) {
                String selectedc = Character.toString(query.charAt(query.length() - 1));
                query.setLength(query.length() - 1);
                keyboard.text = query.toString();
                keyboard.onFocusLost();
                rebuildFilter();

                // reposition selection if possible
                if(items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        if(items.get(i) instanceof TextItem && selectedc.equals(((TextItem)items.get(i)).text)) {
                            selectIndex(i);
                            break;
                        }
                    }
                }

                // clear the selection in the results list
                resultList.selectIndex(-1);
            }
            else {
                pageUp();
            }
        }
    }

    /**
     * Maps the selected result back to its channel through the index stored in its tag; a tag that
     * fails to parse is ignored.
     */
    private void playSelectedChannel() {
        HighlightBox item = resultList.getSelectedItem();
        if (item instanceof TextItem) {
            try {
                int which = Integer.parseInt(((TextItem) item).tag);
                if(filteredChannels != null && which < filteredChannels.size()) {
                    config.playChannel(filteredChannels.get(which));
                }
            } catch(Exception ex) {
                // ignore
            }
        }
    }

    @Override
    public int[] draw(Canvas c) {
        if(isVisible()) {
            highlightPaint.setAntiAlias(true);
            // Converts the fractional panel bounds to pixels for the background fill, whose alpha
            // follows animProgress.
            float x = panelX * (float)c.getWidth();
            float r = x + (panelWidth * (float)c.getWidth());
            float y = panelY * (float)c.getHeight();
            float b = y + (panelHeight * (float)c.getHeight());
            highlightRect.set(x, y, r, b);
            GraphicsUtil.applyColorAlpha(Theme.windowBackground, animProgress, highlightPaint);
            highlightPaint.setStyle(Paint.Style.FILL);
            c.drawRect(highlightRect, highlightPaint);

            // A return of 1 from the query strip is taken as a tap and handled as a backspace.
            if(keyboard.draw(c, null) == 1) {
                TouchTracker.setPressed(true);
                backspace();
            }

            int[] selected = resultList.draw(c);
            if(selected != null) {
                if(selected[0] >= 0) {
                    setSearchActive(false);
                    // A hit on a result row first moves focus to the results, and the channel
                    // plays only when onIndexClicked reports true.
                    if(resultList.onIndexClicked(selected[0])) {
                        playSelectedChannel();
                    }
                }
                else if(selected[3] == 1) {
                    setSearchActive(false);
                }
            }
        }

        // The key column is drawn and hit-tested even when the panel is not visible; a hit there
        // moves focus to the keys before pressSelected appends the letter.
        int[] selected = super.draw(c);
        if(selected != null) {
            if(selected[0] >= 0) {
                setSearchActive(true);
                if(onIndexClicked(selected[0])) {
                    pressSelected();
                }
            }
            else if(selected[3] == 1) {
                setSearchActive(true);
            }
        }

        // Only the key column's hit result is returned to the caller.
        return selected;
    }

    @Override
    public void releaseItems() {
        super.releaseItems();
        keyboard.onMiss();
        resultList.releaseItems();
    }

    /**
     * Up and down act on whichever side has focus, by one item or, with page set, by a page.
     */
    public void navigateKeyUp(boolean page) {
        if(focusOnKeys) {
            if (page) pageUp();
            else selectPrevious();
        }
        else {
            if(page) resultList.pageUp();
            else resultList.selectPrevious();
        }
    }

    public void navigateKeyDown(boolean page) {
        if(focusOnKeys) {
            if (page) pageDown();
            else selectNext();
        }
        else {
            if(page) resultList.pageDown();
            else resultList.selectNext();
        }
    }

    /**
     * Under RTL the horizontal keys swap roles, so right deletes and left moves into the results.
     */
    public void navigateKeyRight() {
        if(OverlayView.rtlLayout) {
            backspace();
        }
        else {
            moveUp();
        }
    }

    public void navigateKeyLeft() {
        if(OverlayView.rtlLayout) {
            moveUp();
        }
        else {
            backspace();
        }
    }

    /**
     * On the keys, appends the key's letter to the query and refilters. For example, pressing "A"
     * after "B" makes the query "BA" and shows the channels containing it. On the results, it
     * plays the selected channel.
     */
    public void pressSelected() {
        if(focusOnKeys) {
            HighlightBox item = getSelectedItem();
            if (item instanceof TextItem) {
                if (query == null) {
                    query = new StringBuilder();
                }
                query.append(((TextItem)item).text);
                keyboard.text = query.toString();
                keyboard.onFocusLost();
                rebuildFilter();
            }
        }
        else {
            playSelectedChannel();
        }
    }
}
