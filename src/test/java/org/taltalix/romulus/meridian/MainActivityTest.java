/*
 * Checks MainActivity's tab list, which tab is selected when it starts, and its options menu. Each
 * test writes preferences first and then builds a fresh activity. Tabs are read from the list
 * fragment at R.id.tabs by creating each row's view and taking its R.id.text label, and the list's
 * checked position shows the selected tab. The menu test calls onOptionsItemSelected directly and
 * inspects the intents or dialog that result.
 */
package org.taltalix.romulus.meridian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import org.taltalix.romulus.internet.WebBrowserActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity start() {
		// setup runs create, start and resume. The extra idle runs work the activity posted during
		// them, such as filling the tab list.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return c.get();
	}

	private static List<String> tabs(MainActivity a) {
		ListFragment f = (ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.tabs);
		List<String> ret = new ArrayList<>();
		for (int i = 0; i < f.getListAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a new row, so labels can be read without
			// laying the list out.
			View row = f.getListAdapter().getView(i, null, f.getListView());
			ret.add(((TextView) row.findViewById(R.id.text)).getText().toString());
		}
		return ret;
	}

	@Test
	public void showsTheChosenTabsAndRestoresTheLastOne() {
		// Video and History are switched off and "Album" is stored as the last tab. The expected
		// list therefore has ten labels and no Video or History, and Album sits checked at index
		// 3.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_tab_video_key", false)
				.putBoolean("pref_tab_history_key", false)
				.putString("hdmain_tab", "Album").commit();
		MainActivity a = start();
		List<String> tabs = tabs(a);
		assertEquals(List.of("PlayQ", "Folder", "Artist", "Album", "Genre", "All songs", "Playlist",
				"Composer", "Toolkit", "Audiobook"), tabs);
		ListView list = ((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.tabs)).getListView();
		assertEquals(tabs.indexOf("Album"), list.getCheckedItemPosition());
		// Not licensed: the ad block shows.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ads).getVisibility());
	}

	@Test
	public void theToolkitAndHistoryTabsDoNotReopenAtTheNextStart() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("hdmain_tab", "Album").commit();
		// Album is stored before the loop, so each round starts from Album, picks Toolkit or
		// History, then starts again.
		for (String tab : new String[] {"Toolkit", "History"}) {
			MainActivity a = start();
			ListView list = ((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.tabs)).getListView();
			int i = tabs(a).indexOf(tab);
			// Choosing either of these tabs starts its own <tab>ListActivity instead of swapping
			// the content pane.
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			assertEquals("org.taltalix.romulus.meridian." + tab + "ListActivity",
					shadowOf(a).getNextStartedActivity().getComponent().getClassName());

			MainActivity b = start();
			// On the next start nothing is launched and Album is still checked, so picking Toolkit
			// or History did not replace the stored tab.
			assertNull(shadowOf(b).getNextStartedActivity());
			assertEquals(tabs(b).indexOf("Album"), ((ListFragment) b.getSupportFragmentManager()
					.findFragmentById(R.id.tabs)).getListView().getCheckedItemPosition());
		}
	}

	@Test
	public void everyTabOffFallsBackToTheFolderTab() {
		android.content.SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// With all seven of these tab keys set to false, the list still shows Folder.
		for (String k : new String[] {"folder", "video", "music", "playq", "history", "audiobook", "toolkit"}) {
			e.putBoolean("pref_tab_" + k + "_key", false);
		}
		e.commit();
		assertEquals(List.of("Folder"), tabs(start()));
	}

	@Test
	public void menuOpensHelpSettingsAndUpgrade() {
		MainActivity a = start();
		// RoboMenuItem carries only the id, so no menu needs to be inflated for the handler to
		// run.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(WebBrowserActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("http://help.example/player", help.getDataString());
		// Building the browser from the help intent checks that it can start from what the menu
		// sent.
		Robolectric.buildActivity(WebBrowserActivity.class, help).setup();

		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_preference));
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// Finding the folder-tab preference shows that the settings screen builds its tab
		// preferences.
		assertNotNull(Robolectric.buildActivity(SettingsActivity.class, settings).setup().get()
				.findPreference("pref_tab_folder_key"));

		// Without a device id the market page opens; with one, the upgrade dialog shows.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_upgrage));
		assertEquals("market://details?id=org.taltalix.romulus.meridian.proverifier",
				shadowOf(a).getNextStartedActivity().getDataString());
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_upgrage));
		// The dialog is shown through the main looper, so idling comes before reading the latest
		// dialog.
		ShadowLooper.idleMainLooper();
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(d);
		assertTrue(d.isShowing());
	}
}
