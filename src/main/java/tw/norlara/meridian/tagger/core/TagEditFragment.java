package tw.norlara.meridian.tagger.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.valuepair.ImageFormats;
import org.jaudiotagger.tag.id3.valuepair.TextEncoding;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.reference.PictureTypes;
import org.taltalix.ro.taglib.MediaScannerNotifier;

import tw.norlara.common.SLog;

/**
 * The base of the single and multiple tag editors. The fields live in the host activity's
 * layout, with the ids in mTextFields, a save button and the art image. Tapping the art picks an
 * image that the subclass keeps through setArtwork.
 */
public abstract class TagEditFragment extends Fragment {
	private static final int PICK_ART = 1;

	protected ProgressDialog mProgressDialog;

	protected MediaScannerNotifier.ScanCompletedListener mSavedListener;

	/**
	 * Title, artist, album, genre, composer, comment, track.
	 */
	protected int[] mTextFields = { R.id.title, R.id.artist, R.id.album, R.id.genre, R.id.composer, R.id.comment, R.id.track };

	/**
	 * Enables the save button once a field is edited.
	 */
	protected TextWatcher mChangeMadeListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			onChangeMade();
		}
	};

	/**
	 * Writes the fields to the file(s), then rescans them; the listener hears of the scan.
	 */
	public abstract void save(MediaScannerNotifier.ScanCompletedListener listener);

	protected abstract void setArtwork(Artwork art);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().findViewById(R.id.save).setEnabled(false);
	}

	/**
	 * Called once the tags are loaded, so filling the fields does not count as a change.
	 */
	protected void setListener() {
		getActivity().findViewById(R.id.art).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				startActivityForResult(i, PICK_ART);
			}
		});
	}

	protected void onChangeMade() {
		getActivity().findViewById(R.id.save).setEnabled(true);
	}

	/**
	 * Fills the text fields; a null field is shown empty.
	 */
	protected void setTagData(TagEssence essence) {
		CharSequence[] values = { essence.title, essence.artist, essence.album, essence.genre, essence.composer, essence.comment, essence.track };
		for (int i = 0; i < mTextFields.length; i++) {
			((TextView) getActivity().findViewById(mTextFields[i])).setText(values[i] == null ? "" : values[i]);
		}
	}

	/**
	 * The fields' texts in mTextFields order, read here on the UI thread for a save to write in
	 * the background, where the activity may already be gone.
	 */
	protected String[] getTexts() {
		String[] texts = new String[mTextFields.length];
		for (int i = 0; i < mTextFields.length; i++) {
			texts[i] = ((TextView) getActivity().findViewById(mTextFields[i])).getText().toString();
		}
		return texts;
	}

	/**
	 * Runs before the fields are written: jaudiotagger's Android mode, and Unicode text so that
	 * any script survives in ID3 tags.
	 */
	protected void prepareSave() {
		TagOptionSingleton.getInstance().setAndroid(true);
		TagOptionSingleton.getInstance().setId3v23DefaultTextEncoding(TextEncoding.UTF_16);
		TagOptionSingleton.getInstance().setId3v24DefaultTextEncoding(TextEncoding.UTF_8);
	}

	/**
	 * Replaces the tag's artworks with the given one.
	 */
	protected void setArtworkToTag(Tag tag, Artwork art, String path) throws FieldDataInvalidException {
		if (art.getMimeType() == null || art.getMimeType().length() == 0) {
			art.setMimeType(ImageFormats.getMimeTypeForBinarySignature(art.getBinaryData()));
		}
		tag.deleteArtworkField();
		tag.setField(art);
		SLog.d("Artwork set for " + path);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_ART && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			try {
				InputStream is = getActivity().getContentResolver().openInputStream(data.getData());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				is.close();
				byte[] bytes = out.toByteArray();

				Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (bm == null) {
					Toast.makeText(getActivity(), R.string.art_not_image, Toast.LENGTH_LONG).show();
					return;
				}
				Artwork art = ArtworkFactory.getNew();
				art.setBinaryData(bytes);
				art.setMimeType(ImageFormats.getMimeTypeForBinarySignature(bytes));
				art.setDescription("");
				art.setPictureType(PictureTypes.DEFAULT_ID);
				setArtwork(art);

				((ImageView) getActivity().findViewById(R.id.art)).setImageBitmap(bm);
				((TextView) getActivity().findViewById(R.id.art_info)).setText(art.getMimeType() + "\n" + bm.getWidth() + "x" + bm.getHeight());
				onChangeMade();
			} catch (IOException e) {
				SLog.e("Can't read the picked art", e);
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
