package org.taltalix.romulus.meridian;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays one video, a file or a stream, in the platform VideoView.
 */
public class VideoPlayActivity extends AppCompatActivity {
	private VideoView mVideoView;

	public static void launch(Context ctx, Uri uri) {
		Intent i = new Intent(ctx, VideoPlayActivity.class);
		i.setData(uri);
		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVideoView = new VideoView(this);
		setContentView(mVideoView);
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setVideoURI(getIntent().getData());
		mVideoView.start();
	}
}
