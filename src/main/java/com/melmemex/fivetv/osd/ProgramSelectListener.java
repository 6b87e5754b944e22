/*
 * Single-method callback through which an EpgEvent is handed to its implementer.
 */
package com.melmemex.fivetv.osd;

import com.melmemex.fivetv.epg.EpgEvent;

public interface ProgramSelectListener {
	void onProgramSelected(EpgEvent event);
}
