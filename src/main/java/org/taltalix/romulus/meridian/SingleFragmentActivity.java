package org.taltalix.romulus.meridian;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.taltalix.romulus.meridian.fragment.HasTitle;
import org.taltalix.romulus.meridian.fragment.Upable;

/**
 * Shows one fragment, named by launch, with the arguments given there. It closes on the
 * ACTION_CLOSE broadcast that a list sends after a click.
 */
public class SingleFragmentActivity extends AppCompatActivity {

	public static final String ACTION_CLOSE = "SingleFragmentActivity.action_close";
	private static final String EXTRA_FRAGMENT = "SingleFragmentActivity.fragment";
	private static final String EXTRA_ARGS = "SingleFragmentActivity.args";
	private static final String TAG_FRAGMENT = "single";

	private final BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * Starts a new screen holding a fragment of class cls; args (may be null) become its
	 * arguments.
	 */
	public static void launch(Class<? extends Fragment> cls, Bundle args) {
		Context ctx = ApplicationInstance.getContext();
		Intent intent = new Intent(ctx, SingleFragmentActivity.class);
		intent.putExtra(EXTRA_FRAGMENT, cls.getName());
		intent.putExtra(EXTRA_ARGS, args);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			Fragment f = getSupportFragmentManager().getFragmentFactory().instantiate(
				getClassLoader(), getIntent().getStringExtra(EXTRA_FRAGMENT));
			f.setArguments(getIntent().getBundleExtra(EXTRA_ARGS));
			getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, f, TAG_FRAGMENT)
				.commitNow();
		}
		Fragment f = getFragment();
		if (f instanceof HasTitle) {
			setTitle(((HasTitle) f).getTitle());
		}
		registerReceiver(mCloseReceiver, new IntentFilter(ACTION_CLOSE));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mCloseReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Fragment f = getFragment();
		if (f instanceof Upable) {
			((Upable) f).up(this);
		} else {
			super.onBackPressed();
		}
	}

	private Fragment getFragment() {
		return getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
	}
}
