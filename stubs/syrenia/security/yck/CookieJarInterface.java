package syrenia.security.yck;

/**
 * Stand-in for the syrenia.security.yck library, which cannot be had: the cookies of one Cookie header.
 */
public interface CookieJarInterface {

    /** Gives the value of the first cookie of that name, or null. */
    String getFullCookie(String name);

    /** Gives the value of a field of a cookie whose value is {@code k=v&k=v}, or null. */
    String getCookiePart(String cookie, String field);

    /** Gives the Y/T pair; throws when there is no T cookie. */
    YTCookieInterface createTCookie() throws YCKException;

    void close();
}
