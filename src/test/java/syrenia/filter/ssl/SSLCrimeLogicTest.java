/*
 * Checks that SSLCrimeLogic gives no token for a plain request or when it is disabled. For a
 * secure request, each filter call must yield a cookie part of 1 to 15 characters which, joined
 * with the header part, makes 16 characters drawn from letters, digits, dot, underscore and
 * hyphen.
 */
package syrenia.filter.ssl;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import syrenia.filter.example.MemoryRequest;

class SSLCrimeLogicTest {

    @Test
    void noTokenWhenDisabledOrNotSecure() throws Exception {
        MemoryRequest request = new MemoryRequest("192.0.2.1", "www.example.com");
        SSLCrimeLogic logic = new SSLCrimeLogic.Builder().build();
        assertEquals(false, logic.filter(request));
        // With no token produced, both getters throw SSLCrimeException instead of returning a
        // value.
        assertThrows(SSLCrimeException.class, logic::getCookieValue);
        assertThrows(SSLCrimeException.class, logic::getHeaderValue);
        request.secure = true;
        assertEquals(false, new SSLCrimeLogic.Builder().setEnabled("false").build().filter(request));
    }

    @Test
    void secureRequestGetsSplitY64Token() throws Exception {
        MemoryRequest request = new MemoryRequest("192.0.2.1", "www.example.com");
        request.secure = true;
        SSLCrimeLogic logic = new SSLCrimeLogic.Builder().build();
        // Repeats the check 100 times, so a length or character outside the rule on any one call
        // fails the test.
        for (int i = 0; i < 100; i++) {
            assertTrue(logic.filter(request));
            String cookie = logic.getCookieValue();
            assertTrue(cookie.length() >= 1 && cookie.length() <= 15, cookie);
            assertTrue((cookie + logic.getHeaderValue()).matches("[A-Za-z0-9._-]{16}"));
        }
    }
}
