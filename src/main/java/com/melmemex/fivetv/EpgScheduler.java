package com.melmemex.fivetv;

import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.channel.Playlist;

import java.util.ArrayList;

/**
 * The provider cache mode: a provider that serves a default playlist and EPG (number and index
 * -1) through a cache of its own. No such provider is configured in this build, so the mode is
 * off and the loader reads the user's playlists and EPG sources.
 */
public class EpgScheduler {
	public EpgScheduler(UpdateThread thread) {
	}

	/**
	 * Always false, so usesCache and isCacheEnabled also always return false and callers take the
	 * path without the provider cache.
	 */
	public static boolean isEnabled() {
		return false;
	}

	public void configure(boolean pendPlaylist, String playlistConfig, String epgConfig) {
	}

	public boolean usesCache(Playlist playlist) {
		return isEnabled() && playlist != null;
	}

	// True when the provider playlist changed.
	public boolean downloadPlaylist() {
		// Always false: nothing is ever reported as changed.
		return false;
	}

	public boolean hasEpgUpdate() {
		return false;
	}

	public boolean isCacheEnabled() {
		return isEnabled();
	}

	public void saveGroups(ArrayList<ChannelProgram> channels) {
	}
}
