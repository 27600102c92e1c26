/*
 * Builds the main library screen: a list of tabs taken from the tab preferences, with the chosen
 * tab's library screen in the content pane, plus search handling, a storage permission request and
 * an options menu. TabFragment reads the enabled tabs into a cursor and reopens the last tab saved
 * under "hdmain_tab". On each pick it maps the tab label to a numeric type, and the string form of
 * that type is also the content fragment's tag. The activity relies on that tag: once storage
 * access is granted, it parses the tag back to a type and rebuilds the content through
 * TabFragment.newContent. Search and view intents, whether at launch or redelivered, open a result
 * list or start playback.
 */
package org.taltalix.romulus.meridian;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;

import org.taltalix.romulus.internet.WebBrowserActivity;
import org.taltalix.romulus.meridian.chain.MChain;
import org.taltalix.romulus.meridian.core.AdManager;
import org.taltalix.romulus.meridian.core.ProKey;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.index.AlbumListFragment;
import org.taltalix.romulus.meridian.fragment.index.ArtistListFragment;
import org.taltalix.romulus.meridian.fragment.index.AudioBookListFragment;
import org.taltalix.romulus.meridian.fragment.index.ComposerListFragment;
import org.taltalix.romulus.meridian.fragment.index.GenreListFragment;
import org.taltalix.romulus.meridian.fragment.index.PlayQListFragment;
import org.taltalix.romulus.meridian.fragment.index.SearchResultFragment;
import org.taltalix.romulus.meridian.fragment.medialist.AllAudioMediaListFragment;
import org.taltalix.romulus.meridian.fragment.medialist.FolderFragment;
import org.taltalix.romulus.meridian.fragment.medialist.VideoGalleryFragment;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;

import tw.norlara.common.SLog;

public class MainActivity extends AppCompatActivity {

