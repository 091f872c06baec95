/*
 * Reports a malformed SNAT IP header value together with the peer address it came from, both built
 * into the message.
 */
package syrenia.filter.address.snat;

import java.net.InetAddress;

public class SnatIPInvalidException extends SnatIPTranslationException {

    private static final long serialVersionUID = 1L;

    SnatIPInvalidException(String invalidAddress, InetAddress inetAddress) {
        super("Invalid address found in " + "YahooSNATIP" + " header: " + invalidAddress + " with peer: " + inetAddress.toString());
    }
}
