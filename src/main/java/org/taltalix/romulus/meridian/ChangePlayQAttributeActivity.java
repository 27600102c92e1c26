package org.taltalix.romulus.meridian;

import android.os.Bundle;
import android.view.View;

/**
 * Changes the type, order, order scope and image of the PlayQ whose uri is the data; the name
 * stays.
 */
public class ChangePlayQAttributeActivity extends CreatePlayQActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mPlayQ == null) {
			finish();
			return;
		}
		setTitle(R.string.change_attribute);
		findViewById(R.id.playq_name_row).setVisibility(View.GONE);
	}
}
