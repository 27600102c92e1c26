/*
 * A checked exception that signals a cursor must be queried again; its constructors pass an
 * optional message and cause to Exception.
 */
package tw.norlara.meridian.tagger.core.exception;

/** 
 * An exception to indicate want to query/requery a new cursor.
 */
public class CursorFailedException extends Exception {

    /**
     * A fixed value keeps serialized instances compatible when the class changes.
     */
    private static final long serialVersionUID = 8018107693351138311L;

    public CursorFailedException() {
    }

    public CursorFailedException(String detailMessage, Throwable throwable) {
	super(detailMessage, throwable);
    }

    public CursorFailedException(String detailMessage) {
	super(detailMessage);
    }

    public CursorFailedException(Throwable throwable) {
	super(throwable);
    }

}
