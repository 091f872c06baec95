/*
 * Checks DoNotTrackFilterBase.validateDNT through an anonymous subclass that supplies the AO value
 * from a request attribute; each case sets a DNT header and an AO value and compares the returned
 * string.
 */
package syrenia.filter.dnt;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import syrenia.filter.RequestInterface;
import syrenia.filter.example.MemoryRequest;

class DoNotTrackFilterBaseTest {

    /** The caller's part: the AO value comes from a request attribute. */
    private static final DoNotTrackFilterBase FILTER = new DoNotTrackFilterBase() {
        protected String getAOValue(RequestInterface request) {
            return (String) request.getAttribute("AO");
        }
    };

    private static String aoValue(String dnt, String ao) {
        MemoryRequest r = new MemoryRequest("192.0.2.1", "www.example.com");
        if (dnt != null) {
            r.addHeader("DNT", dnt);
        }
        r.addHeader("User-Agent", "Test/1.0");
        r.setAttribute("AO", ao);
        return FILTER.validateDNT(r);
    }

    @Test
    void validateDNTSetsTheDntPairInTheCallersAOValue() {
        // With DNT 1, the dnt pair stands alone when there is no AO value and is appended after an
        // existing one.
        assertEquals("dnt=1", aoValue("1", null));
        assertEquals("o=1&s=1&dnt=1", aoValue("1", "o=1&s=1"));
    }

    @Test
    void malformedAOValueGivesEmpty() {
        // An AO value that does not parse as pairs gives an empty string.
        assertEquals("", aoValue("1", "o=1&garbage"));
    }
}
