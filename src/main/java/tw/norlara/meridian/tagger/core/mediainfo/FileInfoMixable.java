/*
 * Shared by folders, songs and other files to sort, filter and fill one cursor.
 */
package tw.norlara.meridian.tagger.core.mediainfo;

public interface FileInfoMixable extends Comparable<FileInfoMixable> {
	int getOrder();
	boolean filter(CharSequence constraint);
	MixedFileInfoCursor.Filler toMixedFileInfo();
	String getPath();
}
