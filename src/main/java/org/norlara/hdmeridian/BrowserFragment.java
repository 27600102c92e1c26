/*
 * Shows a list of media built by a MeridianBrowser chosen from the fragment arguments, and runs
 * the file and queue actions offered on its rows. initBrowser creates and runs the browser and
 * wires the list; onResume either rebuilds it, when the PlayQPicker picking state has changed, or
 * applies the static reload flags. The browser calls back through setBrowserListAdapter,
 * changeAdapterCursor, setWorking and registerReceiver to drive this fragment's UI. Opening a
 * context menu saves the row's position and path, and every later context action and activity
 * result works on that saved path.
 */
package org.norlara.hdmeridian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.taltalix.ro.taglib.MediaScannerNotifier;
import org.taltalix.romulus.meridian.CreatePlayQActivity;
import org.taltalix.romulus.meridian.CreatePlaylistActivity;
import org.taltalix.romulus.meridian.ID3EditActivity;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.VideoPlayActivity;
import org.taltalix.romulus.meridian.core.AdManager;
import org.taltalix.romulus.meridian.core.AllSongsMQueue;
import org.taltalix.romulus.meridian.core.ArtWorkManager;
import org.taltalix.romulus.meridian.core.CueMQueue;
import org.taltalix.romulus.meridian.core.FileListMQueue;
import org.taltalix.romulus.meridian.core.MQueue;
import org.taltalix.romulus.meridian.core.MusicController;
import org.taltalix.romulus.meridian.core.RatingDialog;
import org.taltalix.romulus.meridian.core.Resumer;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.core.browser.CurrentQueueBrowser;
import org.taltalix.romulus.meridian.core.browser.MeridianBrowser;
import org.taltalix.romulus.meridian.core.index.AndroidPlaylistIndex;
import org.taltalix.romulus.meridian.database.MConfig;
import org.taltalix.romulus.meridian.database.MimeCursor;
import org.taltalix.romulus.meridian.mediainfo.MediaInfo;
import org.taltalix.romulus.meridian.mediainfo.StandardMediaInfoAdapter;
import org.taltalix.romulus.meridian.musicactv.StandardMusicPlayActivity;
import org.taltalix.romulus.meridian.playq.PlayQ;
import org.taltalix.romulus.meridian.playq.PlayQPicker;

