/*
 * Raised when an SNAT IP header arrives while the feature is turned off; the peer address and
 * request URI go into the message and are also stored for the getters.
 */
package syrenia.filter.address.snat;

import java.net.InetSocketAddress;

public class SnatIPDisabledException extends SnatIPTranslationException {

    private static final long serialVersionUID = 1L;

    private final InetSocketAddress _peer;
    private final String _requestURI;

    /**
     * String concatenation prints a null peer or URI as "null" rather than throwing.
     */
    SnatIPDisabledException(InetSocketAddress peer, String requestURI) {
        super("Received YahooSNATIP header but this feature is disabled.  Peer(" + peer + ") URI("+requestURI+")");
        _peer = peer;
        _requestURI = requestURI;
    }

    public InetSocketAddress getPeer() {
        return _peer;
    }

    public String getRequestURI() {
        return _requestURI;
    }
}
