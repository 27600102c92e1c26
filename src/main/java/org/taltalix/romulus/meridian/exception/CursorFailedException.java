/*
 * A checked exception whose constructors only hand message and cause to Exception; callers must
 * catch or declare it.
 */
package org.taltalix.romulus.meridian.exception;

public class CursorFailedException extends Exception {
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
