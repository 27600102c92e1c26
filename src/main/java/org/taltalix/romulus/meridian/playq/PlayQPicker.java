package org.taltalix.romulus.meridian.playq;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.Utils;

/**
 * Picking mode: while a queue is picked, the lists add their items to it or remove them. The
 * changes are kept in memory until picking is saved or cancelled.
 */
public class PlayQPicker {
	private static final String TAG_MENU = "playq_picking_menu";

	private static PlayQ sPlayQ = null;

	public static boolean isPicking() {
		return sPlayQ != null;
	}

	public static PlayQ getPlayQ() {
		return sPlayQ;
	}

	/**
	 * Starts picking for the queue at playQUri. The parent shows the picking title and gets the
	 * save and cancel entries in its options menu. Returns the title, or null when the queue
	 * doesn't load.
	 */
	public static String startPicking(Context ctx, Uri playQUri, Activity parent) {
		PlayQ playQ = PlayQ.load(playQUri);
		if (playQ == null)
			return null;
		sPlayQ = playQ;
		String title = ctx.getString(R.string.picking_title, playQ.getName());
		if (parent != null) {
			parent.setTitle(title);
			if (parent instanceof FragmentActivity) {
				FragmentActivity activity = (FragmentActivity) parent;
				if (activity.getSupportFragmentManager().findFragmentByTag(TAG_MENU) == null)
					activity.getSupportFragmentManager().beginTransaction()
							.add(new PickingMenuFragment(), TAG_MENU).commitAllowingStateLoss();
			}
		}
		return title;
	}

	/**
	 * Keeps the picked queue and ends picking.
	 */
	public static void savePicking(Context ctx) {
		if (sPlayQ == null)
			return;
		PlayQ playQ = sPlayQ;
		sPlayQ = null;
		if (playQ.save())
			Utils.showToast(ctx, R.string.picking_saved);
	}

	/**
	 * Drops the changes made while picking and ends picking.
	 */
	public static void cancelPicking(Context ctx) {
		sPlayQ = null;
	}

	/**
	 * The save and cancel entries of picking mode, in the options menu of the activity it was
	 * started from.
	 */
	public static class PickingMenuFragment extends Fragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			if (isPicking())
				inflater.inflate(R.menu.menu_picking, menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() == R.id.menu_ok)
				savePicking(getActivity());
			else if (item.getItemId() == R.id.menu_cancel)
				cancelPicking(getActivity());
			else
				return super.onOptionsItemSelected(item);
			FragmentActivity activity = getActivity();
			activity.setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
			activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			activity.invalidateOptionsMenu();
			return true;
		}
	}
}
