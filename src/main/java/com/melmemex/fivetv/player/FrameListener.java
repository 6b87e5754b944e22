package com.melmemex.fivetv.player;

/**
 * Receives the player's events on the main thread: 1 opening, 2 started, 3 playing, 4 paused,
 * 5 ended, 6 buffering, 7 buffered percent, 8 seek done, 9 subtitle cues, 10 error.
 */
public interface FrameListener {
	/**
	 * What arg holds depends on code, and it may be null.
	 */
	void onPlayerEvent(int code, Object arg);
}
