package syrenia.security.yck;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the syrenia.security.yck library, which cannot be had: a Y/T pair whose T value ends
 * with {@code &sg=<hex HMAC-SHA256 of Y + "|" + T before "&sg=">}, keyed with {@code syrenia.yck.key}.
 */
class YTCookie implements YTCookieInterface {

    private final String y;
    private final String t;

    YTCookie(String y, String t) {
        this.y = y;
        this.t = t;
    }

    public boolean checkIntegrity() {
        String key = System.getProperty("syrenia.yck.key");
        int sg = t.lastIndexOf("&sg=");
        if (y == null || key == null || key.isEmpty() || sg < 0) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sum = mac.doFinal((y + "|" + t.substring(0, sg)).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : sum) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(t.substring(sg + 4));
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public String getScope() {
        return Cookies.field(t, "s");
    }

    public void close() {
    }
}
