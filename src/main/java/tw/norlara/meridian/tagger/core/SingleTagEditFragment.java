/*
 * Loads the tags of one audio file, named by the hosting activity's intent data, into the edit
 * screen and writes the edited fields back to that file. onActivityCreated starts LoadingTask,
 * which builds a SingleTagEssence off the UI thread, then fills the folder, filename and tag
 * views, shows artwork and attaches the listeners. save hands a snapshot of the field texts to
 * SavingTask, which rereads the file, sets or deletes each field, commits, reports the result in a
 * toast and notifies the media scanner with the listener it was given. mEssence is the shared
 * state: it is set only when loading finishes, and save and setArtwork return early while it is
 * null.
 */
package tw.norlara.meridian.tagger.core;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.taltalix.ro.taglib.MediaScannerNotifier;
import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.ArtWorkManager;
import org.taltalix.romulus.meridian.core.Utils;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.images.Artwork;

import tw.norlara.common.SLog;

public class SingleTagEditFragment extends TagEditFragment {
	
	/**
	 * Assigned on the UI thread by LoadingTask.onPostExecute; null until the file has been read.
	 */
	private SingleTagEssence mEssence;
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {
			// A missing intent URI makes this line throw NullPointerException, which the catch
			// turns into a toast and closes the activity.
			new LoadingTask().execute(getActivity().getIntent().getData().getPath());
		} catch (NullPointerException e) {
			Toast.makeText(getActivity(), "No data", Toast.LENGTH_LONG).show();
			getActivity().finish();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		/*
		 * Dummy entry as a workaround for platform bug 19917, so that the
		 * saved state is not left empty.
		 */
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		
		super.onSaveInstanceState(outState);
	}
		
    @Override
    public void save(MediaScannerNotifier.ScanCompletedListener listener) {
    	if (mEssence == null) {
			Toast.makeText(getActivity(), R.string.error_writing, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Kept on the fragment so SavingTask.onPostExecute can pass it to the media scanner
		// notifier after the write.
		mSavedListener = listener;
		
		// getTexts() runs here on the UI thread, so the background task works on a snapshot.
		// SavingTask reads indexes 0 to 6 as title, artist, album, genre, composer, comment and
		// track.
		new SavingTask().execute(getTexts());
    }
    
    @Override
    protected void setListener() {
    	super.setListener();
    	
    	// Each field in mTextFields reports edits to mChangeMadeListener.
    	for (int id : mTextFields) {
    		((TextView) getActivity().findViewById(id)).addTextChangedListener(mChangeMadeListener);
    	}
    	
    	((ImageButton) getActivity().findViewById(R.id.use_filename)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = mEssence.getName();
				// Only the last extension is removed: "01 Song.live.mp3" becomes "01 Song.live". A
				// name with no period is used whole.
				int lastPeriodIndex = title.lastIndexOf('.');
				if (lastPeriodIndex >= 0) {
					title = title.substring(0, lastPeriodIndex);
				}
				TextView titleTextView = (TextView) getActivity().findViewById(R.id.title);
				titleTextView.setText(title);
			}
		});
	}
    
    public SingleTagEssence getTagData() {
    	return mEssence;
    }
    
    public String getName() {
    	return mEssence.getName();
    }
    
    @Override
    protected void setArtwork(Artwork art) {
    	// Ignores the picture when no file has been loaded or the loaded data has no artwork list.
    	if (mEssence == null || mEssence.artworks == null) {
    		return;
    	}
    	// Only the first artwork slot is ever edited. An empty list gains the picture; otherwise
    	// slot 0 is replaced and any later pictures stay as read.
    	if (mEssence.artworks.size() == 0) {
    		mEssence.artworks.add(art);
    	} else {
    		mEssence.artworks.set(0, art);
    	}
    }
    
