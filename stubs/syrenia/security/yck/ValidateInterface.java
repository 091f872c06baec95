package syrenia.security.yck;

/**
 * Stand-in for the syrenia.security.yck library, which cannot be had: Cookie header checks.
 */
public interface ValidateInterface {

    int FLAG_NONE = 0;
    int FLAG_ENCRYPT_REQUIRE = 1;

    int TOO_MANY_YT = 1;
    int ENCRYPT_RECEIVED_T = 2;

    /**
     * Gives TOO_MANY_YT for more than one Y or T cookie, ENCRYPT_RECEIVED_T for a T cookie when
     * FLAG_ENCRYPT_REQUIRE is set, else 0; when it reports a problem it strips the Y and T cookies.
     */
    int cookieHeader(StringBuffer header, int flags);
}
