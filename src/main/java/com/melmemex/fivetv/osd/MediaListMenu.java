/*
 * Builds the options menus shown over the media list: one for a channel or group, one for a stream
 * filter and one for a category. Each show method records its context in the channel, reminder and
 * filter fields, puts the title in a header through setActiveItem, and builds a list of
 * HighlightBox entries. Each entry carries an actionId for the caller to act on. The method then
 * hands the list to setItems, stamps fadeStart and returns an item count. Afterwards draw fades in
 * a dark backdrop, and the caller uses getSelectedType, getChannel, getFilter and the matches
 * methods to act on the choice.
 */
package com.melmemex.fivetv.osd;

import static com.melmemex.fivetv.MainActivity.appContext;
import static com.melmemex.fivetv.MainActivity.prefs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import br.com.alfadev.alfatv.R;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.OverlayView;
import com.melmemex.fivetv.Theme;
import com.melmemex.fivetv.catchup.Catchup;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.channel.ChannelUtils;
import com.melmemex.fivetv.epg.ReminderStore;
import com.melmemex.fivetv.epg.EpgEvent;
import com.melmemex.fivetv.overlay.HighlightBox;
import com.melmemex.fivetv.overlay.LayoutItem;
import com.melmemex.fivetv.clockwidget.ButtonItem;
import com.melmemex.fivetv.clockwidget.CheckBoxItem;
import com.melmemex.fivetv.clockwidget.TextItem;
import com.melmemex.fivetv.player.DecoderCache;
import com.melmemex.fivetv.player.PlayerController;

import java.util.ArrayList;

/**
 * An overlay menu whose content is rebuilt by each show call; the fields below keep the context of
 * the last menu built, so the getters always answer for the most recent show call.
 */
public class MediaListMenu extends LayoutItem {
    /**
     * Channel the menu was opened for; set by showChannelMenu and cleared to null by the filter
     * and category menus, so matchesChannel fails while those menus are up.
     */
    private ChannelProgram channel = null;
    /**
     * EPG event passed to showChannelMenu, compared by matchesReminder; cleared by the other two
     * menus.
     */
    private EpgEvent reminder = null;
    /**
     * Key used by the decoder selector: null for the channel menu, the filter plus its value for
     * the filter menu, the category for the category menu.
     */
    private String filter = null;
    /**
     * Time the current menu was shown, in milliseconds; draw fades the backdrop in from this
     * instant and resets it to 0 once the fade ends.
     */
    private long fadeStart = 0;

    public MediaListMenu(OverlayView overlayView, float horizontalWeight, float verticalWeight, float maxWidthRatio, float maxHeightRatio) {
        super(overlayView, horizontalWeight, verticalWeight, maxWidthRatio, maxHeightRatio);
    }

    // Constrói e configura o seletor de decoder para exibição no menu OSD.
    private ButtonItem buildDecoderItem(String streamUrl) {
        ButtonItem item = new ButtonItem();
        item.text = appContext.getString(R.string.pref_playback_title_decoder);
        item.textColor = Theme.windowItem;
        item.icon = Theme.getIcon(2016);
        // The labels are in the same order as the index chosen below, so index 0 is the default
        // entry and indices 1 to 5 follow the decoder kinds.
        item.values = new String[]{
            appContext.getString(R.string.text_default),
            appContext.getString(R.string.array_decoder_auto),
            appContext.getString(R.string.array_decoder_native),
            appContext.getString(R.string.array_decoder_hw),
            appContext.getString(R.string.array_decoder_sw),
            appContext.getString(R.string.array_decoder_hw_plus)
        };
        item.valueColor = Theme.windowItem;
        // Without a URL or a cache entry, decoderValue stays null and none of the equals checks
        // below match, so the selector falls back to index 0.
        String decoderValue = null;
        DecoderCache.Entry entry;
        if (streamUrl != null && (entry = DecoderCache.get(streamUrl)) != null)
            decoderValue = entry.decoder;
        // Each stored decoder value string is compared with a resource value to pick its label
        // index, for example a stored hardware value gives index 3; an unknown value also gives 0.
        if (appContext.getString(R.string.array_decoder_value_auto).equals(decoderValue)) item.selectedIndex = 1;
        else if (appContext.getString(R.string.array_decoder_value_native).equals(decoderValue)) item.selectedIndex = 2;
        else if (appContext.getString(R.string.array_decoder_value_hw).equals(decoderValue)) item.selectedIndex = 3;
        else if (appContext.getString(R.string.array_decoder_value_sw).equals(decoderValue)) item.selectedIndex = 4;
        else if (appContext.getString(R.string.array_decoder_value_hw_plus).equals(decoderValue)) item.selectedIndex = 5;
        else item.selectedIndex = 0;
        return item;
    }

