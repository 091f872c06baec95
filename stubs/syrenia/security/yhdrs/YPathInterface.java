package syrenia.security.yhdrs;

import java.net.InetSocketAddress;

/**
 * Stand-in for the syrenia.security.yhdrs library, which cannot be had: one selected hop
 * of a Y-Path value (see {@link YhdrsProvider}).
 */
public interface YPathInterface {

    /** Sets FROM_SA or BY_SA of the hop. */
    void setSocketAddress(YpathParam param, InetSocketAddress address);

    /** @return FROM_SA or BY_SA of the hop, null when unset */
    InetSocketAddress getSocketAddress(YpathParam param);

    /** Sets SIG_BL or SSL_BL of the hop. */
    void setBoolean(YpathParam param, boolean value);

    /** @return whether the hop came over SSL */
    boolean isSSL();

    /**
     * @return the whole Y-Path value with the hop written from this instance's values
     * @throws YahooHeadersException when FROM_SA or BY_SA is unset or unresolved
     */
    String generate() throws YahooHeadersException;

    /** Releases the instance; nothing is held. */
    void close();
}
