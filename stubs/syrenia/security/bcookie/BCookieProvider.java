package syrenia.security.bcookie;

import java.security.SecureRandom;

/**
 * Stand-in for the syrenia.security.bcookie library, which cannot be had: makes B cookies.
 */
public final class BCookieProvider {

    private static final BCookieProvider INSTANCE = new BCookieProvider();

    private final SecureRandom random = new SecureRandom();

    private BCookieProvider() {
    }

    public static BCookieProvider getInstance() {
        return INSTANCE;
    }

    /** Wraps a received value; {@link BCookie#verify()} checks it. */
    public BCookie createBCookie(String value) {
        return new BCookie(value);
    }

    /** Makes a new random, non-COPPA B cookie. */
    public BCookie createBCookie() {
        String id = String.format("%016x", random.nextLong());
        return new BCookie(id + "&s=" + BCookie.sum(id));
    }

    public String getCookieName(String host) {
        return "B";
    }

    /** Gives "." + host without its first label when it has more than two labels, else "." + host. */
    public String getCookieDomain(String host) {
        int dot = host.indexOf('.');
        return dot >= 0 && dot != host.lastIndexOf('.') ? host.substring(dot) : "." + host;
    }
}
