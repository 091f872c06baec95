/*
 * Checks the shared YhdrsTreatment. Set-Cookie values pass unchanged when well formed and give
 * null when the cookie value holds a space, while other headers pass untouched. treatCookie caps
 * max age by cookie name: AO at 20 years, B at 2 years, with smaller values kept.
 */
package syrenia.filter.yhdrs;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import syrenia.filter.CookieWrapper;

class YhdrsTreatmentTest {

    private final YhdrsTreatment treatment = YhdrsTreatment.getSharedtreatment();

    @Test
    void treatHeaderChecksSetCookieOnly() {
        String good = "B=abc123; Path=/; Domain=.example.com";
        assertEquals(good, treatment.treatHeader("Set-Cookie", good));
        assertNull(treatment.treatHeader("Set-Cookie", "B=a b; Path=/"));
        assertEquals("a b", treatment.treatHeader("X-Other", "a b"));
    }

    /**
     * Returns the max age that comes back after treatCookie has handled a cookie with that name
     * and max age.
     */
    private int maxAge(String name, int maxAge) {
        CookieWrapper cookie = new CookieWrapper(name, "v");
        cookie.setMaxAge(maxAge);
        return treatment.treatCookie(cookie).getMaxAge();
    }

    @Test
    void treatCookieCapsMaxAge() {
        // 20 years is 630,720,000 seconds, which still fits an int. Integer.MAX_VALUE comes down
        // to it, while B is capped at 63,072,000.
        assertEquals(20 * 365 * 24 * 3600, maxAge("AO", Integer.MAX_VALUE));
        assertEquals(2 * 365 * 24 * 3600, maxAge("B", 20 * 365 * 24 * 3600));
        assertEquals(3 * 365 * 24 * 3600, maxAge("AO", 3 * 365 * 24 * 3600));
        assertEquals(3600, maxAge("B", 3600));
    }
}
