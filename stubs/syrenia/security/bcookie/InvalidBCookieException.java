package syrenia.security.bcookie;

/**
 * Stand-in for the syrenia.security.bcookie library, which cannot be had: a malformed B cookie or a wrong sum.
 */
public class InvalidBCookieException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidBCookieException(String message) {
        super(message);
    }
}
