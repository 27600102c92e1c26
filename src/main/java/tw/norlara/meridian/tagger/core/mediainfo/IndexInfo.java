/*
 * Base of album and genre entries: a name, a case-insensitive name filter, and row values for
 * IndexCursor, the matrix cursor their MCursors extend.
 */
package tw.norlara.meridian.tagger.core.mediainfo;

import android.database.MatrixCursor;

abstract public class IndexInfo {
		
	protected String name;

	public boolean filter(String constraint) {
		return name.toLowerCase().contains(constraint.toLowerCase());
	}
	
	public abstract Object[] toMatrixValues(long index);
	
	public static class IndexCursor extends MatrixCursor {
		public IndexCursor(String[] columnNames) {
			super(columnNames);
		}
	}
}
