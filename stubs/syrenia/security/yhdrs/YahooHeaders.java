package syrenia.security.yhdrs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import syrenia.security.yhdrs.execeptions.YhdrsException;

/**
 * Stand-in for the syrenia.security.yhdrs library, which cannot be had: checks of the
 * address headers a proxy hands on, Set-Cookie values and the AO cookie value. A peer is
 * trusted when its address is in the syrenia.yhdrs.trusted setting (comma list); signatures
 * are lowercase hex HMAC-SHA256 with the key in the syrenia.yhdrs.key setting.
 */
public final class YahooHeaders {

    /** The setting holding the HMAC key. */
    static final String KEY = "syrenia.yhdrs.key";
    private static final String SNAT_PREFIX = "YahooSNATIP-";
    private static final Pattern IPV4 = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
    private static final Pattern COOKIE = Pattern.compile(
            "([!#$%&'*+\\-.^_`|~0-9A-Za-z]+)=(\"?)([\\x21\\x23-\\x2B\\x2D-\\x3A\\x3C-\\x5B\\x5D-\\x7E]*)\\2");

    /** What to do with a request header. */
    public enum Action {
        KEEP, REMOVE
    }

    private YahooHeaders() {
    }

    /**
     * @return the lowercase hex HMAC-SHA256 of the UTF-8 text with the syrenia.yhdrs.key
     *         setting, null when the key is unset or empty
     */
    public static String sign(String text) {
        return hmac(System.getProperty(KEY), text);
    }

    /** @return the lowercase hex HMAC-SHA256 of the text, null when the key is null or empty */
    static String hmac(String key, String text) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    /** @return whether the peer is listed in the syrenia.yhdrs.trusted setting */
    static boolean trusted(InetAddress peer) {
        String list = System.getProperty("syrenia.yhdrs.trusted");
        if (peer == null || list == null) {
            return false;
        }
        for (String ip : list.split(",")) {
            if (ip.trim().equals(peer.getHostAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the address of an IP literal (IPv4 dotted quad or IPv6), null for anything
     *         else; never looks a name up
     */
    static InetAddress literal(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = IPV4.matcher(text);
        if (m.matches()) {
            for (int i = 1; i <= 4; i++) {
                if (Integer.parseInt(m.group(i)) > 255) {
                    return null;
                }
            }
        } else {
            if (text.indexOf(':') < 0) {
                return null;
            }
            for (char c : text.toCharArray()) {
                if (Character.digit(c, 16) < 0 && c != ':' && c != '.') {
                    return null;
                }
            }
        }
        try {
            return InetAddress.getByName(text);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * With bit 1 of the mask, a YahooSNATIP-* header is removed; the other bits have no
     * rule in the stand-in.
     *
     * @return REMOVE for a header the application must not see, else KEEP
     */
    public static Action headerSecurityCheck(long mask, InetSocketAddress peer, String headerName) {
        if ((mask & 1) != 0 && headerName != null
                && headerName.regionMatches(true, 0, SNAT_PREFIX, 0, SNAT_PREFIX.length())) {
            return Action.REMOVE;
        }
        return Action.KEEP;
    }

    /**
     * @return a bit mask: 2 YahooRemoteIP not an IP literal; 4 YahooRemoteIP neither signed
     *         nor from a trusted peer; 0x20 YahooRemoteIPSig wrong; 0x200
     *         UntrustedYahooRemoteIP not an IP literal
     */
    public static int validate(InetAddress peer, String yrip, String yrips, String yripu) {
        int result = 0;
        String sig = yrip == null ? null : sign(yrip);
        if (yrip != null) {
            if (literal(yrip) == null) {
                result |= 2;
            } else if (!(yrips != null && yrips.equals(sig)) && !trusted(peer)) {
                result |= 4;
            }
        }
        if (yrips != null && !yrips.equals(sig)) {
            result |= 0x20;
        }
        if (yripu != null && literal(yripu) == null) {
            result |= 0x200;
        }
        return result;
    }

    /**
     * @return true when yra is absent, the peer trusted, or yrs is sign(yra + ":" + yrp)
     */
    public static boolean validateYRA(InetSocketAddress peer, String yra, String yrp, String yrs) {
        if (yra == null || trusted(peer.getAddress())) {
            return true;
        }
        return yrs != null && yrs.equals(sign(yra + ":" + (yrp == null ? "" : yrp)));
    }

    /**
     * @return false when the value does not parse; else true when the peer is trusted or
     *         every hop carries a correct sig
     */
    public static boolean validateYpath(InetSocketAddress peer, String value) {
        List<String> hops;
        try {
            hops = YPath.split(value);
        } catch (YahooHeadersException e) {
            return false;
        }
        if (trusted(peer.getAddress())) {
            return true;
        }
        for (String hop : hops) {
            Matcher m = YPath.HOP.matcher(hop);
            if (!m.matches() || m.group(5) == null || !m.group(5).equals(sign(m.group(1)))) {
                return false;
            }
        }
        return true;
    }

    /** @return whether the header name is YahooSNATIP- followed by sign(peer address) */
    public static boolean validateSNATIP(String headerName, InetAddress peer) {
        if (headerName == null || peer == null
                || !headerName.regionMatches(true, 0, SNAT_PREFIX, 0, SNAT_PREFIX.length())) {
            return false;
        }
        String sig = sign(peer.getHostAddress());
        return sig != null && sig.equalsIgnoreCase(headerName.substring(SNAT_PREFIX.length()));
    }

    /**
     * @return the Set-Cookie value unchanged when it starts with an RFC 6265 name=value,
     *         else null
     */
    public static String validateCookie(String setCookieValue) {
        if (setCookieValue == null) {
            return null;
        }
        int semi = setCookieValue.indexOf(';');
        String pair = semi < 0 ? setCookieValue : setCookieValue.substring(0, semi);
        return COOKIE.matcher(pair).matches() ? setCookieValue : null;
    }

    /**
     * Sets the dnt pair of an AO cookie value: DNT "1" sets dnt=1, "0" removes it, anything
     * else leaves the pairs. The user agent is not used by the stand-in.
     *
     * @return the pairs joined by '&amp;', empty when none
     * @throws YhdrsException on a pair without '=' or with an empty key
     */
    public static String setAOCookie(String dnt, String aoValue, String userAgent) throws YhdrsException {
        List<String> pairs = new ArrayList<String>();
        if (aoValue != null && !aoValue.isEmpty()) {
            pairs.addAll(Arrays.asList(aoValue.split("&", -1)));
        }
        int at = -1;
        for (int i = 0; i < pairs.size(); i++) {
            String pair = pairs.get(i);
            if (pair.indexOf('=') < 1) {
                throw new YhdrsException("Malformed AO pair: " + pair);
            }
            if (pair.startsWith("dnt=")) {
                at = i;
            }
        }
        if ("1".equals(dnt)) {
            if (at < 0) {
                pairs.add("dnt=1");
            } else {
                pairs.set(at, "dnt=1");
            }
        } else if ("0".equals(dnt) && at >= 0) {
            pairs.remove(at);
        }
        return String.join("&", pairs);
    }
}