    /**
     * Takes the field texts, read on the UI thread, and answers null on success or the error to
     * show.
     */
    class SavingTask extends AsyncTask<String, Void, String> {
    	@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.saving, true));
		}
    	
		@Override
		protected String doInBackground(String... texts) {
			// What a failure before the commit reports.
			final String error = ApplicationInstance.getContext().getString(R.string.error_writing);
			AudioFile f;
			try {
				// The file is read again here instead of reusing the load-time tag, so the save
				// starts from what is on disk now.
				f = AudioFileIO.read(mEssence.getFile());
			} catch (CannotReadException e) {
				SLog.e("Error while writing file", e);
				return error;
			} catch (IOException e) {
				SLog.e("Error while writing file", e);
				return error;
			} catch (TagException e) {
				SLog.e("Error while writing file", e);
				return error;
			} catch (ReadOnlyFileException e) {
				SLog.e("Error while writing file", e);
				return error;
			} catch (InvalidAudioFrameException e) {
				SLog.e("Error while writing file", e);
				return error;
			} catch (OutOfMemoryError e) {
				SLog.e("Error while writing file", e);
				return error;
			}
			
			/*
			 * Prefer the ID3v2.4 tag for MP3 files; otherwise use the file's
			 * tag, or a default one if it has none.
			 */
			Tag tag;
			if (f instanceof MP3File) {
				tag = ((MP3File) f).getID3v2TagAsv24();
			} else {
				tag = null;
			}
			if (tag == null) {
				tag = f.getTagOrCreateDefault();
			}
			
			// Assign values to tag elements platform-independently
			prepareSave();
			
			try {
				// Title
				String title = texts[0];
				// Every field follows one rule: non-empty text is set, and empty text deletes the
				// field, so clearing a box removes it from the tag instead of writing an empty
				// value.
				if (title.length() > 0) {
					tag.setField(FieldKey.TITLE, title);
				} else {
					tag.deleteField(FieldKey.TITLE);
				}
				
				// Artist
				String artist = texts[1];
				if (artist.length() > 0) {
					tag.setField(FieldKey.ARTIST, artist);
				} else {
					tag.deleteField(FieldKey.ARTIST);
				}
				
				// Album
				String album = texts[2];
				if (album.length() > 0) {
					tag.setField(FieldKey.ALBUM, album);
				} else {
					tag.deleteField(FieldKey.ALBUM);
				}
				
				// Genre
				String genre = texts[3];
				if (genre.length() > 0) {
					tag.setField(FieldKey.GENRE, genre);
				} else {
					tag.deleteField(FieldKey.GENRE);
				}
				
				// Composer
				try {
					// Any composer failure is only logged, so a format without that field still
					// saves the rest.
					String composer = texts[4];
					if (composer.length() > 0) {
						tag.setField(FieldKey.COMPOSER, composer);
					} else {
						tag.deleteField(FieldKey.COMPOSER);
					}
				} catch (Exception e) {
					SLog.w("Can't write composer", e);
				}
				
				// Comment
				String comment = texts[5];
				try {
					if (comment.length() > 0) {
						tag.setField(FieldKey.COMMENT, comment);
					} else {
						tag.deleteField(FieldKey.COMMENT);
					}
				} catch (UnsupportedOperationException e) {
					// The format doesn't support comments
				}
				
				// Track
				String track = texts[6];
				if (track.length() > 0) {
					try {
						// When the number can't be parsed, the track field is deleted instead of
						// kept, and the save goes on.
						tag.setField(FieldKey.TRACK, track);
					} catch (java.lang.NumberFormatException e) {
						// For odd formats like "2/5"
						tag.deleteField(FieldKey.TRACK);
					}
				} else {
					tag.deleteField(FieldKey.TRACK);
				}
				
				// Art
				if (mEssence.artworks.size() > 0) {
					// Only the first artwork in mEssence is written, together with the audio
					// file's path.
					setArtworkToTag(tag, mEssence.artworks.get(0), mEssence.getFile().getPath());
				}
			} catch (KeyNotFoundException e) {
				// This is thrown when the format doesn't have the key. Nothing is written then.
				SLog.e("Can't write", e);
				// Key and data failures return before commit, so the file on disk is left
				// unchanged.
				return error;
			} catch (FieldDataInvalidException e) {
				// If the field is not set properly
				SLog.e("Can't write", e);
				return error;
			}
			
			// All done!
			try {
				// setTag attaches the tag chosen above, which may be a freshly created default,
				// before commit writes the file.
				f.setTag(tag);
				f.commit();
			} catch (CannotWriteException e) {
				SLog.e("Can't write", e);

				/* 
				 * CannotWriteException's message contains internal error 
				 * messages from the library, so get it and return it. 
				 */
				return e.getMessage();
			} catch (OutOfMemoryError e) {
				SLog.e("Can't write", e);
				
				return e.getMessage();
			}
			
			// null is the success signal that onPostExecute checks.
			return null;
		}
		
		@Override
		protected void onPostExecute(String err) {
			if (err == null) { // Success!
				Toast.makeText(getActivity(), R.string.updated, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
			}
			mProgressDialog.dismiss();
			
			// The scanner is notified whether or not the write succeeded, and it receives
			// mSavedListener.
			new MediaScannerNotifier(mEssence.getPath(), 
					"vnd.android.cursor.dir/audio", mSavedListener);
		}
    }
	
	/**
	 * Reads the tags off the UI thread from the path passed to execute, then fills the views on
	 * the UI thread.
	 */
	class LoadingTask extends AsyncTask<String, Void, SingleTagEssence> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading, true));
		}

		@Override
		protected SingleTagEssence doInBackground(String... params) {
			File f = new File(params[0]);
			// The constructor logs read failures instead of throwing, so an unreadable file still
			// yields an object that has no tag values set.
			return new SingleTagEssence(f);
		}
		
		@Override
		protected void onPostExecute(SingleTagEssence tag) {
			if (tag != null) {
				mEssence = tag;
				
				// Assign basic information
				// Dir
				TextView view = (TextView) getActivity().findViewById(R.id.dir);
				view.setText(tag.getParent());
				
				// Filename
				view = (TextView) getActivity().findViewById(R.id.filename);
				view.setText(tag.getName());
				
				setTagData(tag);
				
				// Art
				renderArt(tag);
			}
			// Listeners are added only after setTagData has filled the fields, so filling them is
			// not reported as a user change.
			setListener();
			mProgressDialog.dismiss();
		}

		/**
		 * Shows the first artwork it can find and returns at the first source that yields a
		 * bitmap. The sources are tried in order: a decodable picture in the tag, a customized
		 * artwork from ArtWorkManager, then the media store's album art. Failing all three, it
		 * shows the unknown-album drawable and the no_art text.
		 */
		private void renderArt(SingleTagEssence tag) {
			try {
				List<Artwork> arts = tag.artworks;
				if (arts.size() > 0) {
					// First art
					for (Artwork art : arts) {
						try {
							byte[] data = art.getBinaryData();
							// Skips pictures held without bytes; the loop continues until one
							// decodes.
							if (data == null) { // Not binary
								continue;
							}
							
							// Display art
							Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
							if (bm != null) {
								((ImageView) getActivity().findViewById(R.id.art)).setImageBitmap(bm);
								
								// Art information
								String info = getString(R.string.in_tag);
								
								// Mime type
								String mime = art.getMimeType();
								// The info text puts caption, MIME type, width x height such as
								// "640x480", size and description on separate lines.
								info += "\n" + mime;
								
								// Dimension
								String dim = bm.getWidth() + "x" + bm.getHeight();
								info += "\n" + dim;
								
								// Size
								String size = Utils.parseFilesize(data.length);
								info += "\n" + size;
								
								// Description
								String desc = art.getDescription();
								info += "\n" + desc;
								info += "\n";
								((TextView) getActivity().findViewById(R.id.art_info)).setText(info);
								
								return;
							}
						} catch (OutOfMemoryError e) {
							// A picture too large to decode is logged and the next one is tried.
							SLog.e("OutOfMemory when decoding art in tag", e);
						}
					}
				}
				
				// Try Meridian's customized artwork
				String albumName = "";
				// -1 stays when the media store query finds no row, and that value also skips the
				// database fallback below.
				int albumId = -1;
				Cursor query = getActivity().getContentResolver().
						query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
								new String[] { 
									"album_id", 
									"album" 
								}, 
								"_data=?", new String[] { tag.getPath() }, null);
				// The query matches _data against the exact path, so the file must be indexed
				// under that path for album id and name to be found.
				if(query != null) {
					if(query.moveToFirst()) { 
						albumId = query.getInt(0);
						albumName = query.getString(1);
		            }
					query.close();    
				}
				
				if (ArtWorkManager.hasCustomizedArtwork(albumName, 
						tag.getParent())) {
					ArtWorkManager.BitmapSourceWrapper customized = ArtWorkManager.getCustomizedArtwork(
							getActivity(), albumName, albumId, tag.getPath());
					if (customized != null && customized.bitmap != null && customized.source != null) {
						Bitmap bm = customized.bitmap;
						String name = customized.source.getName();
						((ImageView) getActivity().findViewById(R.id.art)).setImageBitmap(bm);
						
						StringBuilder info = new StringBuilder();
						
						// Caption
						info.append(getString(R.string.meridian_art)).append('\n');
						
						// Mime type
						String ext = name.substring(name.lastIndexOf("."));
						// ext keeps its leading period, such as ".jpg", and
						// getFileExtensionFromUrl reduces it to "jpg" for the MIME lookup.
						String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(ext));
						info.append(mime).append('\n');
						
						// Dimension
						info.append(bm.getWidth() + "x" + bm.getHeight()).append('\n');
						
						// Origin
						info.append(Utils.parseFilesize(customized.source.length())).append('\n');
						// The origin line says whether the picture sits in the audio file's own
						// folder or under a path containing /AlbumArt/. Otherwise it shows the
						// full path.
						if (customized.source.getParent().equals(tag.getParent())) {
							info.append(getString(R.string.under_same_folder, customized.source.getName())).append('\n');
						} else if (customized.source.getAbsolutePath().contains("/AlbumArt/")) {
							info.append(getString(R.string.under_albumart_folder, customized.source.getName())).append('\n');
						} else {
							info.append(customized.source.getAbsolutePath()).append('\n');
						}
						
						((TextView) getActivity().findViewById(R.id.art_info)).setText(info.toString());
						
						return;
					}
				}

				// Try Android database as last resort
				InputStream is = null;
				Uri uri = ContentUris.withAppendedId(ArtWorkManager.sArtworkUri, albumId);
				// albumId >= 0 means the media store lookup above found the file; the Uri is built
				// either way.
				if (uri != null && albumId >= 0) {
					try {
						is = getActivity().getContentResolver().openInputStream(uri);
						Bitmap bm = BitmapFactory.decodeStream(is, null, ArtWorkManager.sBitmapOptions);
						if (bm != null) {
							((ImageView) getActivity().findViewById(R.id.art)).setImageBitmap(bm);
							
							StringBuilder info = new StringBuilder();
							
							// Caption
							info.append(getString(R.string.android_database)).append('\n');
							
							// Get art path
							query = getActivity().getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
							if (query != null && query.moveToFirst()) {
								String path = query.getString(0);
								File f = new File(path);
							
								// Mime type
								try {
									String name = f.getName();
									String ext = name.substring(name.lastIndexOf("."));
									String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(ext));
									info.append(mime).append('\n');
								} catch (Exception e) {
									// The mime type is optional
								}
								
								// Dimension
								info.append(bm.getWidth() + "x" + bm.getHeight()).append('\n');
								
								// Size
								info.append(Utils.parseFilesize(f.length())).append('\n');
								
								// Path
								info.append(f.getAbsolutePath()).append('\n');
								
								((TextView) getActivity().findViewById(R.id.art_info)).setText(info.toString());
								return;
							}
						} else {
							// A null decode becomes FileNotFoundException, so it takes the same
							// silent path as a missing album-art entry and falls through to the
							// no-art display.
							throw new FileNotFoundException("Bitmap from Android database is null.");
						}
					} catch (OutOfMemoryError e) {
						SLog.e("Error when reading from database", e);
					} catch (FileNotFoundException e) {
						// Do nothing
					} finally {
						// The finally block closes the stream on every path, including the early
						// return above.
						if (is != null) {
							try {
								is.close();
							} catch (IOException ignore) {
							}
						}
					}
				}
				
				// No art can be found
				((ImageView) getActivity().findViewById(R.id.art)).setImageDrawable(getResources().getDrawable(R.drawable.unknown_album_big));
				((TextView) getActivity().findViewById(R.id.art_info)).setText(R.string.no_art);
			} catch (Throwable t) {
				// Any failure in the lookups, including those from the content resolver, leaves
				// onPostExecute unwrapped.
				throw sneakyThrow(t);
			}
		}
		
		/**
		 * The unchecked cast to T lets a checked Throwable be thrown without a throws clause,
		 * since T is inferred as an unchecked type at the call site. The RuntimeException return
		 * type only lets callers write throw.
		 */
		private <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
			throw (T)t;
		}
	}
}
