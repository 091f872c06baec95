package syrenia.security.yiv;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the syrenia.security.yiv library, which cannot be had: input validation of Host values.
 */
public final class YIV {

    private static final String LABEL = "[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?";
    private static final Pattern HOST_PORT = Pattern.compile(
            "(" + LABEL + "(?:\\." + LABEL + ")*\\.?|\\[([0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*)\\])(?::([0-9]{1,5}))?");

    private YIV() {
    }

    /**
     * Gives the host of {@code host[:port]}: a DNS name (optional trailing dot) or a bracketed IPv6
     * literal, brackets kept; throws when the host or the port (1-65535) is malformed.
     */
    public static String getHostPort(String hostPort) throws YIVException {
        Matcher m = HOST_PORT.matcher(hostPort);
        if (!m.matches()) {
            throw new YIVException("malformed host: " + hostPort);
        }
        if (m.group(2) != null) {
            try {
                // brackets make InetAddress parse a literal only, never look a name up
                InetAddress.getByName("[" + m.group(2) + "]");
            } catch (UnknownHostException e) {
                throw new YIVException("malformed IPv6 address: " + hostPort);
            }
        }
        if (m.group(3) != null) {
            int port = Integer.parseInt(m.group(3));
            if (port < 1 || port > 65535) {
                throw new YIVException("malformed port: " + hostPort);
            }
        }
        return m.group(1);
    }
}
