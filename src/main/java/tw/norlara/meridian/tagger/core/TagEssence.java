package tw.norlara.meridian.tagger.core;

import java.util.ArrayList;

import org.jaudiotagger.tag.images.Artwork;

/**
 * The editable fields that both tag editors show. A null field shows as empty.
 */
public abstract class TagEssence {
	public CharSequence title;
	public CharSequence artist;
	public CharSequence album;
	public CharSequence track;
	public CharSequence genre;
	public CharSequence composer;
	public CharSequence comment;

	/**
	 * Only the first artwork is written on save.
	 */
	public ArrayList<Artwork> artworks = new ArrayList<Artwork>();

	public abstract String getName();

	public abstract String getParent();
}
