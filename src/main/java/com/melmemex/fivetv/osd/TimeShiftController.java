/*
 * Accumulates a time-shift offset from repeated seek presses, shows it as the label's text such as
 * "+01:30", and later applies it to a player. adjustOffset grows the step with each press in the
 * same direction, seekPlayback applies the offset as a percentage seek or a catchup seek, and
 * consumePendingUpdate reports each label change once.
 */
package com.melmemex.fivetv.osd;

import com.melmemex.fivetv.catchup.Catchup;
import com.melmemex.fivetv.channel.ChannelProgram;
import com.melmemex.fivetv.overlay.TextLabel;
import com.melmemex.fivetv.player.PlayerController;

import java.util.Locale;

public class TimeShiftController extends TextLabel {
    /**
     * Step sizes in seconds, indexed by pressCount and capped at the last entry. Long presses
     * start at index 6, so the leading zeros of the fast table are never read.
     */
    public static final int[] seekStepsNormal = { 10, 10, 10, 30, 30, 30, 60, 60, 60, 300, 600, 600, 600, 600, 600 };
    public static final int[] seekStepsFast = {  0,  0,  0,  0,  0,  0, 120, 180, 300, 600, 600, 600, 600, 600, 600 };

    private ChannelProgram target = null;
    /**
     * Starts at -1 so the first press uses index 0.
     */
    private int pressCount = -1;
    private int offsetSeconds = 0;
    private int lastDirection = 0;
    public long lastAdjustTime = 0;
    private boolean hasPendingUpdate = false;

    private void reset() {
        target = null;
        pressCount = -1;
        offsetSeconds = 0;
        lastDirection = 0;
        lastAdjustTime = 0;
    }

    public void adjustOffset(ChannelProgram c, int direction, boolean longPress) {
        if(direction == 1 || direction == 2) {
            // Switching to another channel, or losing the channel, restarts the count and the
            // offset.
            if((c != null && target != null && !target.isSameChannel(c)) || (c == null && target != null)) {
                reset(); // clear the old values for the new channel
            }

            target = c;

            // Reversing direction keeps the current step size rather than growing it.
            if(lastDirection == 0 || lastDirection == direction) {
                pressCount++;
            }

            if(pressCount > seekStepsNormal.length - 1) {
                pressCount = seekStepsNormal.length - 1;
            }

            if(longPress && pressCount < 6) {
                // long presses start at the larger steps
                pressCount = 6;
            }

            lastDirection = direction;

            switch(direction) {
                case 2:
                    // Direction 2 seeks back and 1 forward. Three short forward presses give +10
                    // each, making "+00:30"; a long press then moves the index to 6 and adds 120,
                    // making "+02:30".
                    offsetSeconds -= (longPress ? seekStepsFast[pressCount] : seekStepsNormal[pressCount]);
                    break;
                case 1:
                    offsetSeconds += (longPress ? seekStepsFast[pressCount] : seekStepsNormal[pressCount]);
                    break;
            }

            // Clamped to one hour either way, which displays as "60:00".
            if(offsetSeconds > 3600) {
                offsetSeconds = 3600;
            }
            else if(offsetSeconds < -3600) {
                offsetSeconds = -3600;
            }

            int minutes = Math.abs(offsetSeconds) / 60;
            int seconds = Math.abs(offsetSeconds) % 60;
            String text = String.format(Locale.US, "%02d:%02d", minutes, seconds);

            if(offsetSeconds > 0) {
                text = "+" + text;
            }
            else if(offsetSeconds < 0){
                text = "-" + text;
            }

            setText(text, -1);
            hasPendingUpdate = true;
            lastAdjustTime = System.currentTimeMillis();
        }
    }

    public boolean seekPlayback(PlayerController player) {
        if(offsetSeconds == 0) {
            return false;
        }

        if(player == null || !player.isStarted()) {
            return false;
        }

        // A current channel is adopted only when it has a start time, since the catchup seek needs
        // one.
        if(target == null) {
            ChannelProgram c = player.getCurrentChannel();
            if(c != null && c.startTime != 0) {
                target = c;
            }
        }

        if(target == null) {
            // seek by percentage of the duration, because no program is known
            long videoLength = player.getDuration();
            if(videoLength != 0) {
                // For example, position 60000 ms plus a 30 s offset gives 90000 ms; with a 600000
                // ms duration, that is a seek to 15%.
                long skipTo = player.getPosition() + (((long) offsetSeconds) * 1000);
                player.seekToPercent((float) ((double) skipTo * 100.0 / (double) videoLength), true);
                return true;
            }
        }
        else {
            // seek within the catchup stream of the same program while paused
            if (player.getLinkType() == 1 && target.startTime != 0 && target.isSameChannel(player.getCurrentChannel())) {
                long videoPosition = player.getPosition();

                if (player.isReady()) {
                    // The catchup time is the program start plus the playback position plus the
                    // offset; when Catchup.seek fails, the program is restarted from its
                    // beginning.
                    long seekTime = target.startTime + videoPosition + (((long) offsetSeconds) * 1000);
                    if (!Catchup.seek(target, 0, seekTime, target.endTime)) {
                        Catchup.start(target);
                    }

                    player.updateChannel(target);
                    // This path returns false even after seeking.
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * One-shot flag: returns true once after each adjustment; reset does not clear it.
     */
    public boolean consumePendingUpdate() {
        if(hasPendingUpdate) {
            hasPendingUpdate = false;
            return true;
        }

        return false;
    }
}
