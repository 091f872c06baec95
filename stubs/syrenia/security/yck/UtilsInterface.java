package syrenia.security.yck;

/**
 * Stand-in for the syrenia.security.yck library, which cannot be had: Cookie header helpers.
 */
public interface UtilsInterface {

    /** Removes every cookie with one of the names and rewrites the header as {@code name=value; ...}. */
    void stripCookies(StringBuffer header, String[] names);
}
