package org.taltalix.romulus.meridian.playq;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.taltalix.romulus.meridian.SingleFragmentActivity;
import org.taltalix.romulus.meridian.fragment.index.PlayQListFragment;
import org.taltalix.romulus.meridian.fragment.medialist.PlayQMediaFragment;

/**
 * PlayQ shortcuts: ACTION_CREATE_SHORTCUT lists the PlayQs to make one from, and ACTION_VIEW of a
 * PlayQ uri (what a shortcut sends) opens that PlayQ's list.
 */
public class PlayQShortcutActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
			if (savedInstanceState == null) {
				Bundle args = new Bundle();
				args.putBoolean(PlayQListFragment.CREATE_SHORTCUT, true);
				PlayQListFragment fragment = new PlayQListFragment();
				fragment.setArguments(args);
				getSupportFragmentManager().beginTransaction()
						.replace(android.R.id.content, fragment).commit();
			}
			return;
		}
		if (intent.getData() != null && PlayQ.load(intent.getData()) != null) {
			Bundle args = new Bundle();
			args.putString("qUri", intent.getData().toString());
			SingleFragmentActivity.launch(PlayQMediaFragment.class, args);
		}
		finish();
	}
}
