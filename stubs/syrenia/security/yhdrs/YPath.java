package syrenia.security.yhdrs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the syrenia.security.yhdrs library, which cannot be had: the Y-Path
 * instance made by {@link YhdrsProvider}.
 */
final class YPath implements YPathInterface {

    /** A hop: group 1 is the text that is signed, groups 2-4 from, by, ssl, 5 the sig. */
    static final Pattern HOP = Pattern.compile("(from=([^;,]+);by=([^;,]+);ssl=([01]))(?:;sig=([0-9a-f]+))?");

    private final String key;
    private final List<String> hops;
    private InetSocketAddress from;
    private InetSocketAddress by;
    private boolean ssl;
    private boolean signed;

    YPath() {
        key = null;
        hops = new ArrayList<String>();
    }

    YPath(String key, String value, int hop) throws YahooHeadersException {
        this.key = key;
        hops = split(value);
        int index = hop == -1 ? hops.size() - 1 : hop;
        if (index < 0 || index >= hops.size()) {
            throw new YahooHeadersException("No hop " + hop + " in Y-Path " + value);
        }
        Matcher m = match(hops.get(index));
        from = address(m.group(2));
        by = address(m.group(3));
        ssl = "1".equals(m.group(4));
        signed = m.group(5) != null;
    }

    /**
     * @return the trimmed hops of a Y-Path value, each checked against the hop form
     * @throws YahooHeadersException on a null or malformed value
     */
    static List<String> split(String value) throws YahooHeadersException {
        if (value == null) {
            throw new YahooHeadersException("No Y-Path value");
        }
        List<String> hops = new ArrayList<String>();
        for (String hop : value.split(",", -1)) {
            hop = hop.trim();
            Matcher m = match(hop);
            address(m.group(2));
            address(m.group(3));
            hops.add(hop);
        }
        return hops;
    }

    /** @return the matcher of a hop in the hop form */
    static Matcher match(String hop) throws YahooHeadersException {
        Matcher m = HOP.matcher(hop);
        if (!m.matches()) {
            throw new YahooHeadersException("Malformed Y-Path hop: " + hop);
        }
        return m;
    }

    private static InetSocketAddress address(String text) throws YahooHeadersException {
        int colon = text.lastIndexOf(':');
        InetAddress ip = colon < 0 ? null : YahooHeaders.literal(text.substring(0, colon));
        if (ip == null) {
            throw new YahooHeadersException("Bad Y-Path address: " + text);
        }
        try {
            return new InetSocketAddress(ip, Integer.parseInt(text.substring(colon + 1)));
        } catch (IllegalArgumentException e) {
            throw new YahooHeadersException("Bad Y-Path port: " + text, e);
        }
    }

    public void setSocketAddress(YpathParam param, InetSocketAddress address) {
        if (param == YpathParam.FROM_SA) {
            from = address;
        } else if (param == YpathParam.BY_SA) {
            by = address;
        } else {
            throw new IllegalArgumentException("Not an address: " + param);
        }
    }

    public InetSocketAddress getSocketAddress(YpathParam param) {
        if (param == YpathParam.FROM_SA) {
            return from;
        }
        return param == YpathParam.BY_SA ? by : null;
    }

    public void setBoolean(YpathParam param, boolean value) {
        if (param == YpathParam.SIG_BL) {
            signed = value;
        } else if (param == YpathParam.SSL_BL) {
            ssl = value;
        } else {
            throw new IllegalArgumentException("Not a boolean: " + param);
        }
    }

    public boolean isSSL() {
        return ssl;
    }

    public String generate() throws YahooHeadersException {
        String hop = "from=" + text(from) + ";by=" + text(by) + ";ssl=" + (ssl ? "1" : "0");
        if (signed) {
            String sig = YahooHeaders.hmac(key != null ? key : System.getProperty(YahooHeaders.KEY), hop);
            if (sig != null) {
                hop = hop + ";sig=" + sig;
            }
        }
        List<String> out = new ArrayList<String>(hops);
        out.add(hop);
        return String.join(",", out);
    }

    private static String text(InetSocketAddress sa) throws YahooHeadersException {
        if (sa == null || sa.getAddress() == null) {
            throw new YahooHeadersException("Y-Path hop address unset or unresolved: " + sa);
        }
        return sa.getAddress().getHostAddress() + ":" + sa.getPort();
    }

    public void close() {
    }
}
