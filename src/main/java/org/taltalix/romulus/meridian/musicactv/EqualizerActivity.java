/*
 * Builds the equalizer screen in onCreate from the Equalizer that EqualizerManager holds. When
 * there is none, it shows the unavailable message, hides the preset spinner and builds no bars.
 * Otherwise the spinner lists the device presets plus Custom, and each band gets a labelled
 * SeekBar. Picking a preset applies it and redraws every bar from the equalizer. Dragging a bar
 * writes that band's level, marks the settings customized and moves the spinner to Custom. Bar
 * progress starts at 0, so mMinLevel shifts it to and from the equalizer's levels.
 */
package org.taltalix.romulus.meridian.musicactv;

import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.EqualizerManager;

/**
 * Sets the playing music's equalizer: a preset, or each band's level ("Custom"). Both are kept
 * by EqualizerManager in the preferences. Without an equalizer (turned off in the settings, or
 * nothing has played yet) it says so.
 */
public class EqualizerActivity extends AppCompatActivity {
	private Spinner mPresets;
	private ArrayList<SeekBar> mBands = new ArrayList<SeekBar>();
	private short mMinLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equalizer);

		final Equalizer eq = EqualizerManager.getInstance();
		TextView message = (TextView) findViewById(R.id.eq_message);
		mPresets = (Spinner) findViewById(R.id.eq_presets);
		if (eq == null) {
			message.setText(R.string.equalizer_unavailable);
			mPresets.setVisibility(View.GONE);
			return;
		}
		message.setVisibility(View.GONE);

		// The presets, then "Custom" at index getNumberOfPresets(), as EqualizerManager stores it.
		final short presetCount = eq.getNumberOfPresets();
		ArrayList<String> names = new ArrayList<String>();
		for (short i = 0; i < presetCount; i++) {
			names.add(eq.getPresetName(i));
		}
		names.add(getString(R.string.equalizer_custom));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPresets.setAdapter(adapter);
		// A stored index past the presets clamps to presetCount, the Custom entry; false turns off
		// the selection animation.
		mPresets.setSelection(Math.min(getStoredPreset(), presetCount), false);
		mPresets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Picking Custom changes nothing here. A preset the preference already holds, such
				// as the restored selection, is not applied again.
				if (position < presetCount && position != getStoredPreset()) {
					EqualizerManager.usePreset((short) position);
					showLevels();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		LinearLayout bands = (LinearLayout) findViewById(R.id.eq_bands);
		short[] range = eq.getBandLevelRange();
		mMinLevel = range[0];
		for (short n = 0; n < eq.getNumberOfBands(); n++) {
			final short band = n;
			TextView label = new TextView(this);
			// getCenterFreq gives milliHertz, so the label shows Hz.
			label.setText(getString(R.string.equalizer_band, eq.getCenterFreq(band) / 1000));
			bands.addView(label);
			SeekBar bar = new SeekBar(this);
			bar.setMax(range[1] - range[0]);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// showLevels sets progress from code, which calls this with fromUser false;
					// without the check, redrawing would write levels back and switch to Custom.
					if (!fromUser) return;
					// With a level range of -1500..1500, the bar's max is 3000, and progress 1500
					// writes level 0.
					EqualizerManager.setBandLevel(band, (short) (progress + mMinLevel));
					EqualizerManager.recordCustomized();
					// The item listener ignores this index, since it is not below presetCount.
					mPresets.setSelection(presetCount);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			bands.addView(bar);
			mBands.add(bar);
		}
		showLevels();
	}

	private int getStoredPreset() {
		return PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_eq_preset_key", 0);
	}

	/** Sets each band's bar to the equalizer's level. */
	private void showLevels() {
		Equalizer eq = EqualizerManager.getInstance();
		for (short n = 0; n < mBands.size(); n++) {
			mBands.get(n).setProgress(eq.getBandLevel(n) - mMinLevel);
		}
	}
}
