package org.taltalix.romulus.meridian.mediainfo;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.List;

import org.taltalix.romulus.meridian.R;

/**
 * Rows of a picture, a title and a description, over a cursor of _id, status, title and desc.
 * Status -1 is an ordinary row, -2 a hint row and -3 a row for the full version only, drawn
 * disabled.
 */
public class PicDescRowAdapter extends SimpleCursorAdapter {
	public static final String[] COLS = { "_id", "status", "title", "desc" };
	private static final int INDEX_STATUS = 1;
	private static final int INDEX_TITLE = 2;
	private static final int INDEX_DESC = 3;

	public static final int STATUS_NORMAL = -1;
	public static final int STATUS_HINT = -2;
	public static final int STATUS_PRO = -3;

	public PicDescRowAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to, 0);
	}

	/** A cursor of these rows, each {_id, status, title, desc}. */
	public static Cursor getCursor(List<String[]> rows) {
		MatrixCursor c = new MatrixCursor(COLS, rows.size());
		for (String[] row : rows) {
			c.addRow(row);
		}
		return c;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int status = cursor.getInt(INDEX_STATUS);
		int pic = status == STATUS_PRO ? R.drawable.ic_toolkit_pro
				: status == STATUS_HINT ? R.drawable.ic_toolkit_hint : R.drawable.ic_toolkit_tool;
		((ImageView) view.findViewById(R.id.image)).setImageResource(pic);
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView desc = (TextView) view.findViewById(R.id.desc);
		title.setText(cursor.getString(INDEX_TITLE));
		desc.setText(cursor.getString(INDEX_DESC));

		boolean enabled = status != STATUS_PRO;
		view.setEnabled(enabled);
		title.setEnabled(enabled);
		desc.setEnabled(enabled);
		view.setAlpha(enabled ? 1f : 0.5f);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/** Full-version rows can't be clicked. */
	@Override
	public boolean isEnabled(int position) {
		Cursor c = getCursor();
		if (c == null || !c.moveToPosition(position)) {
			return false;
		}
		return c.getInt(INDEX_STATUS) != STATUS_PRO;
	}
}
