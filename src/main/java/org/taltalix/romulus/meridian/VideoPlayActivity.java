package org.taltalix.romulus.meridian;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import org.taltalix.romulus.meridian.chain.ChainFrame;
import org.taltalix.romulus.meridian.chain.VChain;
import org.taltalix.romulus.meridian.core.Resumer;
import org.taltalix.romulus.meridian.fragment.medialist.CurrentVChainFragment;
import org.taltalix.romulus.meridian.playq.PlayQ;

import tw.norlara.common.SLog;

/**
 * Plays the videos of a chain, a file or a stream each, in the platform VideoView. Local files
 * resume from their MediaStore bookmark, and the end of one moves on through the chain.
 */
public class VideoPlayActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener {
	public static final String EXTRA_FRAME = "frame";
	public static final String EXTRA_POSITION = "position";
	private static final int MENU_CURRENT_CHAIN = 1;

	private VideoView mVideoView;
	private VChain mChain;
	private Uri mUri;

	/**
	 * Plays one address alone, as the open-URL dialog hands it.
	 */
	public static void launch(Context ctx, Uri uri) {
		ctx.startActivity(newIntent(ctx, VChain.oneshot(uri), uri, -1));
	}

	public static void launch(ChainFrame frame, Uri uri) {
		launch(frame, uri, -1);
	}

	/**
	 * Starts from the application context. A position below 0 resumes from the bookmark.
	 */
	public static void launch(ChainFrame frame, Uri uri, int position) {
		final Context ctx = ApplicationInstance.getContext();
		final Intent i = newIntent(ctx, frame, uri, position);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(i);
	}

	private static Intent newIntent(Context ctx, ChainFrame frame, Uri uri, int position) {
		final Intent i = new Intent(ctx, VideoPlayActivity.class);
		i.setData(uri);
		i.putExtra(EXTRA_FRAME, frame);
		i.putExtra(EXTRA_POSITION, position);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_play);
		mVideoView = findViewById(R.id.video);
		final MediaController mc = new MediaController(this);
		mc.setPrevNextListeners(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prev();
			}
		});
		mVideoView.setMediaController(mc);
		mVideoView.setOnCompletionListener(this);

		final Intent i = getIntent();
		ChainFrame frame = i.getParcelableExtra(EXTRA_FRAME);
		if (frame == null) frame = VChain.oneshot(i.getData());
		mChain = new VChain(frame);
		mChain.moveToUri(i.getData());
		play(i.getData(), i.getIntExtra(EXTRA_POSITION, -1));
	}

	/**
	 * A position below 0 takes the file's bookmark, or the start.
	 */
	private void play(Uri uri, int position) {
		mUri = uri;
		Resumer.setLastVideoUri(uri);
		mVideoView.setVideoURI(uri);
		if (position < 0) position = readBookmark(uri);
		if (position > 0) mVideoView.seekTo(position);
		mVideoView.start();
	}

	public void next() {
		moveOn(mChain.next());
	}

	public void prev() {
		moveOn(mChain.prev());
	}

	/**
	 * Plays the chain's choice; null (past the end without repeat) closes the player.
	 */
	private void moveOn(Uri uri) {
		writeBookmark(mUri, mVideoView.getCurrentPosition());
		if (uri == null) {
			finish();
			return;
		}
		play(uri, -1);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A video watched to its end starts over next time.
		writeBookmark(mUri, 0);
		final Uri next = mChain.next();
		if (next == null) {
			// Nothing is left for onPause to bookmark.
			mUri = null;
			finish();
			return;
		}
		play(next, -1);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mUri == null) return;
		final int pos = mVideoView.getCurrentPosition();
		writeBookmark(mUri, pos);
		if (mChain.isPlayQ(this)) {
			final PlayQ q = PlayQ.load(mChain.getChainUri());
			if (q == null) {
				SLog.e("Can't find PlayQ, uri=" + mChain.getChainUri());
				return;
			}
			q.setLastPlayed(mUri);
			q.setLastPlayedTime(pos);
			q.save();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_CURRENT_CHAIN, 0, R.string.current_vchain);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_CURRENT_CHAIN) {
			SingleFragmentActivity.launch(CurrentVChainFragment.class, null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The bookmark column of the file's MediaStore row; 0 for streams and files not in it.
	 */
	private int readBookmark(Uri uri) {
		if (!"file".equals(uri.getScheme())) return 0;
		final Cursor c = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[]{ MediaStore.Video.Media.BOOKMARK },
				MediaStore.Video.Media.DATA + "=?", new String[]{ uri.getPath() }, null);
		if (c == null) return 0;
		int pos = 0;
		if (c.moveToFirst()) pos = c.getInt(0);
		c.close();
		return pos;
	}

	private void writeBookmark(Uri uri, int position) {
		if (uri == null || !"file".equals(uri.getScheme())) return;
		final ContentValues cv = new ContentValues();
		cv.put(MediaStore.Video.Media.BOOKMARK, position);
		getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv,
				MediaStore.Video.Media.DATA + "=?", new String[]{ uri.getPath() });
	}
}
