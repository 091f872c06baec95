package syrenia.filter.cookie;

/**
 * Throw when the number of ids associated with this user is too large.
 *
 */
public class TooManyIdsException extends Exception {
    private static final long serialVersionUID = 1L;

}
