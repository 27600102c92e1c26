/*
 * onCreate binds the form fields, settles mPlayQ and fills the form from it; the OK button then
 * runs onOk, which validates the name, builds or changes the PlayQ, saves it and returns its uri.
 * Subclasses read mPlayQ right after super.onCreate, so it must be settled there.
 */
package org.taltalix.romulus.meridian;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.playq.PlayQ;

import tw.norlara.common.SLog;

/**
 * Makes a new PlayQ from a name, a type, an order, an order scope and an image path. With a PlayQ
 * uri as data (ACTION_EDIT), or the extras "edit" and "name", it edits that PlayQ instead. The
 * result's data is the PlayQ's uri. A name that another PlayQ has is refused.
 */
public class CreatePlayQActivity extends AppCompatActivity {
	public static final String EXTRA_EDIT = "edit";
	public static final String EXTRA_NAME = "name";

	protected EditText mName;
	protected Spinner mType;
	protected Spinner mOrder;
	protected Spinner mOrderScope;
	protected EditText mImage;
	/** The PlayQ being edited, null when making a new one. */
	protected PlayQ mPlayQ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_playq);
		mName = findViewById(R.id.playq_name);
		mType = findViewById(R.id.playq_type);
		mOrder = findViewById(R.id.playq_order);
		mOrderScope = findViewById(R.id.playq_order_scope);
		mImage = findViewById(R.id.playq_image);

		Intent intent = getIntent();
		// A data uri wins over the extras. With neither, or with no PlayQ of that name, mPlayQ
		// stays null and the screen makes a new PlayQ.
		if (intent.getData() != null)
			mPlayQ = PlayQ.load(intent.getData());
		else if (intent.getBooleanExtra(EXTRA_EDIT, false))
			mPlayQ = findByName(intent.getStringExtra(EXTRA_NAME));

		if (mPlayQ != null) {
			setTitle(R.string.edit_playq);
			mName.setText(mPlayQ.getName());
			// Type positions in the spinner must follow the enum's ordinal order, as onOk reads
			// them back the same way.
			mType.setSelection(mPlayQ.getType().ordinal());
			mOrder.setSelection(mPlayQ.getOrder());
			// Any nonzero scope shows as position 1; a stored scope of 2, for example, would be
			// saved back as 1.
			mOrderScope.setSelection(mPlayQ.getOrderScope() == 0 ? 0 : 1);
			if (mPlayQ.getImagePath() != null)
				mImage.setText(mPlayQ.getImagePath());
		} else {
			setTitle(R.string.new_playq);
			mOrder.setSelection(Utils.getMediaSortOrder());
		}

		findViewById(R.id.playq_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOk();
			}
		});
		findViewById(R.id.playq_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private static PlayQ findByName(String name) {
		// Only the first PlayQ with exactly this name is taken, non-audiobook ones first. A null
		// name matches none and gives null.
		List<PlayQ> list = new ArrayList<PlayQ>(PlayQ.listNonAudioBookPlayQs());
		list.addAll(PlayQ.listAudioBookPlayQs());
		for (PlayQ q : list)
			if (q.getName().equals(name))
				return q;
		return null;
	}

	protected void onOk() {
		String name = mName.getText().toString().trim();
		if (name.length() == 0) {
			Utils.showToast(this, R.string.playq_name_empty);
			return;
		}
		// A new PlayQ always counts as renamed. An edited one keeping its own name skips the
		// exists check, which it would otherwise fail against itself.
		boolean renamed = mPlayQ == null || !name.equals(mPlayQ.getName());
		if (renamed && PlayQ.isNameExist(name)) {
			Utils.showToast(this, R.string.playq_name_exists);
			return;
		}

		// The position indexes Type.values(), so a spinner with more entries than the enum would
		// throw here.
		PlayQ.Type type = PlayQ.Type.values()[mType.getSelectedItemPosition()];
		int order = mOrder.getSelectedItemPosition();
		int orderScope = mOrderScope.getSelectedItemPosition();
		String image = mImage.getText().toString().trim();
		PlayQ playQ;
		if (mPlayQ == null) {
			try {
				playQ = PlayQ.create(name, type, order, orderScope);
			} catch (IOException e) {
				SLog.e("Can't create PlayQ " + name, e);
				Utils.showToast(this, R.string.playq_not_created);
				return;
			}
		} else {
			// From here on, the object convertTo returns is the one changed and saved, not mPlayQ.
			playQ = mPlayQ.convertTo(type);
			if (renamed)
				playQ.setName(name);
			playQ.setOrder(order);
			playQ.setOrderScope(orderScope);
		}
		// A blank image field clears the path to null rather than storing "".
		playQ.setImagePath(image.length() == 0 ? null : image);
		playQ.save();

		Uri uri = playQ.getUri();
		setResult(RESULT_OK, new Intent().setData(uri));
		finish();
	}
}
