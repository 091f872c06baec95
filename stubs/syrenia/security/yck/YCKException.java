package syrenia.security.yck;

/**
 * Stand-in for the syrenia.security.yck library, which cannot be had: a failure of the cookie kit.
 */
public class YCKException extends Exception {
    private static final long serialVersionUID = 1L;

    public YCKException(String message) {
        super(message);
    }

    public YCKException(String message, Throwable cause) {
        super(message, cause);
    }
}
