/*
 * Raised when an SNAT IP header comes from a peer that is not IPv4; the constructor puts the peer
 * and request URI into the message and also keeps both so callers can read them back.
 */
package syrenia.filter.address.snat;

import java.net.InetSocketAddress;

public class NotIPV4Exception extends SnatIPTranslationException {

    private static final long serialVersionUID = 1L;

    private final InetSocketAddress _peer;
    private final String _requestURI;

    NotIPV4Exception(InetSocketAddress peer, String requestURI) {
        super("Received YahooSNATIP header from non ipv4 peer.  Peer(" + peer + ") URI("+requestURI+")");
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
