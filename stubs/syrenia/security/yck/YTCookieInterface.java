package syrenia.security.yck;

/**
 * Stand-in for the syrenia.security.yck library, which cannot be had: a Y/T cookie pair.
 */
public interface YTCookieInterface {

    /** True when the T cookie's {@code sg} signs the Y and T values with {@code syrenia.yck.key}. */
    boolean checkIntegrity();

    /** Gives the T cookie's {@code s} field, or null. */
    String getScope();

    void close();
}
