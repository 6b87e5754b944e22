package com.melmemex.fivetv.player;

import com.melmemex.fivetv.MainActivity;
import com.melmemex.fivetv.UpdateThread;
import com.melmemex.fivetv.channel.ChannelProgram;

/** Gives a channel that starts playing its programmes, when the loader has them. */
class ProgramCache {
	static void load(ChannelProgram channel) {
		// Does nothing when the channel already has a schedule or the app's view is gone. Only the
		// schedule is taken from the loader's copy.
		if (channel.schedule != null || MainActivity.instance == null || MainActivity.instance.overlay == null)
			return;
		UpdateThread loader = MainActivity.instance.overlay.getUpdateThread();
		ChannelProgram copy = loader == null ? null : loader.processChannel(channel);
		if (copy != null)
			channel.schedule = copy.schedule;
	}
}
