/*
 * Drives RemoteIPTranslator over in-memory requests that carry client-address headers, some signed
 * with the signature key set here. Each case asserts which address becomes the request's remote
 * address, which headers are stripped or renamed, and which failures throw. Every case builds a
 * fresh request, so headers and attributes do not carry between cases. The last test also runs
 * YPathProcessor directly, to check the hop it appends when given only the original-address
 * attributes.
 */
package syrenia.filter.address;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import syrenia.filter.address.snat.SnatIPDisabledException;
import syrenia.filter.address.snat.SnatIPInvalidException;
import syrenia.filter.address.snat.SnatIPTranslationException;
import syrenia.filter.example.MemoryRequest;
import syrenia.security.yhdrs.YahooHeaders;

class RemoteIPTranslatorTest {

    private static final String TRUSTED = "203.0.113.10";
    private static final String PEER = "192.0.2.50";

    @BeforeEach
    void settings() {
        // System properties are process-wide, so they are set before each test rather than once;
        // each case then sees the key and the trusted list whatever ran before it.
        System.setProperty("syrenia.yhdrs.key", "test-key");
        // TRUSTED is the second entry, after a comma and a space, so the trusted-peer cases also
        // depend on how this list is split.
        System.setProperty("syrenia.yhdrs.trusted", "203.0.113.99, " + TRUSTED);
    }

    /**
     * Headers come as name/value pairs, so the array must have an even length.
     */
    private static MemoryRequest request(String peer, String... headers) {
        MemoryRequest r = new MemoryRequest(peer, "www.example.com");
        for (int i = 0; i < headers.length; i += 2) {
            r.addHeader(headers[i], headers[i + 1]);
        }
        return r;
    }

    /**
     * Each call makes a new translator with the given SNAT and optional flags. Local port 80
     * reappears in the NOTES_REMOTE attribute and in the appended hop.
     */
    private static String translate(boolean snat, boolean optional, MemoryRequest r) throws RemoteIPTranslatorException {
        return new RemoteIPTranslator(snat, optional).translate(r, "198.51.100.1", 80);
    }

    @Test
    void yahooRemoteIPReplacesAddressWhenSignedOrTrusted() throws Exception {
        // A signed value is taken even from an untrusted peer. A badly signed value is taken from
        // a trusted peer, with the bad signature header dropped. An unsigned value from an
        // untrusted peer moves to an Untrusted-prefixed header, and the peer address stays. A
        // value that is not an address is dropped even from a trusted peer.
        MemoryRequest r = request(PEER, "YahooRemoteIP", "198.51.100.20",
                "YahooRemoteIPSig", YahooHeaders.sign("198.51.100.20"));
        assertEquals("198.51.100.20", translate(false, true, r));
        assertEquals("198.51.100.20", r.remoteAddr);

        r = request(TRUSTED, "YahooRemoteIP", "198.51.100.21", "YahooRemoteIPSig", "bad");
        assertEquals("198.51.100.21", translate(false, true, r));
        assertNull(r.getHeader("YahooRemoteIPSig"));

        r = request(PEER, "YahooRemoteIP", "198.51.100.22");
        assertNull(translate(false, true, r));
        assertEquals(PEER, r.remoteAddr);
        assertNull(r.getHeader("YahooRemoteIP"));
        assertEquals("198.51.100.22", r.getHeader("UntrustedYahooRemoteIP"));

        r = request(TRUSTED, "YahooRemoteIP", "not-an-ip");
        assertNull(translate(false, true, r));
        assertEquals(TRUSTED, r.remoteAddr);
        assertNull(r.getHeader("YahooRemoteIP"));
    }

    @Test
    void yraWinsWhenSignedAndIsRefusedWhenForged() throws Exception {
        // When the signed remote-IP header and signed address/port headers are both present, the
        // address/port pair wins; its signature covers "address:port". A forged signature throws
        // and strips the address header.
        MemoryRequest r = request(PEER, "YahooRemoteIP", "198.51.100.20",
                "YahooRemoteIPSig", YahooHeaders.sign("198.51.100.20"),
                "Y-RA", "198.51.100.30", "Y-RP", "5555", "Y-RS", YahooHeaders.sign("198.51.100.30:5555"));
        assertEquals("198.51.100.30", translate(false, true, r));
        assertEquals("198.51.100.30", r.remoteAddr);

        MemoryRequest forged = request(PEER, "Y-RA", "198.51.100.30", "Y-RS", "bad");
        assertThrows(RemoteIPTranslatorException.class, () -> translate(false, true, forged));
        assertNull(forged.getHeader("Y-RA"));
    }

