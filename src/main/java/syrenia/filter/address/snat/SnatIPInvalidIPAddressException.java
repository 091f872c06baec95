/*
 * Reports a malformed SNAT IP header value on its own, with no peer, in the message.
 */
package syrenia.filter.address.snat;

public class SnatIPInvalidIPAddressException extends SnatIPTranslationException {

    private static final long serialVersionUID = 1L;

    SnatIPInvalidIPAddressException(String invalidAddress) {
        super("Invalid address found in " + "YahooSNATIP" + " header: " + invalidAddress);
    }
}