    /**
     * Builds the channel or group menu. The first part counts the entries the later branches will
     * add, and the second part builds them in a fixed order: main menu, list toggle, EPG shift,
     * logos mode, reminder, archive, search, decoder, view, preview, sorting, favorite and lock,
     * group visibility, favorites filter, playlists.
     */
    public int showChannelMenu(ChannelProgram channel, boolean canFilterFavorites, boolean showFavorites, boolean groupHeader, int viewMode, int listType, boolean groupHidden, boolean hasMaker, EpgEvent reminder, boolean hasPrograms) {
        this.channel = channel;
        this.reminder = reminder;
        this.filter = null;

        TextItem header = new TextItem();
        header.textColor = Theme.windowTitle;
        header.align = 1;
        header.fillColor = Theme.selectionBackground;
        // A missing channel or an empty signature falls back to the generic window title.
        if (channel == null || TextUtils.isEmpty(channel.signature)) {
            header.text = appContext.getString(R.string.osd_media_list_menu_window_title);
        } else {
            header.text = channel.signature;
        }
        
        // Habilita a rolagem do texto do header.
        header.setAnimation(true, 2000, 2000);
        setActiveItem(header);

        // Cálculo do número de itens.
        int itemCount;

        // Counted here so the reminder entry is added later under exactly the same conditions.
        boolean reminderSet = false;
        // Base of 3 in list and details modes stands for the main menu, the list toggle and the
        // sorting box; other view modes only get the main menu and sorting, hence 2.
        if (viewMode == 1 || viewMode == 2) {
            itemCount = 3;
            // With listType 6 and no programs the toggle entry is not built, so the count drops
            // back to 2.
            if (listType != 6 || hasPrograms) {
                // A reminder entry is offered only in the EPG list while the group is hidden and
                // the programme has not started yet; a past startTime gives no entry.
                if (listType == 1 && groupHidden && reminder != null && reminder.startTime > System.currentTimeMillis()) {
                    itemCount++;
                    reminderSet = true;
                }
                // listType 2 adds the EPG shift selector.
                if (listType == 2) {
                    itemCount++;
                }
            } else {
                itemCount--;
            }
        } else {
            itemCount = 2;
        }
        // listType 3 and 4 add the logos mode checkbox.
        if (listType == 1 || listType == 3 || listType == 4) {
            // List type 1 adds the view selector and the preview.
            itemCount += listType == 1 ? 2 : 1;
        }
        // One more entry for selecting playlists.
        if (hasMaker) {
            itemCount++;
        }
        boolean hasArchive = false;
        // With a channel there is always a search entry, plus an archive entry when catchup is
        // available outside listType 6.
        if (channel != null) {
            if (listType != 6 && Catchup.getArchiveState(channel) != 0)
                hasArchive = true;
            if (hasArchive)
                itemCount++;
            itemCount++;
            // An enabled entry with a signature gets one lock entry, plus a visibility entry in
            // listType 5.
            if (channel.enabled) {
                if (channel.signature != null) {
                    itemCount++;
                    if (listType == 5)
                        itemCount++;
                }
            } else {
                // A disabled entry gets the decoder, favorite and lock entries; the visibility
                // entry is added only when it is not a group header and listType is 5.
                itemCount += 3;
                if (!groupHeader && listType == 5)
                    itemCount++;
            }
        }
        if (canFilterFavorites) {
            itemCount++;
        }

        // The count serves as the initial capacity of the list and as the return value.
        ArrayList<HighlightBox> menuItems = new ArrayList<>(itemCount);

        TextItem mainMenu = new TextItem();
        mainMenu.icon = Theme.getIcon(2001);
        mainMenu.text = appContext.getString(R.string.osd_media_list_menu_window_main_menu);
        mainMenu.textColor = Theme.windowItem;
        // Action 1 is also what getSelectedType returns when nothing is selected.
        mainMenu.actionId = 1;
        menuItems.add(mainMenu);

        CheckBoxItem adaptiveSorting = null;

        // The toggle, EPG shift, logos mode and reminder entries only appear in view modes 1 and
        // 2.
        if (viewMode == 1 || viewMode == 2) {
            TextItem hideShowList;
            // In listType 6 the toggle slot becomes a save action with action 25, shown only when
            // there are programs.
            if (listType == 6) {
                if (hasPrograms) {
                    hideShowList = new TextItem();
                    hideShowList.actionId = 25;
                    hideShowList.text = appContext.getString(R.string.text_save);
                    hideShowList.textColor = Theme.windowItem;
                    hideShowList.icon = Theme.getIcon(2027);
                    menuItems.add(hideShowList);
                }
            } else {
                hideShowList = new TextItem();
                StringBuilder titleBuilder = new StringBuilder();
                // The label and action follow the current state: a hidden group offers hide with
                // action 3, otherwise show with action 2, followed by the list name.
                if (groupHidden) {
                    titleBuilder.append(appContext.getString(R.string.osd_media_list_menu_window_hide));
                    titleBuilder.append(' ');
                    hideShowList.actionId = 3;
                } else {
                    titleBuilder.append(appContext.getString(R.string.osd_media_list_menu_window_show));
                    titleBuilder.append(' ');
                    hideShowList.actionId = 2;
                }
                if (listType == 1) {
                    titleBuilder.append(appContext.getString(R.string.osd_media_list_menu_window_epg));
                    hideShowList.icon = Theme.getIcon(2002);
                } else if (listType == 2) {
                    titleBuilder.append(appContext.getString(R.string.osd_media_list_menu_window_epg_list));
                    hideShowList.icon = Theme.getIcon(2002);
                } else if (listType == 3 || listType == 4) {
                    titleBuilder.append(appContext.getString(R.string.osd_media_list_menu_window_logos_list));
                    hideShowList.icon = Theme.getIcon(2003);
                    // Only created here, so it is added below only in this view mode and after the
                    // EPG shift entry.
                    adaptiveSorting = new CheckBoxItem();
                    adaptiveSorting.text = appContext.getString(R.string.pref_general_title_logos_dir);
                    adaptiveSorting.textColor = Theme.windowItem;
                    adaptiveSorting.actionId = 18;
                    adaptiveSorting.setChecked(prefs.getBoolean("pref_key_local_logos_assign_mode", false), false);
                } else if (listType == 5) {
                    titleBuilder.append(appContext.getString(R.string.osd_channels_window_groups).toLowerCase());
                    hideShowList.icon = Theme.getIcon(2004);
                }
                hideShowList.text = titleBuilder.toString();
                hideShowList.textColor = Theme.windowItem;
                menuItems.add(hideShowList);
            }
            if (listType == 2) {
                ButtonItem epgShift = new ButtonItem();
                epgShift.text = appContext.getString(R.string.text_epg_shift).replace(":", "");
                epgShift.textColor = Theme.windowItem;
                epgShift.icon = Theme.getIcon(2005);
                // Holds 21 labels for shifts from -10 to +10, with a plus sign only on positive
                // values; for example i = -3 goes to index 7 as "-3", and i = 4 goes to index 14
                // as "+4".
                String[] shifts = new String[21];
                for (int i = -10; i < 11; i++)
                    shifts[i + 10] = i > 0 ? "+" + i : Integer.toString(i);
                epgShift.values = shifts;
                epgShift.valueColor = Theme.windowItem;
                // Values outside the range the labels cover are shown as no shift, at index 10.
                int epgShiftOption = ChannelUtils.getEpgShift(channel);
                if (epgShiftOption < -10 || epgShiftOption > 10)
                    epgShiftOption = 0;
                epgShift.selectedIndex = epgShiftOption + 10;
                epgShift.setTitleWeight(0.7f);
                epgShift.actionId = 21;
                menuItems.add(epgShift);
            }
            if (adaptiveSorting != null) {
                menuItems.add(adaptiveSorting);
            }
            // Label switches between cancel and set depending on whether ReminderStore already
            // holds this event for the channel; both use action 16.
            if (reminderSet) {
                hideShowList = new TextItem();
                hideShowList.icon = Theme.getIcon(2006);
                hideShowList.text = appContext.getString(ReminderStore.isScheduled(reminder, channel) ? R.string.osd_media_list_menu_window_cancel_notify_of_a_programme : R.string.osd_media_list_menu_window_set_notify_of_a_programme);
                hideShowList.textColor = Theme.windowItem;
                hideShowList.actionId = 16;
                menuItems.add(hideShowList);
            }
        }
        if (channel != null) {
            TextItem archiveUI;
            // archiveUI is reused: first for the archive entry when catchup exists, then for the
            // search entry.
            if (hasArchive) {
                archiveUI = new TextItem();
                archiveUI.icon = Theme.getIcon(2007);
                archiveUI.text = appContext.getString(R.string.osd_media_list_menu_window_archive);
                archiveUI.textColor = Theme.windowItem;
                archiveUI.actionId = 24;
                menuItems.add(archiveUI);
            }
            archiveUI = new TextItem();
            archiveUI.icon = Theme.getIcon(2008);
            archiveUI.text = appContext.getString(R.string.osd_media_list_menu_window_search_channel);
            archiveUI.textColor = Theme.windowItem;
            archiveUI.actionId = 17;
            menuItems.add(archiveUI);
        }

        // Only disabled entries get a decoder selector; it is keyed by the channel's stream URL
        // and uses action 19.
        if (channel != null && !channel.enabled) {
            ButtonItem decoder = buildDecoderItem(PlayerController.getChannelUrl(channel));
            decoder.actionId = 19;
            menuItems.add(decoder);
        }

        if (listType == 1) {
            ButtonItem view = new ButtonItem();
            view.text = appContext.getString(R.string.osd_media_list_menu_window_view);
            view.textColor = Theme.windowItem;
            view.icon = Theme.getIcon(2009);
            view.values = new String[]{
                appContext.getString(R.string.osd_media_list_menu_window_view_list),
                appContext.getString(R.string.osd_media_list_menu_window_view_details),
                appContext.getString(R.string.osd_media_list_menu_window_view_table)
            };
            view.valueColor = Theme.windowItem;
            // viewMode 3 maps to the table label at index 2 and viewMode 2 to details at index 1.
            if (viewMode == 3)
                view.selectedIndex = 2;
            if (viewMode == 2)
                view.selectedIndex = 1;
            view.actionId = 13;
            menuItems.add(view);
        }
        
        if (listType == 1) {
            // Without preview support the checkbox is drawn in the disabled color and shown
            // unchecked, whatever the stored preference is.
            boolean previewAvailable = MainActivity.isPreviewAvailable();
            CheckBoxItem previewItem = new CheckBoxItem();
            previewItem.text = appContext.getString(R.string.text_preview);
            previewItem.textColor = previewAvailable ? Theme.windowItem : Theme.windowItemDisabled;
            previewItem.actionId = 27;
            previewItem.setChecked(previewAvailable && prefs.getBoolean("pref_key_preview", false), false);
            menuItems.add(previewItem);
        }
        
        // The same slot holds adaptive sorting with action 15, or sort by name with action 26 in
        // listType 6, each backed by its own preference.
        CheckBoxItem sorting = new CheckBoxItem();
        if (listType != 6) {
            sorting.text = appContext.getString(R.string.osd_media_list_menu_window_adaptive_sorting);
            sorting.textColor = Theme.windowItem;
            sorting.actionId = 15;
            sorting.setChecked(prefs.getBoolean("pref_key_channels_list_adaptive_sorting", false), false);
        } else {
            sorting.text = appContext.getString(R.string.osd_media_list_menu_window_sort_by_name);
            sorting.textColor = Theme.windowItem;
            sorting.actionId = 26;
            sorting.setChecked(prefs.getBoolean("pref_key_channels_list_sort_by_name", false), false);
        }
        menuItems.add(sorting);
        
        // Enabled entries with a signature are treated as groups and get a group lock; disabled
        // ones get a favorite toggle and a channel lock, both with lock action 5.
        if (channel != null) {
            if (channel.enabled) {
                if (channel.signature != null) {
                    TextItem pinGroup = new TextItem();
                    pinGroup.icon = Theme.getIcon(2011);
                    pinGroup.text = appContext.getString(channel.locked ? R.string.osd_media_list_menu_window_unlock_group : R.string.osd_media_list_menu_window_lock_group);
                    pinGroup.textColor = Theme.windowItem;
                    pinGroup.actionId = 5;
                    menuItems.add(pinGroup);
                }
            } else {
                TextItem addFavorite = new TextItem();
                addFavorite.icon = Theme.getIcon(2010);
                addFavorite.text = appContext.getString(channel.favorite ? R.string.osd_media_list_menu_window_remove_from_favorites : R.string.osd_media_list_menu_window_add_to_favorites);
                addFavorite.textColor = Theme.windowItem;
                addFavorite.actionId = 4;
                menuItems.add(addFavorite);

                TextItem pinChannel = new TextItem();
                pinChannel.icon = Theme.getIcon(2011);
                pinChannel.text = appContext.getString(channel.locked ? R.string.osd_media_list_menu_window_unlock_channel : R.string.osd_media_list_menu_window_lock_channel);
                pinChannel.textColor = Theme.windowItem;
                pinChannel.actionId = 5;
                menuItems.add(pinChannel);
            }
            // Reads as (disabled and not a group header, or enabled with a signature) and listType
            // 5, matching the count above.
            if ((!channel.enabled && !groupHeader || channel.enabled && channel.signature != null) && listType == 5) {
                TextItem hideGroup = new TextItem();
                hideGroup.icon = Theme.getIcon(2032);
                StringBuilder title = new StringBuilder();
                // Offers the opposite of the current state: show when the entry is hidden, hide
                // otherwise.
                if (ChannelUtils.isHidden(channel))
                    title.append(appContext.getString(R.string.osd_media_list_menu_window_show));
                else
                    title.append(appContext.getString(R.string.osd_media_list_menu_window_hide));
                title.append(' ');
                title.append(appContext.getString(R.string.osd_media_list_menu_window_group));
                hideGroup.text = title.toString();
                hideGroup.textColor = Theme.windowItem;
                hideGroup.actionId = 6;
                menuItems.add(hideGroup);
            }
        }
        
        if (canFilterFavorites) {
            TextItem listModeItem = new TextItem();
            listModeItem.icon = Theme.getIcon(2012);
            StringBuilder title = new StringBuilder(appContext.getString(R.string.osd_media_list_menu_window_show));
            title.append(' ');
            // The label names the mode being switched to: all when favorites are shown now,
            // favorites otherwise.
            title.append(appContext.getString(showFavorites ? R.string.text_all : R.string.text_favorites));
            listModeItem.text = title.toString();
            listModeItem.textColor = Theme.windowItem;
            listModeItem.actionId = 11;
            menuItems.add(listModeItem);
        }
        
        if (hasMaker) {
            TextItem makerItem = new TextItem();
            makerItem.icon = Theme.getIcon(2013);
            makerItem.text = appContext.getString(R.string.osd_media_list_menu_window_select_playlists);
            makerItem.textColor = Theme.windowItem;
            makerItem.actionId = 7;
            menuItems.add(makerItem);
        }

        // The menu is replaced in full; the fade below starts again from transparent on every
        // show.
        setItems(menuItems);
        fadeStart = System.currentTimeMillis();
        return itemCount;
    }

