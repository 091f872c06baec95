/*
 * Runs CookieLogic, built fresh from a shared Builder on every run, over in-memory requests and
 * responses. Each case checks what stays in the request's Cookie header and cookie list, which
 * cookies are sent back and which error status is set. Signed Y/T pairs, B cookie values and
 * encrypted pairs are minted here with the key the logic reads from a system property, so the
 * tests can make valid values and tamper with them. Builder settings changed mid-test carry over
 * to later runs in the same test, which several tests use to step through modes.
 */
package syrenia.filter.cookie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import syrenia.filter.CookieWrapper;
import syrenia.filter.example.Example;
import syrenia.filter.example.MemoryRequest;
import syrenia.filter.example.MemoryResponse;
import syrenia.security.bcookie.BCookieProvider;

public class CookieLogicTest {

    private static final String KEY = "yck-test-key";
    private static final String YAHOO = "www.yahoo.com";
    /** A validly signed Y/T pair with scope mail. */
    private static final String PAIR = pair("v=1&n=2", "z=3&s=mail");

    private CookieLogic.Builder builder;
    private MemoryResponse resp;

    @BeforeEach
    void setUp() {
        // The logic reads the key from this property, while the helpers below sign with the same
        // constant.
        System.setProperty("syrenia.yck.key", KEY);
        builder = new CookieLogic.Builder();
        // Every run uses the example factory to make the cookies the logic sends.
        builder.setCookieFactory(new Example.Cookies());
    }

    private static MemoryRequest req(String host, String cookie, String... headers) {
        MemoryRequest r = new MemoryRequest("192.0.2.10", host);
        if (cookie != null) {
            r.addHeader("Cookie", cookie);
        }
        for (int i = 0; i < headers.length; i += 2) {
            r.addHeader(headers[i], headers[i + 1]);
        }
        return r;
    }

