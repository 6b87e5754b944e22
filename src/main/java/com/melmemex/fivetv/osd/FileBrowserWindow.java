/*
 * Lists a directory as a ".." entry, then its subdirectories, then files whose extension is in a
 * fixed list, each group sorted. Entries carry actionId 2 for the parent, 1 for a folder and 3 for
 * a file. navigateTo starts a fresh history, activateSelected opens folders or returns the chosen
 * file, and goBack and goForward walk the saved history. Every load goes through loadDirectory,
 * which records currentDir and refreshes file icons from stored playback progress. draw forwards
 * confirm and left or right moves to config.
 */
package com.melmemex.fivetv.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.melmemex.fivetv.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class FileBrowserWindow extends com.melmemex.fivetv.overlay.WheelList {
    /**
     * Extensions are compared in lower case against the text after the last dot.
     */
    private static final String VIDEO_EXTENSIONS[] = { "3gp", "avi", "dat", "flac", "flv", "m2ts", "m4v", "mkv", "mov", "mp3", "mp4", "mpeg", "mpg", "mts", "qt", "rm", "ts", "wmv" };

    /**
     * Last path given to navigateTo; asking again for the same path reloads nothing.
     */
    private String currentPath = null;

    /**
     * Reused list, cleared and refilled on each load.
     */
    private ArrayList<com.melmemex.fivetv.overlay.HighlightBox> entries = new ArrayList<>();

    private Bitmap parentIcon = null;
    private Bitmap folderIcon = null;
    private Bitmap fileIcon = null;
    private Bitmap watchedIcon = null;

    private HashSet<String> extensionSet = new HashSet<String>();

    /**
     * Canonical directory of the last load; null until the first one.
     */
    private File currentDir = null;

    /**
     * Absolute paths of loaded directories, with historyIndex pointing at the one shown, or -1
     * when empty.
     */
    private ArrayList<String> history = new ArrayList<>();
    private int historyIndex = -1;

    public FileBrowserWindow(com.melmemex.fivetv.OverlayView controller)
    {
        super(controller, 0, 0, 0, 0, com.melmemex.fivetv.Theme.windowBackground, com.melmemex.fivetv.Theme.selectionBackground, com.melmemex.fivetv.Theme.rolloverBackground);

        parentIcon = com.melmemex.fivetv.Theme.getIcon(2017);
        folderIcon = com.melmemex.fivetv.Theme.getIcon(1009);
        fileIcon = com.melmemex.fivetv.Theme.getIcon(2018);
        watchedIcon = com.melmemex.fivetv.Theme.getIcon(2019);

        // Create title
        com.melmemex.fivetv.clockwidget.TimedBadgeWrapper title = new com.melmemex.fivetv.clockwidget.TimedBadgeWrapper(false);
        title.text = MainActivity.appContext.getString(br.com.alfadev.alfatv.R.string.osd_files_window_files);
        title.textColor = com.melmemex.fivetv.Theme.windowTitle;
        title.fillColor = com.melmemex.fivetv.Theme.windowTitleBackground;
        title.align = 1;

        setActiveItem(title);

        // Add extensions
        Collections.addAll(extensionSet, VIDEO_EXTENSIONS);

        // A tap resets and locks touch tracking and hides all panels; item selection is handled in
        // draw, not here.
        setListener(new com.melmemex.fivetv.overlay.SelectionListener() {
            @Override
            public void onTap() {
                com.melmemex.fivetv.TouchTracker.reset();
                com.melmemex.fivetv.TouchTracker.setLocked(true);
                controller.hideAllPanels(false);
            }

            @Override
            public void onItemSelected(com.melmemex.fivetv.overlay.HighlightBox item, int tapCount) {
            }
        });
    }

    /**
     * Loads the canonical form of the directory and rebuilds the entries. It returns without
     * change on null or when canonicalisation fails, and falls back to "/" when the path is not a
     * directory. When moveSelection is true, the folder matching the previous directory's name is
     * selected, which marks where the user came from after going up.
     */
    private void loadDirectory(String directory, boolean moveSelection, boolean saveHistory) {
        if (directory == null) {
            return;
        }

        // Canonicalize the new directory
        File newDir = new File(directory);

        File toOpen;

        try {
            toOpen = new File(newDir.getCanonicalPath());
        } catch (IOException e) {
            return;
        }

        if (!toOpen.isDirectory()) {
            // navigateTo also clears the history when "/" differs from currentPath.
            navigateTo("/");
            return;
        }

        File files[] = toOpen.listFiles();

        // Inserting at the next index keeps the later entries and shifts them up. For example, [A,
        // B, C] at index 0 becomes [A, D, B, C] after loading D.
        if (saveHistory) {
            ++historyIndex;
            history.add(historyIndex, toOpen.getAbsolutePath());
        }

        if (files != null) {
            // File sorts by pathname.
            Arrays.sort(files);
        }

        // Generate items for the window
        entries.clear();
        entries.ensureCapacity((files == null ? 1 : files.length + 1));

        // ".." always sits at index 0.
        com.melmemex.fivetv.clockwidget.TextItem item = new com.melmemex.fivetv.clockwidget.TextItem();

        item.text = "..";
        item.textColor = com.melmemex.fivetv.Theme.windowItem;
        item.align = com.melmemex.fivetv.OverlayView.rtlLayout ? 2 : 0;
        item.actionId = 2;
        item.icon = parentIcon;
        entries.add(item);

        int itemCount = 0;
        // Defaults to selecting "..".
        int selectedItem = 0;

        // First add folders
        if (files != null) {
            itemCount = 0;

            for (File file : files) {
                if (file.isDirectory()) {
                    ++itemCount;
                    item = new com.melmemex.fivetv.clockwidget.TextItem();
                    item.text = file.getName();

                    // currentDir is still the directory being left, since it is only updated after
                    // the loop. Because ".." takes index 0, itemCount equals the folder's entry
                    // index.
                    if (moveSelection && currentDir.getName().equals(item.text)) {
                        selectedItem = itemCount;
                    }

                    item.actionId = 1;
                    item.icon = folderIcon;
                    item.textColor = com.melmemex.fivetv.Theme.windowItem;
                    item.align = com.melmemex.fivetv.OverlayView.rtlLayout ? 2 : 0;
                    entries.add(item);
                }
            }

            // Add files
            for (File file : files) {
                if (!file.isDirectory()) {
                    String nameLowercase = file.getName().toLowerCase();

                    int extPos = nameLowercase.lastIndexOf('.');

                    // Skips names with no dot, a trailing dot or an unlisted extension; for
                    // example "Movie.MKV" passes as "mkv", while "notes." is skipped.
                    if (extPos < 0 || extPos >= nameLowercase.length() - 1 || !extensionSet.contains(nameLowercase.substring(extPos + 1))) {
                        continue;
                    }

                    item = new com.melmemex.fivetv.clockwidget.TextItem();
                    item.text = file.getName();
                    item.actionId = 3;
                    item.icon = fileIcon;
                    item.textColor = com.melmemex.fivetv.Theme.windowItem;
                    item.align = com.melmemex.fivetv.OverlayView.rtlLayout ? 2 : 0;
                    entries.add(item);
                }
            }
        }

        // currentDir is updated after the entries are built and before refreshIcons, which builds
        // file paths from it.
        setItems(entries);
        selectIndex(selectedItem);
        currentDir = toOpen;
        refreshIcons();
    }

    /**
     * Null hides the list by clearing the items. A path different from the last one clears the
     * history and loads it, and an empty string loads "/".
     */
    public void navigateTo(String dir) {
        if (dir == null) {
            // Hide the window
            setItems((ArrayList<com.melmemex.fivetv.overlay.HighlightBox>) null);
            return;
        }

        if (currentPath == null || !currentPath.equals(dir)) {
            // New content, clear the history
            history.clear();
            historyIndex = -1;

            // Navigate to the new directory
            currentPath = dir;

            loadDirectory(dir.length() == 0 ? "/" : dir, false, true);
        }
    }

    /**
     * Mirrors the window horizontally in right-to-left layout; for example l 0.05 and w 0.3 place
     * it at 0.65.
     */
    @Override
    public boolean updateBounds(float l, float t, float w, float h) {
        if (com.melmemex.fivetv.OverlayView.rtlLayout) {
            //noinspection SuspiciousNameCombination
            return super.updateBounds(1.0f - w - l, t, w, h);
        } else {
            return super.updateBounds(l, t, w, h);
        }
    }

    @Override
    public int[] draw(Canvas canvas) {
        // A null result means no input to handle this frame.
        int[] selection = super.draw(canvas);

        if (selection == null) {
            return null;
        }

        // Check if the OK button was pressed
        if (selection[0] >= 0 && onIndexClicked(selection[0])) {
            config.onCenterKey(0);
        }

        // Check if moved outside
        if (selection[1] > 200 || selection[4] == 2) {
            config.onRightKey(0, false);
        } else if (selection[1] > 100 || selection[4] == 1) {
            config.onLeftKey(0, false);
        }

        return selection;
    }

    /**
     * Opens the parent directory of the path and selects the file entry with the same name. It
     * returns false for null, for a path with no separator or whose only separator comes first (as
     * in "/a.mkv"), for a trailing separator, and when no file matches. The navigation happens
     * even when the name is not found.
     */
    public boolean selectByPath(String path) {
        if (path == null) {
            return false;
        }

        // Find the last separator
        int slashPos = path.lastIndexOf(File.separator);

        if (slashPos <= 0) {
            return false;
        }

        // Navigate to the parent directory
        navigateTo(path.substring(0, slashPos));

        if (slashPos + 1 >= path.length()) {
            // No name?
            return false;
        }

        String name = path.substring(slashPos + 1);

        // Now iterate over the items to find the name
        int index = 0;

        if (items != null) {
            for (com.melmemex.fivetv.overlay.HighlightBox item : items) {
                if (item instanceof com.melmemex.fivetv.clockwidget.TextItem) {
                    if (((com.melmemex.fivetv.clockwidget.TextItem) item).actionId == 3 && name.equals(((com.melmemex.fivetv.clockwidget.TextItem) item).text)) {
                        selectIndex(index);
                        return true;
                    }

                    ++index;
                }
            }
        }

        return false;
    }

    /**
     * Only has an effect while the title is a TimedBadgeWrapper.
     */
    public void setDuration(int duration) {
        // Pass the duration to the title item
        if (activeItem != null && activeItem instanceof com.melmemex.fivetv.clockwidget.TimedBadgeWrapper) {
            ((com.melmemex.fivetv.clockwidget.TimedBadgeWrapper) activeItem).setDuration(duration);
        }
    }

    /**
     * Folders and ".." are opened when now is true and always give null. A file entry is returned,
     * or null while no directory is loaded. The cast expects every item to be a TextItem.
     */
    public com.melmemex.fivetv.overlay.HighlightBox activateSelected(boolean now) {
        com.melmemex.fivetv.overlay.HighlightBox selectedItem = getSelectedItem();

        // See if a file or a directory is selected
        if (selectedItem == null) {
                                    return null;
                    }

        com.melmemex.fivetv.clockwidget.TextItem item = (com.melmemex.fivetv.clockwidget.TextItem)selectedItem;

        if (item.actionId == 1) {
            if (now) {
                // Open the subdirectory
                loadDirectory((currentDir == null ? "" : currentDir.getPath() + File.separator) + item.text, false, true);
            }

            return null;
        } else if (item.actionId == 2) {
            if (now) {
                // Open the parent directory
                if (currentDir == null) {
                                            return null;
                }

                // At the root getParent gives null, which loadDirectory ignores.
                loadDirectory(currentDir.getParent(), true, true);
            }

            return null;
        }

        if (currentDir == null) {
                                    return null;
                }

        return selectedItem;
    }

    /**
     * The path of the loaded directory with a trailing separator, or null before any load.
     */
    public String getCurrentPath() {
        if (currentDir == null) {
                                    return null;
                    }

        return currentDir.getPath() + File.separator;
    }

    /**
     * Steps back one history entry and loads it without recording a new one.
     */
    public void goBack() {
        if (history.size() == 0 || historyIndex <= 0) {
            return;
        }

        --historyIndex;
        loadDirectory(history.get(historyIndex), false, false);
    }

    /**
     * Steps forward one history entry and loads it without recording a new one.
     */
    public void goForward() {
        if (history.size() == 0 || historyIndex >= history.size() - 1) {
            return;
        }

        ++historyIndex;
        loadDirectory(history.get(historyIndex), false, false);
    }

    /**
     * Files with playback progress above 0.95 get the watched icon. Any positive progress is
     * stored on the item, and zero or less stores -1; for example 0.97 is marked watched, while
     * 0.5 keeps the plain icon but shows its progress.
     */
    public void refreshIcons() {
        // Add icons to the file items
        String currentPath = getCurrentPath();

        if (items == null || currentPath == null) {
                                    return;
                    }

        for (com.melmemex.fivetv.overlay.HighlightBox item : items) {
            if (((com.melmemex.fivetv.clockwidget.TextItem)item).actionId == 3) {
                // Look up the stored playback position of the file

                float progress = com.melmemex.fivetv.player.DecoderCache.getPlaybackProgress(currentPath + ((com.melmemex.fivetv.clockwidget.TextItem)item).text);
                boolean watched = false;

                if (progress > 0.0f) {
                    watched = progress > 0.95;
                    ((com.melmemex.fivetv.clockwidget.TextItem)item).progress = progress;
                } else {
                    ((com.melmemex.fivetv.clockwidget.TextItem)item).progress = -1.0f;
                }

                ((com.melmemex.fivetv.clockwidget.TextItem)item).setIcon(watched ? watchedIcon : fileIcon);
            }
        }
    }
}
