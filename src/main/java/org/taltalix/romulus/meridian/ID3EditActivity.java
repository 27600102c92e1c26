package org.taltalix.romulus.meridian;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.taltalix.ro.taglib.MediaScannerNotifier;

import tw.norlara.meridian.tagger.core.SingleTagEditFragment;

/**
 * Edits the tags of the file given as the intent's data (a file Uri). Save writes the tags and,
 * once the file is rescanned, ends with RESULT_OK.
 */
public class ID3EditActivity extends AppCompatActivity {
	private static final String TAG_EDITOR = "tag_editor";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_edit);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(new SingleTagEditFragment(), TAG_EDITOR).commit();
		}

		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SingleTagEditFragment f = (SingleTagEditFragment) getSupportFragmentManager().findFragmentByTag(TAG_EDITOR);
				f.save(new MediaScannerNotifier.ScanCompletedListener() {
					@Override
					public void onComplete(Uri uri) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setResult(RESULT_OK);
								finish();
							}
						});
					}
				});
			}
		});
	}
}