    @Test
    void snatHeaderSetsSnatAddressAndHandsOnTheHop() throws Exception {
        // The SNAT header name embeds a signature of the peer address, so it verifies only for
        // requests arriving from PEER.
        String name = "YahooSNATIP-" + YahooHeaders.sign(PEER);
        MemoryRequest r = request(PEER, name, "192.0.2.7");
        translate(true, false, r);
        assertEquals("192.0.2.7", r.getAttribute("yahoo.snatip.remote.addr"));
        assertEquals("192.0.2.7", r.remoteAddr);
        // After translation, the address to check depends on the flag: true gives the SNAT
        // address, false the original peer.
        assertEquals("192.0.2.7", IPCheckingFilter.getIPAddressToCheck(r, true));
        assertEquals(PEER, IPCheckingFilter.getIPAddressToCheck(r, false));
        assertEquals("192.0.2.7:80", r.getAttribute(RemoteIPTranslator.NOTES_REMOTE));
        assertNull(r.getHeader(name));

        // The failure cases are SNAT turned off, a name signed for a different peer, and SNAT
        // required (optional false) with no header. Each has its own exception type.
        assertThrows(SnatIPDisabledException.class, () -> translate(false, true, request(PEER, name, "192.0.2.7")));
        assertThrows(SnatIPInvalidException.class,
                () -> translate(true, true, request(PEER, "YahooSNATIP-" + YahooHeaders.sign("192.0.2.51"), "192.0.2.7")));
        assertThrows(SnatIPTranslationException.class, () -> translate(true, false, request(PEER)));

        // An IPv6 SNAT address is kept as written, and the port attribute holds the local port
        // passed to translate.
        r = request(PEER, name, "2001:db8::7");
        translate(true, false, r);
        assertEquals("2001:db8::7", r.getAttribute("yahoo.snatip.remote.addr"));
        assertEquals(80, r.getAttribute("yahoo.snatip.remote.port"));
    }

    @Test
    void ypathNeedsSignedHopsAndGivesTheClient() throws Exception {
        String hop = "from=192.0.2.60:1234;by=198.51.100.1:443;ssl=1";
        // A hop without a sig field is refused with YPathException.
        assertThrows(YPathException.class, () -> translate(false, true, request(PEER, "Y-Path", hop)));

        MemoryRequest r = request(PEER, "Y-Path", hop + ";sig=" + YahooHeaders.sign(hop));
        translate(false, true, r);
        assertEquals("192.0.2.60:1234", RemoteIPTranslator.getClientSocketAddress(r));
        assertTrue(r.isSecure());
        // The translator appends its own signed hop for the peer on port 40000, by the local
        // address and port, with ssl=1, joined to the incoming hop by a comma.
        String mine = "from=" + PEER + ":40000;by=198.51.100.1:80;ssl=1";
        // The combined chain is read from the header's second value, index 1.
        assertEquals(hop + ";sig=" + YahooHeaders.sign(hop) + "," + mine + ";sig=" + YahooHeaders.sign(mine), r.headers.get("Y-Path").get(1));

        r = request(PEER, "Y-Path", hop + ";sig=" + YahooHeaders.sign(hop));
        // When the processor is called directly with only the original addresses as attributes,
        // the appended hop carries port 0 in its by field.
        r.setAttribute(RemoteIPTranslator.NOTES_ORIG_LOCAL, "198.51.100.1");
        r.setAttribute(RemoteIPTranslator.NOTES_ORIG_REMOTE, PEER);
        new YPathProcessor().process(r, new InetSocketAddress(PEER, 40000));
        mine = "from=" + PEER + ":40000;by=198.51.100.1:0;ssl=1";
        assertEquals(hop + ";sig=" + YahooHeaders.sign(hop) + "," + mine + ";sig=" + YahooHeaders.sign(mine), r.headers.get("Y-Path").get(1));
    }
}