public class BrowserFragment
		extends ListFragment
		implements MeridianBrowser.IBrowserCallback, RatingDialog.IRatingDialog_Callback, MeridianFragment {
	/**
	 * Replaced on every initBrowser call; list, menu and result handling always delegate to
	 * whichever browser is current.
	 */
	private MeridianBrowser mBrowser;
	private Toast mToast;
	/**
	 * Stays -1 until a context menu opens. It is also saved to MConfig under KEY_SELECTEDPOSITION
	 * so rerenderBrowser can reload that one row later.
	 */
	private int mSelectedPosition = -1;
	/**
	 * Path of the row the last context menu was opened on. It is captured at menu creation because
	 * dialogs and activity results act on it later.
	 */
	private String mSelectedPath = "";
	private MusicController mMusicController;
	/**
	 * Picking state recorded at the last rebuild; onResume compares it with PlayQPicker to detect
	 * a change that happened while the fragment was paused.
	 */
	private boolean mPickingPlayQ;

	/**
	 * The type is stored under "browser_type" in the arguments, which both onCreateView and
	 * MeridianBrowser.createBrowser read, so the arguments must be set before the fragment is
	 * attached.
	 */
	public static BrowserFragment newInstance(int type) {
		BrowserFragment ret = new BrowserFragment();
		Bundle args = new Bundle();
		args.putInt("browser_type", type);
		ret.setArguments(args);
		return ret;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(
			MeridianBrowser.getContentView(getArguments()),
			container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Built once per attach; of the code here, only the insert-to-queue context action uses
		// it. The browser is created before super.onActivityCreated is called.
		mMusicController = new MusicController(getActivity());
		initBrowser();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// True when exactly one side says picking. Example: the picker starts while this fragment
		// is paused, so isPicking() is true and mPickingPlayQ is false; the new state is recorded
		// and the browser is rebuilt.
		if (PlayQPicker.isPicking() && !mPickingPlayQ
			||
			!PlayQPicker.isPicking() && mPickingPlayQ) {
			mPickingPlayQ = PlayQPicker.isPicking();
			initBrowser();
		} else {
			// rerenderBrowser clears sFlagReloadAll after rebuilding, so the following check
			// normally rebuilds only when the browser reports it has not rendered.
			rerenderBrowser();
			if (!mBrowser.isRendered() || sFlagReloadAll) {
				initBrowser();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Detaches the adapter and unregisters a queue browser's receiver before the fragment goes
		// away, so the activity does not keep delivering broadcasts to it.
		setListAdapter(null);
		if (mBrowser instanceof CurrentQueueBrowser) {
			((CurrentQueueBrowser) mBrowser)
				.unregisterReceiver(getActivity());
		}
		super.onDestroy();
	}

	/**
	 * Public and static, so every instance sees the same values; this class only reads and clears
	 * them. Reload-all takes priority over reload-single in rerenderBrowser.
	 */
	static public boolean sFlagReloadAll = false,
		sFlagReloadSingle = false;

	/**
	 * A flag is cleared only after its reload finishes. If the stored position cannot be parsed or
	 * reloadSingle throws a NullPointerException, sFlagReloadSingle stays set and is tried again
	 * on the next resume. A stored "7" reloads row 7; nothing stored gives "0", row 0.
	 */
	private void rerenderBrowser() {
		if (sFlagReloadAll) {
			initBrowser();
			sFlagReloadAll = false;
		} else if (sFlagReloadSingle) {
			try {
				mBrowser.reloadSingle(Integer.parseInt(MConfig.get(getActivity(), KEY_SELECTEDPOSITION, "0")));
				sFlagReloadSingle = false;
			} catch (java.lang.NullPointerException ex) {
				Log.e("MeridianBrowser", "NullPointer", ex);
			} catch (java.lang.NumberFormatException ex) {
				Log.e("MeridianBrowser", "NumberFormat", ex);
			}
		}
	}


	/**
	 * The old queue browser's receiver is unregistered before the field is overwritten; otherwise
	 * no reference to it would remain to unregister it later. Setup then runs in order: create,
	 * exec, title bar, text filter, context menu, now-playing selection, ad.
	 */
	private void initBrowser() {
		if (mBrowser instanceof CurrentQueueBrowser) {
			((CurrentQueueBrowser) mBrowser)
				.unregisterReceiver(getActivity());
		}
		mBrowser = MeridianBrowser.createBrowser(
			getActivity(), getArguments(), this, getListView());

		try {
			// A NullPointerException from exec is reported as an inaccessible SD card in the
			// title, and the rest of the setup still runs.
			mBrowser.exec();
		} catch (java.lang.NullPointerException ex) {
			getActivity().setTitle("Can't access SD card.");
			Log.e("MeridianBrowser", "NullPointer", ex);
		}
		mBrowser.setupTitleBar(getActivity());
		getListView().setTextFilterEnabled(true);
		// Long presses on list rows now reach onCreateContextMenu below.
		registerForContextMenu(getListView());
		selectNowPlaying();

		AdManager.exec(getActivity(), R.id.adView);
	}

	/**
	 * Moves the list selection to the track that is playing, but only when a queue is ready and
	 * audio is active. File-list and all-songs queues supply their current path and cue queues
	 * their current media path; other queue types or a null path leave the selection alone. The
	 * first row whose path matches exactly is selected. Any NullPointerException is silently
	 * ignored.
	 */
	private void selectNowPlaying() {
		try {
			if (MQueue.isReady()) {
				AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
				if (am.isMusicActive()) {
					MQueue q = MQueue.getCurrentQueue();
					String path = "";
					if (q instanceof FileListMQueue
						||
						q instanceof AllSongsMQueue) {
						path = ((FileListMQueue) q).getCurrentPath();
					} else if (q instanceof CueMQueue) {
						path = ((CueMQueue) q).currentMediaPath();
					} else {
						return;
					}
					if (path == null) return;
					List<? extends MediaInfo> _list = mBrowser.getMediaList();
					for (int i = 0; i < _list.size(); i++) {
						if (path.equals(_list.get(i).getPath())) {
							getListView().requestFocusFromTouch();
							getListView().setSelection(i);
							break;
						}
					}
				}
			}
		} catch (NullPointerException ex) {
		}
	}

	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	private static final int NEW_PLAYLIST = 4095;
	private static final int NEW_PLAYQ = 4097;

	/**
	 * Looks up the MediaStore audio _ID whose DATA column equals mSelectedPath and adds that one
	 * id to the playlist. If no row matches, nothing is added and no message is shown.
	 */
	private void addToPlayList(int _playlistID) {
		Cursor cu = getActivity().getContentResolver().query(
			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			new String[]{MediaStore.Audio.Media._ID},
			MediaStore.Audio.Media.DATA + "=?",
			new String[]{mSelectedPath},
			null);
		if (cu.moveToFirst()) {
			AndroidPlaylistIndex.addToPlaylist(
				getActivity(),
				new int[]{cu.getInt(0)},
				_playlistID);
		}
		cu.close();
	}


	/**
	 * The browser's adapter gets the browser's filter provider, so text filtering on the list
	 * queries through the browser. The title and label are refreshed afterwards.
	 */
	public void setBrowserListAdapter() {
		SimpleCursorAdapter ada = mBrowser.getAdapter();
		ada.setFilterQueryProvider(mBrowser.getFilterQueryProvider());
		setListAdapter(ada);
		setDirBar();
	}

	/**
	 * Assumes the list adapter is a StandardMediaInfoAdapter. CursorAdapter.changeCursor closes
	 * the previous cursor.
	 */
	public void changeAdapterCursor(Cursor _newCursor) {
		try {
			((StandardMediaInfoAdapter) getListAdapter())
				.changeCursor(_newCursor);
		} catch (NullPointerException ex) {
			//getListAdapter() == null
		}
	}

	/**
	 * The label is written only while it is visible; the activity title is always updated,
	 * prefixed through Utils.preAppName.
	 */
	private void setDirBar() {
		getActivity().setTitle(Utils.preAppName(getResources(), mBrowser.getListName()));
		TextView _label = (TextView) getActivity().findViewById(R.id.label_listname);
		if (_label.getVisibility() == TextView.VISIBLE) {
			_label.setText(mBrowser.getListName());
		}
	}

	/**
	 * Plays every audio file under the selected directory. Two empty checks are made: one when no
	 * files are found at all, and one when files exist but none has an audio MIME type. The queue
	 * starts at index 0, the player opens on the first kept path, and the directory is remembered
	 * through Resumer.
	 */
	private void recurPlayDir() {
		ArrayList<String> list = recur_scan(new File(mSelectedPath));
		if (list.size() == 0) {
			Utils.showToast(getActivity(), R.string.no_music_in_dir);
			return;
		}
		// Copied to an array first because the loop below clears and refills the same list.
		String[] final_paths = list.toArray(new String[0]);

		// The cursor is advanced once per path, in step with final_paths, so each getMime() is
		// read for the path at the same index.
		MimeCursor c = new MimeCursor(getActivity(), final_paths);
		list.clear();
		for (String path : final_paths) {
			String mime = c.getMime();
			if (Utils.isAudioDatabasableMime(mime)) {
				list.add(path);
			}
			c.moveToNext();
		}
		c.close();
		if (list.size() == 0) {
			Utils.showToast(getActivity(), R.string.no_music_in_dir);
			return;
		}
		FileListMQueue.load(getActivity(), mSelectedPath, list, 0);
		StandardMusicPlayActivity.launch(
			getActivity(), list.get(0));
		Resumer.setLastDirBrowsed(mSelectedPath, getActivity());
	}

	/**
	 * Depth-first scan that lists each directory's subdirectory contents before its own files,
	 * with both groups sorted by String.compareTo on the name, so uppercase sorts before
	 * lowercase. Example: entries "b.mp3", "A/" and "a.mp3" give the contents of A, then a.mp3,
	 * then b.mp3. When listFiles returns null (not a directory, or unreadable), the result is an
	 * empty list.
	 */
	private ArrayList<String> recur_scan(File dir) {
		ArrayList<String> ret = new ArrayList<String>();
		File[] filelist = dir.listFiles();
		if (filelist == null) return ret;
		ArrayList<File> dirs = new ArrayList<File>();
		ArrayList<File> files = new ArrayList<File>();
		for (File file : filelist) {
			if (file.isDirectory()) {
				dirs.add(file);
			} else if (file.isFile()) {
				files.add(file);
			}
		}
		Comparator<File> comp = new Comparator<File>() {
			public int compare(File o1, File o2) {
				return (o1.getName().compareTo(o2.getName()));
			}
		};
		Collections.sort(dirs, comp);
		Collections.sort(files, comp);

		for (File file : dirs) {
			ret.addAll(recur_scan(file));
		}

		for (File file : files) {
			ret.add(Utils.getPathWorkAround(getActivity(), file));
		}
		return ret;
	}

	/**
	 * Public static and changed to the /mnt form by hideVideo when Utils.isPrefixMNT is true;
	 * after that it keeps the new value for the rest of the process.
	 */
	static public String HIDDEN_DIR = "/sdcard/HiddenVideo/";

	/**
	 * Moves the selected file into HIDDEN_DIR with ".mhv" appended, creating the directory if
	 * needed. It then deletes the video MediaStore row for the old path, passes the new path to
	 * MediaScannerNotifier with a video directory type, and rebuilds the list.
	 */
	private void hideVideo() {
		if (Utils.isPrefixMNT(getActivity())) {
			HIDDEN_DIR = "/mnt/sdcard/HiddenVideo/";
		}
		File dir = new File(HIDDEN_DIR);
		if (!dir.exists()) dir.mkdirs();

		File f = new File(mSelectedPath);
		File dest = new File(HIDDEN_DIR + f.getName() + ".mhv");

		f.renameTo(dest);
		Utils.showToast(getActivity(), R.string.hide_notify);
		//delete from db
		getActivity().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI
			,
			MediaStore.Video.Media.DATA + "=?",
			new String[]{Utils.getPathWorkAround(getActivity(), f)}
		);
		MediaScannerNotifier notifier = new MediaScannerNotifier(getActivity()
			, Utils.getPathWorkAround(getActivity(), dest)
			, "vnd.android.cursor.dir/video");

		initBrowser();

	}


	//context menu
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfoIn) {
		// The position is written both to the field and to MConfig, so it survives a trip to
		// another activity for rerenderBrowser. The path is resolved now because the chosen action
		// runs later.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
		mSelectedPosition = menuInfo.position;
		menu.setHeaderTitle(mBrowser.getMediaList().get(mSelectedPosition).getTitle());
		MConfig.update(getActivity(), KEY_SELECTEDPOSITION, String.valueOf(mSelectedPosition));
		mSelectedPath = mBrowser.getFilePath(mSelectedPosition);

		// The browser adds the items; onContextItemSelected dispatches on their ids.
		mBrowser.onCreateContextMenu(menu, v, menuInfoIn, mSelectedPosition);

	}

	private static final String KEY_SELECTEDPOSITION = "BrowserFragment.mSelectedPosition";

	public boolean onContextItemSelected(MenuItem item) {
		// Ids from 1000000 to 2000000 inclusive carry a playlist id as an offset: 1000042 adds the
		// selected file to playlist 42.
		if (item.getItemId() >= 1000000 && item.getItemId() <= 2000000) {

			addToPlayList(item.getItemId() - 1000000);
			return true;
		}

		switch (item.getItemId()) {
			// These ids are consumed without any action.
			case 1:
			case 3:
				return true;
			case 2: { //ID3 Editor
				// Remembers the file's parent directory through Resumer before opening the editor
				// on the path from Utils.getPathWorkAround.
				File file = new File(mSelectedPath);
				Resumer.setLastDirBrowsed(file.getParent(), getActivity());
				Intent i = new Intent(getActivity(), ID3EditActivity.class);
				i.putExtra("filepath", Utils.getPathWorkAround(getActivity(), file));
				startActivity(i);
				return true;
			}

			case 4: {
				// Asks for confirmation. On yes it stores the parent directory under "last_dir",
				// deletes the file, rebuilds, and selects the row above the deleted one when the
				// position is above 1. Example: deleting row 5 selects row 4, while rows 0 and 1
				// leave the default selection.
				AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
				b.setMessage(R.string.confirm_delete);
				b.setTitle(R.string.delete);
				b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						File file = new File(mSelectedPath);
						MConfig.update(getActivity(), "last_dir", file.getParent());
						Utils.deleteFile(getActivity(), file.getPath());
						initBrowser();
						if (mSelectedPosition > 1)
							getListView().setSelection(mSelectedPosition - 1);
						Utils.showToast(getActivity(), R.string.delete_notify);
					}
				});
				b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				b.show();
				return true;
			}
			case 5: {
				// ringdroid
				try {
					// Sends an EDIT intent for the path to an explicitly named external activity;
					// if it is not installed, a toast is shown through the reusable mToast.
					Intent intent = new Intent("android.intent.action.EDIT",
						Uri.parse(mSelectedPath));
					intent.setClassName("com.ringdroid",
						"com.ringdroid.RingdroidEditActivity");
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					this.showToast("Ringdroid is not installed.");
				}
				return true;
			}

			// Plays the selected directory recursively through recurPlayDir.
			case 13:
				recurPlayDir();
				return true;
			// Both ids play just this file as a one-shot queue and then open the player on it.
			case 6:
			case 19:
				MQueue.oneshot(getActivity(), mSelectedPath);
				StandardMusicPlayActivity.launch(getActivity(), mSelectedPath);
				return true;
			// Opens playlist creation in mode 0; the NEW_PLAYLIST result adds mSelectedPath to the
			// new playlist.
			case 999999: {
				Intent i = new Intent();
				i.setClass(getActivity(), CreatePlaylistActivity.class);
				i.putExtra("mode", 0);
				startActivityForResult(i, NEW_PLAYLIST);
				return true;

			}
			// The NEW_PLAYQ result configures the created queue and adds mSelectedPath to it.
			case 701: {
				Intent i = new Intent();
				i.setClass(getActivity(), CreatePlayQActivity.class);
				startActivityForResult(i, NEW_PLAYQ);
				return true;
			}
			// The MIME type decides which MediaStore table is searched by path. A matching row
			// becomes that table's URI plus "/" and the _ID, so audio id 42 gives the audio
			// EXTERNAL_CONTENT_URI followed by /42. If no row matches, no stream extra is
			// attached. Other MIME types share a file URI. A toast is shown when no app handles
			// the share.
			case 20: {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_SEND);
				String mime = MimeCursor.getSingleMime(getActivity(), mSelectedPath);
				i.setType(mime);
				if (Utils.isAudioDatabasableMime(mime)) {
					Cursor c = getActivity().getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						null,
						MediaStore.Audio.Media.DATA + "=?",
						new String[]{mSelectedPath},
						null);
					if (c.moveToFirst()) {
						i.putExtra(Intent.EXTRA_STREAM,
							Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()
								+ "/" + c.getLong(c.getColumnIndex(MediaStore.Audio.Media._ID))
							));
					}
					c.close();
				} else if (Utils.isVideoMime(mime)) {
					Cursor c = getActivity().getContentResolver().query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						null,
						MediaStore.Video.Media.DATA + "=?",
						new String[]{mSelectedPath},
						null);
					if (c.moveToFirst()) {
						i.putExtra(Intent.EXTRA_STREAM,
							Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()
								+ "/" + c.getLong(c.getColumnIndex(MediaStore.Video.Media._ID))
							));
					}
					c.close();
				} else if (Utils.isImageMime(mime)) {
					Cursor c = getActivity().getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						null,
						MediaStore.Images.Media.DATA + "=?",
						new String[]{mSelectedPath},
						null);
					if (c.moveToFirst()) {
						i.putExtra(Intent.EXTRA_STREAM,
							Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()
								+ "/" + c.getLong(c.getColumnIndex(MediaStore.Images.Media._ID))
							));
					}
					c.close();
				} else {
					i.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(new File(mSelectedPath))
					);
				}
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					Utils.showToast(getActivity(), "No app for sharing.");
				}
				return true;
			}
			case 26: { //Media Detail
				showDetail(mSelectedPath);
				return true;
			}
			case 14: {
				hideVideo();
				return true;
			}
			// Opens the file in the video player as a one-shot queue.
			case 18: {
				Uri uri = Uri.fromFile(new File(mSelectedPath));
				VideoPlayActivity.VQueueManager.oneshot(uri);
				VideoPlayActivity.launch(getActivity(), uri);
				return true;
			}

			case 25:
				mMusicController.insertToCurrentMQueue(mSelectedPath);
				return true;

			// The queue is loaded by the menu item's title, so the title must match the stored
			// queue name.
			case 702: {
				PlayQ queue = PlayQ.Loader.loadForName(
					getActivity(),
					item.getTitle().toString());
				mBrowser.addToPlayQ(queue, mSelectedPath, true);
				return true;
			}

			// Acts only while a PlayQ is being picked, adding to the picker's queue with false
			// where the other additions here pass true.
			case 21: {
				if (PlayQPicker.isPicking()) {
					mBrowser.addToPlayQ(
						PlayQPicker.getPlayQ(),
						mSelectedPath, false);
				}
				return true;
			}
			// Rename dialog, with the input prefilled with the current file name and fully
			// selected so typing replaces it.
			case 22: {
				final File selfile = new File(mSelectedPath);
				final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = inflater.inflate(R.layout.single_line_input, null);
				final EditText _input = (EditText) v.findViewById(R.id.input);
				_input.setText(selfile.getName());
				_input.selectAll();
				b.setView(v);

				b.setTitle(R.string.rename);
				b.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The path and MIME type are read before renaming because the old path no
						// longer exists afterwards. The old MediaStore row is deleted by that
						// path, the new path is handed to MediaScannerNotifier, and the list
						// selection is then adjusted the same way as after a delete.
						String path = Utils.getPathWorkAround(getActivity(), selfile);
						String mime = MimeCursor.getSingleMime(getActivity(), path);

						File newFile = new File(selfile.getParent() + "/" + _input.getText().toString());
						selfile.renameTo(newFile);

						if (Utils.isAudioDatabasableMime(mime)) {
							getActivity().getContentResolver().delete(
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								MediaStore.Audio.Media.DATA + "=?",
								new String[]{path});
						} else if (Utils.isVideoMime(mime)) {
							getActivity().getContentResolver().delete(
								MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
								MediaStore.Video.Media.DATA + "=?",
								new String[]{path});
						}

						MediaScannerNotifier notifier = new MediaScannerNotifier(getActivity()
							, newFile.getPath()
							, mime);

						initBrowser();
						if (mSelectedPosition > 1)
							getListView().setSelection(mSelectedPosition - 1);
						Utils.showToast(getActivity(), R.string.rename_notify);
					}
				});
				b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				b.show();
				return true;
			}
			// Removes the item at the index of the selected path in the picker's queue, then only
			// redraws the rows instead of rebuilding the browser.
			case 23: {
				PlayQ q = PlayQPicker.getPlayQ();
				q.removeItem(
					q.indexOf(mSelectedPath));
				getListView().invalidateViews();
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The current browser fills the options menu.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		mBrowser.makeOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
			case 90:
				return true;
			case 92: {
				mBrowser.editData();
				return true;
			}
			case 91: {
				initBrowser();
				return true;
			}
			case 95: {
				AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = inflater.inflate(R.layout.single_line_input, null);
				final EditText _input = (EditText) v.findViewById(R.id.input);
				_input.setText("rtsp://");

				b.setPositiveButton(R.string.add_url,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							onInputed(_input.getText().toString());
						}
					});
				b.setView(v);
				b.setTitle(R.string.add_url);
				b.show();

				return true;
			}
		}
		return false;
	}

	public void onRating(int which) {
	}


	/**
	 * For NEW_PLAYLIST, the playlist id is the last segment of the returned URI, so ".../17" adds
	 * to playlist 17; a non-numeric segment makes Integer.valueOf throw NumberFormatException. For
	 * NEW_PLAYQ, the queue is loaded by name, given the mode, order and order scope from the
	 * extras, and then receives mSelectedPath.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case NEW_PLAYLIST: {
				if (resultCode == Activity.RESULT_OK) {
					Uri uri = intent.getData();
					if (uri != null) {
						addToPlayList(
							Integer.valueOf(
								uri.getLastPathSegment()));
					}

				}
				break;
			}
			case NEW_PLAYQ: {
				if (resultCode == Activity.RESULT_OK) {
					PlayQ queue = PlayQ.Loader.loadForName(
						getActivity(),
						intent.getExtras().getString("name"));
					queue.setMode(
						intent.getExtras().getInt("mode"));
					queue.setOrder(
						intent.getExtras().getInt("order"));
					queue.setOrderScope(
						intent.getExtras().getInt("order_scope"));

					mBrowser.addToPlayQ(queue, mSelectedPath, true);
				}
				break;
			}
		}
	}


	/**
	 * Builds the text from the file's name, size and parent, then its MIME type. Audio and video
	 * files also get their MediaStore details. DATE_ADDED and DATE_MODIFIED are stored in seconds
	 * and multiplied by 1000 for Date, so 1000 becomes 1000000 ms. Each nonzero audio flag adds
	 * one word, the album art line appears only when a cached path exists, and the video bookmark
	 * is formatted by Utils.MSecToHMMSS. Other types show only the file lines.
	 */
	private void showDetail(String path) {
		File file = new File(path);
		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad.setTitle(R.string.detailed_information);
		StringBuffer buf = new StringBuffer();
		buf.append(new StringBuilder().append("- ").append(file.getName()).append("\n").toString());
		buf.append(new StringBuilder().append("- ").append(Utils.parseFilesize(file.length())).append("\n").toString());
		buf.append(new StringBuilder().append("- ").append(file.getParent()).append("\n").toString());
		buf.append("\n");
		String mime = MimeCursor.getSingleMime(getActivity(), path);
		buf.append(new StringBuilder().append(mime).append("\n").toString());
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		if (Utils.isAudioDatabasableMime(mime)) {
			Cursor c = getActivity().getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null,
				MediaStore.Audio.Media.DATA + "=?",
				new String[]{path},
				null);
			if (c.moveToFirst()) {

				buf.append(new StringBuilder().append("Added: ").append(
					df.format(new Date(c.getLong(
						c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)) * 1000L))).append(
					"\n").toString());
				buf.append(new StringBuilder().append("Modified: ").append(
					df.format(new Date(c.getLong(
						c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)) * 1000L)))
					.append(
						"\n").toString());
				if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) > 0) {
					buf.append("Music  ");
				}
				if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) > 0) {
					buf.append("Ringtone ");
				}
				if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) > 0) {
					buf.append("Notification ");
				}
				if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) > 0) {
					buf.append("Alarm ");
				}
				buf.append("\n");
				String filepath = ArtWorkManager.getCachedAlbumArtPath(
					getActivity(),
					c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
				if (filepath.length() > 0) {
					buf.append(new StringBuilder().append("Album Art Filename: ").append(filepath)
						.append(
							"\n").toString());
				}
			}
			c.close();
		} else if (Utils.isVideoMime(mime)) {
			Cursor c = getActivity().getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				null,
				MediaStore.Video.Media.DATA + "=?",
				new String[]{path},
				null);
			if (c.moveToFirst()) {

				buf.append(new StringBuilder().append("Added: ").append(
					df.format(new Date(c.getLong(
						c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)) * 1000L))).append(
					"\n").toString());
				buf.append(new StringBuilder().append("Modified: ").append(
					df.format(new Date(c.getLong(
						c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED)) * 1000L)))
					.append(
						"\n").toString());
				buf.append(new StringBuilder().append("Bookmark: ").append(Utils.MSecToHMMSS(c.getInt(
					c.getColumnIndexOrThrow(MediaStore.Video.Media.BOOKMARK)))).append(
					"\n").toString());
			}
			c.close();
		}
		ad.setMessage(buf.toString());
		ad.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ad.create().show();

	}

	/**
	 * One Toast is reused, so a new message replaces the one showing instead of queueing behind
	 * it.
	 */
	private void showToast(String mes) {
		if (mToast == null) {
			mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
		}
		mToast.setText(mes);
		mToast.show();
	}

	/**
	 * Adds the URL to the PlayQ named after the current list, then re-runs the browser and redraws
	 * the rows so the new entry shows.
	 */
	public void onInputed(CharSequence message) {
		PlayQ queue = PlayQ.Loader.loadForName(
			getActivity(),
			mBrowser.getListName());
		queue.addRemoteAddress(Uri.parse(String.valueOf(message)));

		Utils.showToast(getActivity(), R.string.added_to_playq);
		mBrowser.exec();
		getListView().invalidateViews();
	}

	/**
	 * A progress of 0 only shows or hides the working layout. Any other value only updates the
	 * text, so 45 gives the working string followed by "...45%", and visibility stays as it was.
	 */
	public void setWorking(boolean show, int progress) {
		LinearLayout workingLayout = (LinearLayout) getActivity().findViewById(R.id.working);
		if (progress == 0) {
			if (show) {
				workingLayout.setVisibility(View.VISIBLE);
			} else {
				workingLayout.setVisibility(View.GONE);
			}
		} else {
			TextView t = (TextView) getActivity().findViewById(R.id.working_text);
			t.setText(new StringBuilder().append(getString(R.string.working)).append(
				"...").append(progress).append("%").toString());
		}
	}

	/**
	 * Browsers register their receivers on the host activity through this callback.
	 * CurrentQueueBrowser's receiver is unregistered when initBrowser replaces it and in onDestroy.
	 */
	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		return getActivity().registerReceiver(receiver, intentFilter);
	}

	/**
	 * Delegates to the current browser, so it needs initBrowser to have run first.
	 */
	public int getType() {
		return mBrowser.getType();
	}

	public void finish() {
		getActivity().finish();
	}
}
