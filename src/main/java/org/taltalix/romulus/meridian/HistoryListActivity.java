package org.taltalix.romulus.meridian;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.taltalix.romulus.meridian.chain.MChain;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.musicactv.MusicPlayActivity;
import org.taltalix.romulus.meridian.playq.PlayQ;

/**
 * The history tab's own screen, which the main screen starts instead of filling its content pane.
 * It lists what the player already records as played, most recent first: the saved chain (the
 * list played last) and each PlayQ with a last-played item, ordered by when its file was last
 * saved. A click resumes the row.
 */
public class HistoryListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	private static final String TITLE = "title";
	private static final String DESC = "desc";
	private static final String TIME = "time";
	private static final String PLAYQ = "playq";
	private static final String CHAIN = "chain";

	private final List<HashMap<String, Object>> mRows = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.history);
		FrameLayout frame = new FrameLayout(this);
		ListView lv = new ListView(this);
		TextView empty = new TextView(this);
		empty.setText(R.string.history_empty);
		frame.addView(lv);
		frame.addView(empty);
		lv.setEmptyView(empty);
		setContentView(frame);
		mAdapter = new SimpleAdapter(this, mRows, android.R.layout.simple_list_item_2,
				new String[] { TITLE, DESC }, new int[] { android.R.id.text1, android.R.id.text2 });
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		new AsyncTask<Void, Void, List<HashMap<String, Object>>>() {
			@Override
			protected List<HashMap<String, Object>> doInBackground(Void... params) {
				return readHistory();
			}

			@Override
			protected void onPostExecute(List<HashMap<String, Object>> rows) {
				mRows.clear();
				mRows.addAll(rows);
				mAdapter.notifyDataSetChanged();
			}
		}.execute();
	}

	/** The rows, most recent first. */
	List<HashMap<String, Object>> readHistory() {
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		List<PlayQ> qs = new ArrayList<PlayQ>(PlayQ.listNonAudioBookPlayQs());
		qs.addAll(PlayQ.listAudioBookPlayQs());
		for (PlayQ q : qs) {
			if (q == null || q.getLastPlayed() == null) {
				continue;
			}
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put(TITLE, q.getName());
			row.put(DESC, Utils.MSecToHMMSS(q.getLastPlayedTime()) + " - " + new File(q.getLastPlayed().getPath()).getName());
			// A queue file is saved again each time its play stops, so its time is when it was last played.
			Uri uri = q.getUri();
			row.put(TIME, "file".equals(uri.getScheme()) ? new File(uri.getPath()).lastModified() : 0L);
			row.put(PLAYQ, q);
			rows.add(row);
		}
		Collections.sort(rows, new Comparator<HashMap<String, Object>>() {
			@Override
			public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
				return Long.compare((Long) b.get(TIME), (Long) a.get(TIME));
			}
		});

		// The saved chain is the list played last. A PlayQ's chain is that PlayQ's row, moved first.
		if (MChain.isStored(this)) {
			MChain chain = MChain.readSavedChain(this);
			if (chain != null) {
				Uri chainUri = chain.getQueueUri();
				if ("playq".equals(chainUri.getScheme()) || "audiobook".equals(chainUri.getScheme())) {
					for (HashMap<String, Object> row : rows) {
						if (((PlayQ) row.get(PLAYQ)).getUri().toString().equals(chainUri.getSchemeSpecificPart())) {
							rows.remove(row);
							rows.add(0, row);
							break;
						}
					}
				} else if (chain.getSize() > 0) {
					HashMap<String, Object> row = new HashMap<String, Object>();
					row.put(TITLE, chain.getName());
					row.put(DESC, Utils.MSecToHMMSS((int) MChain.getPausedPosition()) + " - " + new File(chain.getCurrentUri().getPath()).getName());
					row.put(CHAIN, chain);
					rows.add(0, row);
				}
			}
		}
		return rows;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, Object> row = mRows.get(position);
		if (row.get(PLAYQ) != null) {
			((PlayQ) row.get(PLAYQ)).resumePlay();
		} else {
			MChain chain = (MChain) row.get(CHAIN);
			MusicPlayActivity.launch(this, chain.getFrame(), chain.getCurrentUri());
		}
	}
}
