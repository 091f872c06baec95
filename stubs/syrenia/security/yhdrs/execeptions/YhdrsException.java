package syrenia.security.yhdrs.execeptions;

/**
 * Stand-in for the syrenia.security.yhdrs library, which cannot be had: a malformed AO
 * cookie value.
 */
public class YhdrsException extends Exception {

    private static final long serialVersionUID = 1L;

    public YhdrsException(String message) {
        super(message);
    }
}
