package com.melmemex.fivetv;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import br.com.alfadev.alfatv.R;

/** The settings screen over the picture: the preferences that the app reads. */
public class SettingsFragment extends PreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The OR sets the alpha byte to 0xff. windowBackground is translucent (0xE0), and without
		// this the picture would show through the preference list.
		view.setBackgroundColor(Theme.windowBackground | 0xff000000);
	}

	// Closing the screen applies what was changed.
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The activity may already be gone when this screen closes, so the overlay is told only
		// while an instance exists.
		if (MainActivity.instance != null)
			MainActivity.instance.overlay.onSettingsClosed();
	}
}