    /**
     * Each call builds a new logic from the builder's current settings and keeps the response for
     * assertions. The result is false in the cases here where an error status is set.
     */
    private boolean run(MemoryRequest r) throws Exception {
        resp = new MemoryResponse();
        return builder.build().filter(r, resp);
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    private static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /** "Y=y; T=t&sg=..." signed with the key. */
    private static String pair(String y, String t) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The MAC covers the Y value, a bar and the T value, so changing either one breaks it;
            // the forged case changes v=1 to v=9.
            return "Y=" + y + "; T=" + t + "&sg=" + hex(mac.doFinal((y + "|" + t).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String bValue(String body) throws Exception {
        // A B value is its body plus the first four hex digits of the body's SHA-256.
        return body + "&s=" + hex(sha256(body)).substring(0, 4);
    }

    private static String eyt(String appid, String wssid, String plain) throws Exception {
        // The AES key is the first 16 bytes of SHA-256 over the key, app id and WSSID joined by
        // bars, so decryption needs the same app id and WSSID as request parameters.
        byte[] key = Arrays.copyOf(sha256(KEY + "|" + appid + "|" + wssid), 16);
        // A fixed 12-byte nonce keeps the output repeatable. It is prepended to the ciphertext and
        // tag, and the result is URL-safe Base64 without padding.
        byte[] iv = new byte[12];
        iv[0] = 7;
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = Arrays.copyOf(iv, 12 + ct.length);
        System.arraycopy(ct, 0, all, 12, ct.length);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(all);
    }

    @Test
    void firstVisitGetsBCookie() throws Exception {
        // With no cookies at all, the logic issues a B cookie for the parent domain and records it
        // in the pending-bcookie attribute, and the provider verifies the value.
        MemoryRequest r = req(YAHOO, null, "User-Agent", "UA/1");
        assertTrue(run(r));
        assertEquals(1, resp.cookies.size());
        CookieWrapper b = resp.cookies.get(0);
        assertEquals("B", b.getName());
        assertEquals(".yahoo.com", b.getDomain());
        assertEquals(b, r.attributes.get("pending-bcookie"));
        BCookieProvider.getInstance().createBCookie(b.getValue()).verify();
    }

    @Test
    void bCookieChecks() throws Exception {
        String good = "B=" + bValue("0123456789abcdef");
        // A valid B cookie stays in the header and nothing is sent back.
        MemoryRequest r = req(YAHOO, good + "; x=1", "User-Agent", "UA/1");
        assertTrue(run(r));
        assertTrue(resp.cookies.isEmpty());
        assertEquals(good + "; x=1", r.getHeader("Cookie"));

        // a bad B cookie leaves the header and the request's cookies; a new one is issued
        r = req(YAHOO, "B=junk; x=1", "User-Agent", "UA/1");
        r.cookies.add(new CookieWrapper("B", "junk"));
        r.cookies.add(new CookieWrapper("x", "1"));
        assertTrue(run(r));
        assertEquals("x=1", r.getHeader("Cookie"));
        assertEquals(1, r.cookies.size());
        assertEquals("x", r.cookies.get(0).getName());
        assertEquals("B", resp.cookies.get(0).getName());

        // COPPA: the AO cookie, with dnt=1 when DNT is 1
        String coppa = "B=" + bValue("0123456789abcdef&c=1");
        r = req(YAHOO, coppa + "; x=1", "DNT", "1");
        assertTrue(run(r));
        assertEquals("AO", resp.cookies.get(0).getName());
        assertEquals("o=1&s=1&dnt=1", resp.cookies.get(0).getValue());
        assertEquals("x=1", r.getHeader("Cookie"));
        // Without a DNT header the dnt pair is left off.
        run(req(YAHOO, coppa));
        assertEquals("o=1&s=1", resp.cookies.get(0).getValue());
    }

    @Test
    void forgedOrDuplicatedYTCookies() throws Exception {
        builder.setYahooYTScopeAllow("mail");
        // With mail allowed, a valid pair scoped to mail stays and the scope-check attribute is
        // TRUE.
        MemoryRequest r = req(YAHOO, PAIR + "; x=1");
        assertTrue(run(r));
        assertEquals(PAIR + "; x=1", r.getHeader("Cookie"));
        assertEquals(Boolean.TRUE, r.attributes.get(CookieLogic.COOKIE_DATA_SCOPE_CHECK));

        // By default a forged pair, a Y without T, and a second T are each stripped from the
        // header while the request passes with no error. Once the forgery setting is 403, the same
        // inputs are refused with that status.
        String forged = PAIR.replace("v=1", "v=9");
        r = req(YAHOO, forged + "; x=1");
        assertTrue(run(r));
        assertEquals("x=1", r.getHeader("Cookie"));
        assertEquals(0, resp.error);
        // a Y cookie without T
        r = req(YAHOO, "Y=v=1; x=1");
        assertTrue(run(r));
        assertEquals("x=1", r.getHeader("Cookie"));
        // two T cookies
        r = req(YAHOO, PAIR + "; T=z=4; x=1");
        assertTrue(run(r));
        assertEquals("x=1", r.getHeader("Cookie"));

        builder.setDetectErrorForgeryConfig("403");
        assertFalse(run(req(YAHOO, forged)));
        assertEquals(403, resp.error);
        assertFalse(run(req(YAHOO, PAIR + "; T=z=4")));
        assertEquals(403, resp.error);
    }

    @Test
    void validateScope() {
        String[] mail = { "mail" };
        String[] news = { "news" };
        // The arguments are the allow list, the deny list and the cookie's comma-separated scopes.
        // A denied scope fails; a scope on the allow list passes. A deny list alone passes scopes
        // it does not list. With neither list, or with a null scope string, the checks here fail.
        assertFalse(CookieLogic.validateScope(news, news, "news"));
        assertFalse(CookieLogic.validateScope(mail, null, "news"));
        assertFalse(CookieLogic.validateScope(mail, news, "sports"));
        assertTrue(CookieLogic.validateScope(mail, null, "news,mail"));
        assertTrue(CookieLogic.validateScope(null, news, "mail"));
        assertFalse(CookieLogic.validateScope(null, news, "mail,news"));
        assertFalse(CookieLogic.validateScope(null, null, "mail"));
        assertFalse(CookieLogic.validateScope(mail, news, null));
    }

    @Test
    void scopeCheckThroughFilter() throws Exception {
        // A pair with no scope is removed by default and kept once the scope requirement is off.
        // Denying mail then removes the signed mail pair, and scope-any mode lets it through
        // despite that setting.
        String noScope = pair("v=1", "z=3");
        MemoryRequest r = req(YAHOO, noScope + "; x=1");
        run(r);
        assertEquals("x=1", r.getHeader("Cookie"));
        assertEquals(Boolean.FALSE, r.attributes.get(CookieLogic.COOKIE_DATA_SCOPE_CHECK));

        builder.setYahooYTScopeRequired(false);
        r = req(YAHOO, noScope + "; x=1");
        run(r);
        assertEquals(noScope + "; x=1", r.getHeader("Cookie"));
        assertEquals(Boolean.TRUE, r.attributes.get(CookieLogic.COOKIE_DATA_SCOPE_CHECK));

        builder.setYahooYTScopeDeny("mail");
        r = req(YAHOO, PAIR);
        run(r);
        assertNull(r.getHeader("Cookie"));
        assertEquals(Boolean.FALSE, r.attributes.get(CookieLogic.COOKIE_DATA_SCOPE_CHECK));

        builder.setYahooYTScopeAny(true);
        r = req(YAHOO, PAIR);
        run(r);
        assertEquals(PAIR, r.getHeader("Cookie"));
        assertEquals(Boolean.TRUE, r.attributes.get(CookieLogic.COOKIE_DATA_SCOPE_CHECK));
    }

    @Test
    void encryptedCookies() throws Exception {
        // The encrypted value holds a whole valid pair. In allow mode it is decrypted with the
        // appid and WSSID parameters, the plain pair is put ahead of the original cookies, and the
        // scope check runs on it.
        String enc = eyt("app", "wss", PAIR);
        builder.setEncrypted("allow");
        builder.setYahooYTScopeAllow("mail");
        MemoryRequest r = req(YAHOO, "EYT=" + enc + "; x=1");
        r.parameters.put("appid", "app");
        r.parameters.put("WSSID", new String[] { "wss" });
        assertTrue(run(r));
        assertEquals(PAIR + ";EYT=" + enc + "; x=1", r.getHeader("Cookie"));
        assertEquals(Boolean.TRUE, r.attributes.get(CookieLogic.COOKIE_DATA_SCOPE_CHECK));

        // require mode: a pair that fails to decrypt (or ids given twice) takes Y and T out
        builder.setEncrypted("require");
        builder.setDetectErrorForgeryConfig("off");
        builder.setYahooYTScopeAny(true);
        // A wrong WSSID and a WSSID given twice both fail decryption; the plain Y and T are
        // removed and only the encrypted cookie remains.
        for (Object wssid : new Object[] { "other", new String[] { "wss", "wss" } }) {
            r = req(YAHOO, "Y=v=0; T=z=0; EYT=" + enc);
            r.parameters.put("appid", "app");
            r.parameters.put("wssid", wssid);
            assertTrue(run(r));
            assertEquals("EYT=" + enc, r.getHeader("Cookie"));
        }

        // require mode refuses a plain T cookie
        builder.setDetectErrorForgeryConfig("403");
        // In require mode, a plain pair with no encrypted cookie is refused with 403.
        assertFalse(run(req(YAHOO, PAIR)));
        assertEquals(403, resp.error);
    }

    @Test
    void headerHandlingAndHosts() throws Exception {
        // No-cookies mode empties both the header and the cookie list and sends nothing back, not
        // even a B cookie.
        builder.setYahooNoCookies(true);
        MemoryRequest r = req(YAHOO, "x=1", "User-Agent", "UA/1");
        r.cookies.add(new CookieWrapper("x", "1"));
        assertTrue(run(r));
        assertNull(r.getHeader("Cookie"));
        assertTrue(r.cookies.isEmpty());
        assertTrue(resp.cookies.isEmpty());

        builder.setYahooNoCookies(false);
        // With this option the alternate cookie header's value becomes the Cookie header and the
        // alternate header is removed. An existing cookie object keeps its path but takes the new
        // value.
        builder.setxYahooCookie(true);
        r = req(YAHOO, null, "X-YahooCookie", "x=1");
        CookieWrapper old = new CookieWrapper("x", "0");
        old.setPath("/p");
        r.cookies.add(old);
        assertTrue(run(r));
        assertEquals("x=1", r.getHeader("Cookie"));
        assertNull(r.getHeader("X-YahooCookie"));
        // the request's cookies take the header's values
        assertEquals("1", r.cookies.get(0).getValue());
        assertEquals("/p", r.cookies.get(0).getPath());

        // On a host outside the cookie domain, Y, T, F and B are stripped from the header. Each is
        // sent back expired, with an empty value and max age 0, on the host's parent domain.
        r = req("www.example.org", "Y=n=1; T=z=1; F=a=1; B=" + bValue("0123456789abcdef") + "; x=1");
        assertTrue(run(r));
        assertEquals("x=1", r.getHeader("Cookie"));
        assertEquals(4, resp.cookies.size());
        for (CookieWrapper c : resp.cookies) {
            assertTrue("YTFB".contains(c.getName()));
            assertEquals("", c.getValue());
            assertEquals(0, c.getMaxAge());
            assertEquals("example.org", c.getDomain());
        }

        // A host name that fails validation is refused with 400.
        assertFalse(run(req("bad host!", "x=1")));
        assertEquals(400, resp.error);
    }

    @Test
    void detectForgeryConfig() {
        // A success status and an unknown word are both rejected when set, unlike the 403 and off
        // used in other tests.
        assertThrows(CookieConfigurationException.class, () -> builder.setDetectErrorForgeryConfig("200"));
        assertThrows(CookieConfigurationException.class, () -> builder.setDetectErrorForgeryConfig("sometimes"));
    }
}
