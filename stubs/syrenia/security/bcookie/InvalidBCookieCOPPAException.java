package syrenia.security.bcookie;

/**
 * Stand-in for the syrenia.security.bcookie library, which cannot be had: a good B cookie with the COPPA mark.
 */
public class InvalidBCookieCOPPAException extends InvalidBCookieException {
    private static final long serialVersionUID = 1L;

    public InvalidBCookieCOPPAException(String message) {
        super(message);
    }
}
