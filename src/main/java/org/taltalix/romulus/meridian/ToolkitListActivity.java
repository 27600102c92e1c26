package org.taltalix.romulus.meridian;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.taltalix.romulus.meridian.fragment.ToolkitFragment;

/**
 * The toolkit tab's own screen, which the main screen starts instead of filling its content pane.
 */
public class ToolkitListActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.toolkit);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ToolkitFragment()).commit();
		}
	}
}
