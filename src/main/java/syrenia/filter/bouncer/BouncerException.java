/*
 * Checked exception for the bouncer package that callers must catch or declare; its constructors
 * pass any message and cause unchanged to Exception.
 */
package syrenia.filter.bouncer;

public class BouncerException extends Exception {
    private static final long serialVersionUID = 1L;

    public BouncerException() {
        super();
    }
    public BouncerException(String message) {
        super(message);
    }
    public BouncerException(Throwable cause) {
        super(cause);
    }
    public BouncerException(String message, Throwable cause) {
        super(message, cause);
    }
}
