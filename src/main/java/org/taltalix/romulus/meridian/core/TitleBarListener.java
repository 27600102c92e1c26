/*
 * Updates an activity's title and action bar icon from playback broadcasts. register subscribes
 * the receiver on the activity to the play state, metadata and playback complete actions.
 * unregister must only follow a register call on the same instance.
 */
package org.taltalix.romulus.meridian.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;

import org.taltalix.romulus.meridian.R;

public class TitleBarListener extends BroadcastReceiver {
	private AppCompatActivity mActivity;
	
	public TitleBarListener(AppCompatActivity activity) {
		mActivity = activity;
	}
	
	public void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("org.taltalix.romulus.meridian.playstatechanged");
		filter.addAction("org.taltalix.romulus.meridian.metachanged");
		filter.addAction("org.taltalix.romulus.meridian.playbackcomplete");
		mActivity.registerReceiver(this, filter);
	}
	
	public void unregister() {
		mActivity.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The track extra is read for every action but is used only when a track title is shown.
		String title = intent.getStringExtra("track");

		if (action.equals("org.taltalix.romulus.meridian.metachanged")) {
			mActivity.setTitle(title);
		} else if (action.equals("org.taltalix.romulus.meridian.playbackcomplete") ||
				   action.equals("org.taltalix.romulus.meridian.playstatechanged")) {
			// A missing status counts as 1. Status 1 shows the track title and the playing icon,
			// and any other value restores the app name and the default icon.
			if(intent.getIntExtra("status", 1) == 1) {
				mActivity.setTitle(title);
				mActivity.getSupportActionBar().setIcon(R.drawable.ic_main_playing);
			} else {
				mActivity.setTitle(R.string.app_name);
				mActivity.getSupportActionBar().setIcon(R.drawable.icon);
			}
		}
	}

}
