package org.taltalix.romulus.meridian.toolkit;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.taltalix.romulus.internet.SearchAlbumArtActivity;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.ArtWorkManager;
import org.taltalix.romulus.meridian.core.Utils;

/**
 * Lists the albums that have no art, neither a picture file nor one in the tag of their first
 * song. A click searches the web for the album's art; the search screen saves the picture chosen.
 */
public class DLMissingArtsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private static final int SEARCH_ART = 1;

	private ArrayAdapter<String> mAdapter;
	/** Per row: album, artist, folder of its first song. */
	private final ArrayList<String[]> mAlbums = new ArrayList<String[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.download_missing_album_arts);
		FrameLayout frame = new FrameLayout(this);
		ListView lv = new ListView(this);
		TextView empty = new TextView(this);
		empty.setText(R.string.no_missing_art);
		frame.addView(lv);
		frame.addView(empty);
		lv.setEmptyView(empty);
		setContentView(frame);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
		load();
	}

	private void load() {
		new AsyncTask<Void, Void, ArrayList<String[]>>() {
			@Override
			protected ArrayList<String[]> doInBackground(Void... params) {
				return findMissing();
			}

			@Override
			protected void onPostExecute(ArrayList<String[]> albums) {
				mAlbums.clear();
				mAlbums.addAll(albums);
				mAdapter.clear();
				for (String[] a : albums) {
					mAdapter.add(a[0]);
				}
			}
		}.execute();
	}

	/** The albums without art, with the artist and folder of each album's first song. */
	ArrayList<String[]> findMissing() {
		ArrayList<String[]> ret = new ArrayList<String[]>();
		Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA },
				null, null, MediaStore.Audio.Media.ALBUM);
		if (c == null) {
			return ret;
		}
		HashSet<String> seen = new HashSet<String>();
		while (c.moveToNext()) {
			String album = c.getString(0);
			String path = c.getString(2);
			if (album == null || path == null || !seen.add(album)) {
				continue;
			}
			File f = new File(path);
			if (!ArtWorkManager.hasCustomizedArtwork(album, f.getParent()) && ArtWorkManager.getArtworkInTag(f) == null) {
				ret.add(new String[] { album, c.getString(1), f.getParent() });
			}
		}
		c.close();
		return ret;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String[] album = mAlbums.get(position);
		Intent intent = new Intent(this, SearchAlbumArtActivity.class);
		intent.setData(SearchAlbumArtActivity.getRequestUri(album[0], album[1]));
		intent.putExtra("album_name", album[0]);
		intent.putExtra("parent_path", album[2]);
		startActivityForResult(intent, SEARCH_ART);
	}

	/** The search screen saves the art itself and answers OK with its url; the list is read again. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SEARCH_ART && resultCode == RESULT_OK) {
			Utils.showToast(this, R.string.art_saved);
			load();
		}
	}
}
