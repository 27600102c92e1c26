/*
 * Edits the tags of several audio files at once. A background task reads the intent's path list
 * into a MultipleTagEssence and fills the shared fields, and saving writes the edited fields back
 * to every file on another background task. Loading must finish before save or setArtwork, because
 * both use mEssence. Fields left empty or still showing the "various" placeholder are skipped on
 * save, so each file keeps its own value there. After saving, every file is handed to the media
 * scanner together with the listener given to save.
 */
package tw.norlara.meridian.tagger.core;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.images.Artwork;

import org.taltalix.ro.taglib.MediaScannerNotifier;
import org.taltalix.romulus.meridian.ApplicationInstance;

import tw.norlara.common.SLog;

public class MultipleTagEditFragment extends TagEditFragment {
	
	public static final String EXTRA_MULTIPLE = "multiple_paths";
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {
			// Only exceptions thrown while starting the task land in this catch, which shows a
			// toast and closes the activity. The loading itself runs later on a worker thread.
			new LoadingTask().execute(getActivity().getIntent().getStringArrayExtra(EXTRA_MULTIPLE));
		} catch (NullPointerException e) {
			Toast.makeText(getActivity(), "No data", Toast.LENGTH_LONG).show();
			getActivity().finish();
		}
	}
	
	/**
	 * Stays null until LoadingTask.onPostExecute stores a loaded essence.
	 */
	private MultipleTagEssence mEssence;

	@Override
    public void onSaveInstanceState(Bundle outState) {
        // Keep the saved state non-empty
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
	
	@Override
	protected void setListener() {
		super.setListener();
		
		for (int i : mTextFields) {
			((TextView)getActivity().findViewById(i)).addTextChangedListener(mChangeMadeListener);
		}
		
		((ImageButton)getActivity().findViewById(R.id.use_filename)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Strips the text after the last dot, so "song.mp3" gives "song"; a name with no
				// dot is used whole.
				String n = mEssence.getName();
				int lastdot = n.lastIndexOf('.');
				if (lastdot >= 0)
					n = n.substring(0, lastdot);
				
				((TextView)getActivity().findViewById(R.id.title)).setText(n);
			}
			
		});
	}
	
	@Override
	public void save(MediaScannerNotifier.ScanCompletedListener listener) {
		// mEssence is still null if loading has not finished, so nothing is written.
		if (mEssence == null) {
			Toast.makeText(getActivity(), R.string.error_writing, Toast.LENGTH_LONG).show();
			return;
		}

		// Kept so SavingTask.onPostExecute can give it to the media scanner for every file.
		mSavedListener = listener;
		// Texts are read here on the UI thread. SavingTask expects them in the order title,
		// artist, album, genre, composer, comment, track.
		new SavingTask().execute(getTexts());
	}

	@Override
	protected void setArtwork(Artwork art) {
		// Only the first artwork slot is used, and it is later applied to every file.
		if (mEssence.artworks.size() == 0)
			mEssence.artworks.add(art);
		else
			mEssence.artworks.set(0, art);
	}
	
	class LoadingTask extends AsyncTask<String, Void, MultipleTagEssence> {
		
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading, true));
		}

		@Override
		protected MultipleTagEssence doInBackground(String... params) {
			return new MultipleTagEssence(params);
		}
		
		@Override
		protected void onPostExecute(MultipleTagEssence tag) {
			if (tag != null) {
				mEssence = tag;
				((TextView)getActivity().findViewById(R.id.dir)).setText(tag.getParent());
				((TextView)getActivity().findViewById(R.id.filename)).setText(tag.getName());

				// Fields are filled before setListener attaches the change listeners, so the
				// loaded values do not register as user edits.
				setTagData(tag);
			}
			
			setListener();
			
			// Hidden because one file name cannot serve as the title for several files.
			getActivity().findViewById(R.id.use_filename).setVisibility(View.GONE);
			
			mProgressDialog.dismiss();
		}
		
	}
	
	/**
	 * Takes the field texts, read on the UI thread, and answers whether every file was written.
	 */
	class SavingTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.saving, true));
		}

		@Override
		protected Boolean doInBackground(String... texts) {
			prepareSave();
			
			boolean written = true;
			// Files are processed in list order. A read failure or a rejected field returns false
			// at once, which leaves earlier files written and later ones untouched. A failed
			// commit only records false, and the loop moves on to the next file.
			for (File file : mEssence.files) {
				
				// Load the file
				final AudioFile f;
				try {
					f  = AudioFileIO.read(file);
				} catch (CannotReadException e) {
					SLog.e("Error while writing file", e);
					return false;
				} catch (IOException e) {
					SLog.e("Error while writing file", e);
					return false;
				} catch (TagException e) {
					SLog.e("Error while writing file", e);
					return false;
				} catch (ReadOnlyFileException e) {
					SLog.e("Error while writing file", e);
					return false;
				} catch (InvalidAudioFrameException e) {
					SLog.e("Error while writing file", e);
					return false;
				}
	
				// Write tag data
				final Tag tag = f.getTagOrCreateDefault();
				try {
					String tmp;
					// For example, if the loaded titles differed, the title field shows this
					// placeholder and no title is written. If the user types "Live" instead, every
					// file gets "Live".
					final String various = ApplicationInstance.getContext().getString(R.string.various_fields);
					
					tmp = texts[0];
					if (tmp.length() > 0 && !tmp.equals(various))
						tag.setField(FieldKey.TITLE, tmp);
					
					tmp = texts[1];
					if (tmp.length() > 0 && !tmp.equals(various))
						tag.setField(FieldKey.ARTIST, tmp);
					
					tmp = texts[2];
					if (tmp.length() > 0 && !tmp.equals(various))
						tag.setField(FieldKey.ALBUM, tmp);
						
					tmp = texts[3];
					if (tmp.length() > 0 && !tmp.equals(various))
						tag.setField(FieldKey.GENRE, tmp);
					
					tmp = texts[4];
					if (tmp.length() > 0 && !tmp.equals(various))
						tag.setField(FieldKey.COMPOSER, tmp);
					
					tmp = texts[5];
					if (tmp.length() > 0 && !tmp.equals(various))
						try {
							tag.setField(FieldKey.COMMENT, tmp);
						} catch (UnsupportedOperationException e) {
							// Some tag formats don't support comments
						}
					
					tmp = texts[6];
					// Track text is written as typed, with no number check here.
					if (tmp.length() > 0 && !tmp.equals(various))
						tag.setField(FieldKey.TRACK, tmp);
					
					// The same artwork is written into each file's tag.
					if (mEssence.artworks.size() > 0)
						setArtworkToTag(tag, mEssence.artworks.get(0), file.getPath());
				} catch (KeyNotFoundException e) {
					// A field the format rejects ends the save the same way, before this file is
					// written.
					SLog.e("Can't write", e);
					return false;
				} catch (FieldDataInvalidException e) {
					SLog.e("Can't write", e);
					return false;
				}
				
				try {
					// setTag and commit write to disk; CannotWriteException is the only failure
					// caught at this step.
					f.setTag(tag);
					f.commit();
				} catch (CannotWriteException e) {
					SLog.e("Can't write", e);
					written = false;
				}
			}
			
			return written;
		}
		
		@Override
		protected void onPostExecute(Boolean written) {
			// Both outcomes go on to dismiss the dialog and rescan all files, so the listener is
			// reached even after a failed save.
			if (written)
				Toast.makeText(getActivity(), R.string.updated, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(getActivity(), R.string.error_writing, Toast.LENGTH_LONG).show();
			mProgressDialog.dismiss();
			
			for (File f : mEssence.files) {
				// Each file gets its own notifier, with the audio directory MIME type.
				new MediaScannerNotifier(getActivity(), f.getPath(), "vnd.android.cursor.dir/audio", mSavedListener);
			}
		}
		
	}

}