    /**
     * Builds a two-entry menu for a filter value: main menu and a decoder selector stored under
     * filter plus value.
     */
    public int showFilterMenu(String filter, String value) {
        // Returns 0 with nothing built and the previous context left in place when either string
        // is empty.
        if (TextUtils.isEmpty(filter) || TextUtils.isEmpty(value))
            return 0;

        channel = null;
        reminder = null;
        // The joined string is both the decoder cache key and what getFilter returns, so the
        // caller saves the decoder under the same key.
        this.filter = filter + value;

        TextItem header = new TextItem();
        header.align = 1;
        header.fillColor = Theme.selectionBackground;
        header.textColor = Theme.windowTitle;
        header.text = value;

        // Habilita a rolagem do texto do header.
        header.setAnimation(true, 2000, 2000);
        setActiveItem(header);

        final ArrayList<HighlightBox> menuItems = new ArrayList<>(2);
        TextItem mainMenu = new TextItem();
        mainMenu.icon = Theme.getIcon(2001);
        mainMenu.text = appContext.getString(R.string.osd_media_list_menu_window_main_menu);
        mainMenu.textColor = Theme.windowItem;
        mainMenu.actionId = 1;
        menuItems.add(mainMenu);

        ButtonItem decoder = buildDecoderItem(this.filter);
        decoder.actionId = 20;
        menuItems.add(decoder);

        setItems(menuItems);
        fadeStart = System.currentTimeMillis();
        // Always exactly the main menu and decoder entries.
        return 2;
    }

