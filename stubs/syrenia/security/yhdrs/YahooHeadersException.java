package syrenia.security.yhdrs;

/**
 * Stand-in for the syrenia.security.yhdrs library, which cannot be had: a malformed
 * Y-Path value or a Y-Path that cannot be written.
 */
public class YahooHeadersException extends Exception {

    private static final long serialVersionUID = 1L;

    public YahooHeadersException(String message) {
        super(message);
    }

    public YahooHeadersException(String message, Throwable cause) {
        super(message, cause);
    }
}
