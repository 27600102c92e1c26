package org.taltalix.romulus.meridian.fragment;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.CursorAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.taltalix.romulus.meridian.MainActivity;
import org.taltalix.romulus.meridian.MusicPlaybackService;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.SingleFragmentActivity;
import org.taltalix.romulus.meridian.TestMedia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library screens as a user meets them: the test media scanned under the default storage,
 * the tabs of MainActivity, the screens SingleFragmentActivity opens, list clicks and menus.
 */
public class Library {

	/** Scans the test media into storage/Media and lets list screens bind the playback service. */
	public static File media() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = TestMedia.scanInto(new File(Environment.getExternalStorageDirectory(), "Media"));
		MusicPlaybackService s = Robolectric.buildService(MusicPlaybackService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MusicPlaybackService.class), s.onBind(null));
		return dir;
	}

	public static void pref(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager
				.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer) e.putInt(key, (Integer) value);
		else e.putString(key, (String) value);
		e.commit();
	}

	/** Starts MainActivity on the named tab and returns its loaded content screen. */
	public static ListFragment tab(String name) {
		pref("hdmain_tab", name);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		return loaded((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.content));
	}

	/** Opens the screen that the app last asked SingleFragmentActivity to show. */
	public static ListFragment opened() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(i);
		assertTrue(i.toString(), i.getComponent().getClassName().endsWith("SingleFragmentActivity"));
		SingleFragmentActivity a = Robolectric.buildActivity(SingleFragmentActivity.class, i).setup().get();
		return loaded((ListFragment) a.getSupportFragmentManager().findFragmentByTag("single"));
	}

	public static void waitFor(BooleanSupplier done) {
		for (int k = 0; k < 500 && !done.getAsBoolean(); k++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Waits until the screen's loads have been delivered. */
	public static ListFragment loaded(ListFragment f) {
		waitFor(() -> {
			ShadowLooper.idleMainLooper();
			return f.getListAdapter() instanceof CursorAdapter
					&& ((CursorAdapter) f.getListAdapter()).getCursor() != null
					&& !LoaderManager.getInstance(f).hasRunningLoaders();
		});
		return f;
	}

	/** The given column of every row shown. */
	public static List<String> rows(ListFragment f, String column) {
		List<String> ret = new ArrayList<>();
		for (int i = 0; i < f.getListAdapter().getCount(); i++) {
			Cursor c = (Cursor) f.getListAdapter().getItem(i);
			ret.add(c.getString(c.getColumnIndexOrThrow(column)));
		}
		return ret;
	}

	public static void click(ListFragment f, int pos) {
		f.getListView().performItemClick(null, pos, pos);
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses row pos: the context menu shows as a dialog of its items. */
	public static AlertDialog contextMenu(ListFragment f, int pos) {
		ListView l = f.getListView();
		l.measure(0, 0);
		l.layout(0, 0, 480, 2000);
		assertTrue(l.showContextMenuForChild(l.getChildAt(pos - l.getFirstVisiblePosition())));
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static ListView list(android.app.Dialog d) {
		return d instanceof AlertDialog ? ((AlertDialog) d).getListView()
				: ((androidx.appcompat.app.AlertDialog) d).getListView();
	}

	/** The items of a menu or choice dialog. */
	public static List<String> items(android.app.Dialog d) {
		List<String> ret = new ArrayList<>();
		for (int k = 0; k < list(d).getAdapter().getCount(); k++) {
			ret.add(String.valueOf(list(d).getAdapter().getItem(k)));
		}
		return ret;
	}

	/** Chooses the item of a menu dialog by its title; returns the dialog showing after it. */
	public static android.app.Dialog choose(android.app.Dialog d, String title) {
		int k = items(d).indexOf(title);
		assertTrue(title + " in " + items(d), k >= 0);
		shadowOf(list(d)).performItemClick(k);
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	public static Intent started() {
		ShadowLooper.idleMainLooper();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