    /**
     * Builds the category menu; unlike the channel menu, it counts each entry under the same flag
     * that later adds it.
     */
    public int showCategoryMenu(String title, String category, boolean inFavorites, boolean favoritesFilter, boolean hideZeroCategories, int viewMode, boolean hidden, boolean canFilter, boolean hasProxy) {
        channel = null;
        reminder = null;
        // Category doubles as the decoder cache key and as the value returned by getFilter.
        filter = category;

        TextItem header = new TextItem();
        header.align = 1;
        header.fillColor = Theme.selectionBackground;
        header.textColor = Theme.windowTitle;
        if (title == null)
            header.text = appContext.getString(R.string.osd_media_list_menu_window_title);
        else
            header.text = title;
        
        // Habilita a rolagem do texto do header.
        header.setAnimation(true, 2000, 2000);
        setActiveItem(header);

        // Base of 3 is the main menu, the additional info toggle and the view selector, which are
        // always added.
        int itemCount = 3;
        if (canFilter)
            itemCount++;
        if (!TextUtils.isEmpty(category))
            itemCount++;
        if (title != null)
            itemCount++;
        if (favoritesFilter)
            itemCount++;
        if (hasProxy)
            itemCount++;

        ArrayList<HighlightBox> menuItems = new ArrayList<>(itemCount);
        TextItem mainMenu = new TextItem();
        mainMenu.icon = Theme.getIcon(2001);
        mainMenu.text = appContext.getString(R.string.osd_media_list_menu_window_main_menu);
        mainMenu.textColor = Theme.windowItem;
        mainMenu.actionId = 1;
        menuItems.add(mainMenu);

        TextItem hideShowItem = new TextItem();
        StringBuilder b = new StringBuilder();
        // Hidden info offers hide with action 9, otherwise show with action 8.
        if (hidden) {
            b.append(appContext.getString(R.string.osd_media_list_menu_window_hide));
            b.append(' ');
            hideShowItem.actionId = 9;
        } else {
            b.append(appContext.getString(R.string.osd_media_list_menu_window_show));
            b.append(' ');
            hideShowItem.actionId = 8;
        }
        b.append(appContext.getString(R.string.osd_media_list_menu_window_additional_info));
        hideShowItem.icon = Theme.getIcon(2318);
        hideShowItem.text = b.toString();
        hideShowItem.textColor = Theme.windowItem;
        menuItems.add(hideShowItem);

        if (canFilter) {
            TextItem search = new TextItem();
            search.icon = Theme.getIcon(2008);
            search.text = appContext.getString(R.string.text_search);
            search.textColor = Theme.windowItem;
            search.actionId = 22;
            menuItems.add(search);
        }

        // Uses action 20, the same as the filter menu, so both save through the filter key.
        if (!TextUtils.isEmpty(category)) {
            ButtonItem decoder = buildDecoderItem(category);
            decoder.actionId = 20;
            menuItems.add(decoder);
        }

        ButtonItem view = new ButtonItem();
        view.text = appContext.getString(R.string.osd_media_list_menu_window_view);
        view.textColor = Theme.windowItem;
        view.icon = Theme.getIcon(2009);
        view.values = new String[]{appContext.getString(R.string.osd_media_list_menu_window_view_list), appContext.getString(R.string.osd_media_list_menu_window_view_table)};
        view.valueColor = Theme.windowItem;
        // This selector has only list and table, so viewMode 2 maps to index 1 here.
        if (viewMode == 2)
            view.selectedIndex = 1;
        view.actionId = 14;
        menuItems.add(view);

        // The favorite toggle needs a title; with a null title the header shows the generic window
        // title instead.
        if (title != null) {
            TextItem addFavorite = new TextItem();
            addFavorite.icon = Theme.getIcon(2010);
            addFavorite.text = appContext.getString(inFavorites ? R.string.osd_media_list_menu_window_remove_from_favorites : R.string.osd_media_list_menu_window_add_to_favorites);
            addFavorite.textColor = Theme.windowItem;
            addFavorite.actionId = 10;
            menuItems.add(addFavorite);
        }

        if (favoritesFilter) {
            TextItem listModeItem = new TextItem();
            listModeItem.icon = Theme.getIcon(2012);
            StringBuilder title2 = new StringBuilder(appContext.getString(R.string.osd_media_list_menu_window_show));
            title2.append(' ');
            // Like the channel menu, the label names the mode being switched to.
            title2.append(appContext.getString(hideZeroCategories ? R.string.text_all : R.string.text_favorites));
            listModeItem.text = title2.toString();
            listModeItem.textColor = Theme.windowItem;
            listModeItem.actionId = 12;
            menuItems.add(listModeItem);
        }

        if (hasProxy) {
            TextItem proxy = new TextItem();
            proxy.icon = Theme.getIcon(2015);
            proxy.text = appContext.getString(R.string.text_set_proxy);
            proxy.textColor = Theme.windowItem;
            proxy.actionId = 23;
            menuItems.add(proxy);
        }

        // Item count, capacity and return value all derive from the same five flags.
        setItems(menuItems);
        fadeStart = System.currentTimeMillis();
        return itemCount;
    }

