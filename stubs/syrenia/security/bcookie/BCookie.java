package syrenia.security.bcookie;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the syrenia.security.bcookie library, which cannot be had: a B cookie value
 * {@code <id>&s=<sum>} or COPPA-marked {@code <id>&c=1&s=<sum>}, where id is 16 lowercase hex chars
 * and sum the first 4 lowercase hex chars of SHA-256 of the text before {@code &s=}.
 */
public class BCookie {

    private static final Pattern FORM = Pattern.compile("([0-9a-f]{16}(&c=1)?)&s=([0-9a-f]{4})");

    private final String value;

    BCookie(String value) {
        this.value = value;
    }

    /** Throws when the value is malformed or its sum wrong, or (the subclass) when it is COPPA-marked. */
    public void verify() throws InvalidBCookieException {
        Matcher m = FORM.matcher(value);
        if (!m.matches() || !sum(m.group(1)).equals(m.group(3))) {
            throw new InvalidBCookieException("invalid B cookie: " + value);
        }
        if (m.group(2) != null) {
            throw new InvalidBCookieCOPPAException("COPPA B cookie: " + value);
        }
    }

    public void close() {
    }

    @Override
    public String toString() {
        return value;
    }

    /** Gives the first 4 lowercase hex chars of SHA-256 of the text. */
    static String sum(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%02x%02x", digest[0], digest[1]);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
