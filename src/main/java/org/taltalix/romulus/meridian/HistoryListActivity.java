package org.taltalix.romulus.meridian;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The history tab's own screen, which the main screen starts instead of filling its content pane.
 */
public class HistoryListActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.history);
	}
}