    /**
     * True only when a channel menu is showing for the same channel; the other menus clear the
     * stored channel, so they never match.
     */
    public boolean matchesChannel(ChannelProgram channel) {
        return channel != null && this.channel != null && channel.isSameChannel(this.channel);
    }

    /**
     * Both events need a channel id; they match on equal start time and equal channel id.
     */
    public boolean matchesReminder(EpgEvent reminder) {
        return reminder != null && this.reminder != null && reminder.channelId != null && this.reminder.channelId != null && reminder.startTime == this.reminder.startTime && reminder.channelId.equals(this.reminder.channelId);
    }

    @Override
    public int[] draw(Canvas dst) {
        // Paints a black backdrop under the menu items before the base class draws them.
        if (isVisible() && fadeStart >= 0) {
            float opacity = 1.0f;
            // fadeStart 0 means no fade is running, so the backdrop is drawn at full strength.
            if (fadeStart > 0) {
                // Progress over 400 ms; for example 200 ms after showing, x is 0.5 and the alpha
                // is round(0.5 × 0.75 × 255) = 96.
                float x = (System.currentTimeMillis() - fadeStart) / 400.0f;
                // A negative elapsed time draws a transparent backdrop instead of a negative
                // alpha.
                if (x < 0.0f) {
                    opacity = 0.0f;
                } else if (x > 1.0f) {
                    // After 400 ms the fade ends and opacity stays 1.0, giving alpha round(0.75 ×
                    // 255) = 191 from then on.
                    fadeStart = 0;
                } else {
                    opacity = x;
                }
            }
            dst.drawColor(Color.argb(Math.round(opacity * 0.75f * 255.0f), 0, 0, 0));
        }
        // The base class result is returned unchanged.
        return super.draw(dst);
    }

    public ChannelProgram getChannel() {
        return channel;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * Maps the selection to an action id: a TextItem gives its actionId, any other selected type
     * gives -1, and no selection gives 1, the main menu action.
     */
    public int getSelectedType() {
        int result = 1;
        HighlightBox item = getSelectedItem();
        if (item != null)
            if (item instanceof TextItem)
                result = ((TextItem) item).actionId;
            else
                result = -1;
        return result;
    }
}