	/**
	 * Fragment-manager tag under which the upgrade dialog is shown.
	 */
	private static final String DIALOG_UPGRADE = "upgradeDialog";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.hdmain);
	    // A recreated screen (rotation) doesn't search or play again.
	    if (savedInstanceState == null) {
	    	handleSearchIntent(getIntent());
	    }
	    // The audiobook scan (AutoPlayQScanner) reads the storage only with this permission.
	    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	    	ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE }, 0);
	    }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Granted: the tab shown opens anew and lists what it can now read (the Audiobook tab scans
		// its folder). Its tag is its type.
		Fragment content = getSupportFragmentManager().findFragmentById(R.id.content);
		// Only the first result is checked, since a single permission is requested; with no
		// content pane yet there is nothing to refresh.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && content != null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content,
					TabFragment.newContent(Integer.parseInt(content.getTag())), content.getTag()).commit();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered to the running instance is handled the same way as the launch
		// intent.
		handleSearchIntent(intent);
	}
	
	/**
	 * Search: a query (ACTION_SEARCH, or the media search the now-playing screen sends) lists its
	 * matches in SearchResultFragment; ACTION_VIEW of a media path (a picked result) plays it.
	 */
	private void handleSearchIntent(Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SEARCH.equals(action) || MediaStore.INTENT_ACTION_MEDIA_SEARCH.equals(action)) {
			Bundle args = new Bundle();
			// A missing query extra is passed on as null.
			args.putString(SearchResultFragment.EXTRA_QUERY, intent.getStringExtra(SearchManager.QUERY));
			SingleFragmentActivity.launch(SearchResultFragment.class, args);
		} else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
			// Only the path of the data URI is kept and rebuilt as a file: URI, so its scheme and
			// authority are dropped.
			Uri uri = Uri.fromFile(new File(intent.getData().getPath()));
			MusicPlayActivity.launch(this, MChain.oneshot(uri), uri);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.menu_hdmain, menu);
		
		// Licensed users don't see the upgrade entries; the check runs each time the menu is
		// built.
		if (ProKey.isAuthed()) {
			menu.removeGroup(R.id.MENU_UPGRADE);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled below return false, so the framework goes on dispatching them.
		boolean ret = false;
		
		switch (item.getItemId()) {
			case R.id.menu_upgrage:
				// Without a device id the purchase link below can't be built, so the store page
				// opens directly; otherwise the dialog offers both routes.
				if (ProKey.getDeviceId(getApplicationContext()) == null) {
					upgradeFromMarket();
				} else {
					new HDUpgradeDialog()
						.show(getSupportFragmentManager(), DIALOG_UPGRADE);
				}
				
				ret = true;
				break;
			case R.id.menu_help:
				Intent i = new Intent(this, WebBrowserActivity.class);
				i.setData(Uri.parse("http://help.example/player"));
				startActivity(i);
				ret = true;
				break;
			case R.id.menu_preference:
				Intent intent = new Intent();
				intent.setClass(this, SettingsActivity.class);
				startActivity(intent);
				ret = true;
				break;
			case R.id.menu_open_url:
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				// Inflated with a null parent because the dialog supplies its own container.
				final View v = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.single_line_input, null);
				final EditText _input = (EditText)v.findViewById(R.id.input);
				_input.setText("rtsp://");
				b.setPositiveButton(R.string.open_url,  new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs when the positive button is tapped, so the URI is parsed from
						// whatever the field holds at that moment.
						VideoPlayActivity.launch(
								MainActivity.this,
								Uri.parse(_input.getText().toString()));
					}
				});
				b.setView(v);
				b.setTitle(R.string.open_url);
				b.show();
				ret = true;
				break;
		}
		
		return ret;
	}
	
	private void upgradeFromMarket() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=org.taltalix.romulus.meridian.proverifier"));
		startActivity(intent);
	}
	
	/**
	 * Public and static so the fragment manager can re-create it by class after a configuration
	 * change.
	 */
	public static class HDUpgradeDialog extends DialogFragment {
		public @Override Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.menu_upgrade)
				.setTitle(R.string.upgrade_title)
				.setMessage(R.string.upgrade_message)
				.setPositiveButton(R.string.from_market,
						new DialogInterface.OnClickListener() {
					// The cast holds only while the dialog is hosted by MainActivity.
					public void onClick(DialogInterface dialog, int whichButton) {
						((MainActivity) getActivity()).upgradeFromMarket();
					}
				})
				.setNeutralButton(R.string.by_paypal,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(
								"http://store.example/buy?deviceID=" +
								ProKey.getDeviceId(getActivity())));
						startActivity(intent);
					}
				})
				.create();
		}
	}
	
	public static class TabFragment extends ListFragment {
	
		/**
		 * Row of the checked tab, kept across recreation under "curChoice".
		 */
		private int mCurCheckPosition = 0;
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			// The adapter must be set before openContent runs, because it reads the tab labels
			// through getListAdapter.
			setListAdapter(new TabListAdapter(getTabCursor()));
			
			if (savedInstanceState != null) {
				// The restored row is replaced whenever the saved tab label below matches a row.
				mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
			}
			
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
		
			// Tabs are saved by their displayed label, so matching is by exact string; the folder
			// label is the default on first run.
			String lastTab = PreferenceManager
					.getDefaultSharedPreferences(getActivity())
					.getString("hdmain_tab", getString(R.string.folder));
			openContent(lastTab);
			
			AdManager.exec(getActivity(), R.id.adView);
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("curChoice", mCurCheckPosition);
		}
		
		
		@Override
		public void onResume() {
			super.onResume();
		}
		
		private String getListItemString(int position) {
			// COL_TEXT is the tab label used for matching and saving.
			return ((MatrixCursor)getListAdapter().getItem(position)).getString(TabListAdapter.COL_TEXT_INDEX);
		}
		
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			openContent(position);
		}
		
		void openContent(String tabName) {
			// Linear scan by label; a label that no row has, for instance a tab disabled since it
			// was saved, opens nothing and leaves the check unchanged.
			for (int i=0; i<getListAdapter().getCount(); i++) {
				if (getListItemString(i).equals(tabName)) {
					openContent(i);
					break;
				}
			}
		}
		
		void openContent(int index) {
			// Set before the label lookup, so history and toolkit also become the checked row.
			mCurCheckPosition = index;
			getListView().setItemChecked(index, true);
			
			Fragment contents = getFragmentManager().findFragmentById(R.id.content);
	
			int type;
			
		
			String tabString = getListItemString(index);
			
			
			// The type codes are the keys of newContent and, as strings, the content fragment
			// tags: Album gives 10002 and the tag "10002".
			if (getString(R.string.playq).equals(tabString)) {
				type = 10006;
			} else if (getString(R.string.folder).equals(tabString)) {
				type = 0;
			} else if (getString(R.string.video).equals(tabString)) {
				type = 5;
			} else if (getString(R.string.artist).equals(tabString)) {
				type = 10001;
			} else if (getString(R.string.album).equals(tabString)) {
				type = 10002;
			} else if (getString(R.string.genre).equals(tabString)) {
				type = 10007;
			} else if (getString(R.string.all_songs).equals(tabString)) {
				type = 6;
			} else if (getString(R.string.playlist).equals(tabString)) {
				type = 10004;
			} else if (getString(R.string.composer).equals(tabString)) {
				type = 10003;
			} else if (getString(R.string.history).equals(tabString)) {
				
				// History and toolkit open as separate activities and return before the preference
				// save and the fragment swap, so the content pane keeps the previous tab.
				startActivity(new Intent(getActivity(), HistoryListActivity.class));
				return;
			} else if (getString(R.string.toolkit).equals(tabString)) {
				startActivity(new Intent(getActivity(), ToolkitListActivity.class));
				return;
			} else if (getString(R.string.audiobook).equals(tabString)) {
				type = 10012;
			} else {
				SLog.e("Invalid tab.");
				return;
			}
			
			// Only a tab shown in the content pane is saved, so history and toolkit don't reopen
			// at the next start.
			PreferenceManager.getDefaultSharedPreferences(getActivity())
				.edit()
				.putString("hdmain_tab", tabString)
				.commit();
			
			// The fragment is replaced only when its tag differs from the new type: tapping the
			// tab already shown keeps its fragment and state, while going from Playlist (10004) to
			// PlayQ (10006) builds a fresh PlayQListFragment even though both use that class.
			if (contents == null || !String.valueOf(type).equals(contents.getTag())) {
				contents = newContent(type);
				// newContent returns null for a type it doesn't map.
				if (contents == null) {
					return;
				}
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				// The type string becomes the tag that both the check above and the activity's
				// permission handler read.
				ft.replace(R.id.content, contents, String.valueOf(type));
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}
		}
		
		/**
		 * The current library screen of each tab type, null for an unknown one.
		 */
		static Fragment newContent(int type) {
			// Static so the activity can rebuild content without a TabFragment instance; each call
			// returns a new fragment.
			switch (type) {
			case 0:
				return new FolderFragment();
			case 5:
				return new VideoGalleryFragment();
			case 6:
				return new AllAudioMediaListFragment();
			case 10001:
				return new ArtistListFragment();
			case 10002:
				return new AlbumListFragment();
			case 10003:
				return new ComposerListFragment();
			case 10004: // Android playlists are listed among the PlayQs
			case 10006:
				return new PlayQListFragment();
			case 10007:
				return new GenreListFragment();
			case 10012:
				return new AudioBookListFragment();
			}
			return null;
		}
		
		
		private MatrixCursor getTabCursor() {
			// The image column is named _id because cursor adapters require that column, so the
			// drawable id doubles as the row id.
			String cols[] = new String[2];
			cols[0] = TabListAdapter.COL_IMAGE;
			cols[1] = TabListAdapter.COL_TEXT;
				
			MatrixCursor ret = new MatrixCursor(cols);
			
			// Seven flags in fixed order: folder, video, music, PlayQ, toolkit, history,
			// audiobook.
			boolean[] tabPref = Utils.getTabPref(getActivity());
			boolean use_filebrowser = tabPref[0];
			boolean use_video = tabPref[1];
			boolean use_music = tabPref[2];
			boolean use_playq = tabPref[3];
			boolean use_toolkit = tabPref[4];
			boolean use_history = tabPref[5];
			boolean use_audiobook = tabPref[6];
			
			// When none of these six flags is on, the folder tab is forced on so that a tab
			// opening in the content pane exists; toolkit alone doesn't count.
			if (!use_filebrowser && !use_music && !use_video &&
					!use_playq && !use_history && !use_audiobook) {
				use_filebrowser = true;
			}
			
			
			// The order of these rows is the order of the tab list.
			if (use_playq) {
				ret.addRow(new Object[] {R.drawable.tab_playq, getString(R.string.playq)});
			}
			if (use_filebrowser) {
				ret.addRow(new Object[] {R.drawable.tab_browser, getString(R.string.folder)});
			}
			if (use_video) {
				ret.addRow(new Object[] {R.drawable.tab_video, getString(R.string.video)});
			}
			// A single music flag adds six rows, one for each library index.
			if (use_music) {
				ret.addRow(new Object[] {R.drawable.ic_mp_screen_artists, getString(R.string.artist)});
				ret.addRow(new Object[] {R.drawable.ic_mp_screen_albums, getString(R.string.album)});
				ret.addRow(new Object[] {R.drawable.ic_mp_screen_genres, getString(R.string.genre)});
				ret.addRow(new Object[] {R.drawable.ic_mp_screen_tracks, getString(R.string.all_songs)});
				ret.addRow(new Object[] {R.drawable.ic_mp_screen_playlists, getString(R.string.playlist)});
				ret.addRow(new Object[] {R.drawable.ic_mp_screen_composers, getString(R.string.composer)});
			}
			if (use_history) {
				ret.addRow(new Object[] {R.drawable.tab_history, getString(R.string.history)});
			}
			if (use_toolkit) {
				ret.addRow(new Object[] {R.drawable.tab_toolkit, getString(R.string.toolkit)});
			}
			if (use_audiobook) {
				ret.addRow(new Object[] {R.drawable.tab_audiobook, getString(R.string.audiobook)});
			}
			
			
			return ret;
		}
		
		
		
		/**
		 * An inner class because its constructor needs the enclosing fragment's getActivity.
		 */
		public class TabListAdapter extends SimpleCursorAdapter {
			static final String COL_IMAGE = "_id";
			static final int COL_IMAGE_INDEX = 0;
			static final String COL_TEXT = "text";
			static final int COL_TEXT_INDEX = 1;
			
			public TabListAdapter(Cursor cursor) {
				// Only the text column is mapped for automatic binding, and the icon is set in
				// bindView; flag 0 registers no content observer, which suits a MatrixCursor built
				// once.
				super(getActivity(),
						R.layout.listitem_mainindex,
						cursor,
						new String[] {COL_TEXT},
						new int[] {R.id.text},
						0);
			}
			
			@Override
			public View newView(Context context, Cursor cursor,
					ViewGroup parent) {
				// Keeps the two child views in a holder so that binding a recycled row skips
				// findViewById.
				View v = super.newView(context, cursor, parent);
				ViewHolder vh = new ViewHolder();
				vh.image = (ImageView) v.findViewById(R.id.image);
				vh.text = (TextView) v.findViewById(R.id.text);
				v.setTag(vh);
				return v;
			}
			
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				ViewHolder vh = (ViewHolder) view.getTag();
				// Column 0 holds the drawable resource id, set before the superclass binds the
				// text.
				vh.image.setImageResource(cursor.getInt(COL_IMAGE_INDEX));
				super.bindView(view, context, cursor);
			}
			
			class ViewHolder {
				ImageView image;
				TextView text;
			}
			
		}	
	}	
}
