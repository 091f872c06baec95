package syrenia.security.yiv;

/**
 * Stand-in for the syrenia.security.yiv library, which cannot be had: a malformed host or port.
 */
public class YIVException extends Exception {
    private static final long serialVersionUID = 1L;

    public YIVException(String message) {
        super(message);
    }
}
