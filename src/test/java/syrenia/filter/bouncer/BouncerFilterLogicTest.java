/*
 * Exercises BouncerFilterLogic with cookies signed by an RSA key pair; its public half is written
 * as a PEM file that the logic loads. Each test configures a logic through one helper, passes it a
 * request and a cookie string, and checks the FilterState, the reason code in the cookie info, and
 * what was set on the request. The key pair is made once and shared by every test. The PEM file is
 * rewritten into each test's temporary directory.
 */
package syrenia.filter.bouncer;

import static org.junit.jupiter.api.Assertions.*;
import static syrenia.filter.bouncer.BouncerFilterLogic.FilterState.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syrenia.filter.bouncer.BouncerFilterLogic.AuthResult;
import syrenia.filter.example.MemoryRequest;

class BouncerFilterLogicTest {

    private static final String IP = "192.0.2.7";
    private static KeyPair keys;

    @TempDir
    Path dir;
    private String keyFile;

    @BeforeAll
    static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    @BeforeEach
    void writeKey() throws Exception {
        // The key bytes are MIME Base64, which breaks lines at 76 characters, placed between the
        // PEM public-key markers.
        keyFile = Files.writeString(dir.resolve("by.pem"), "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n").toString();
    }

    /**
     * Null arguments go straight to their setters. Every logic shares the wildcard cookie domain,
     * the key file and the message for a user without a role.
     */
    private BouncerFilterLogic logic(String roles, String proxies, String scriptUsers, String appId,
            String timeout, String allowOnly) throws BouncerException {
        BouncerFilterLogic logic = new BouncerFilterLogic();
        logic.setAllowedRoles(roles);
        logic.setAllowProxyIPs(proxies);
        logic.setScriptUsersFromInitParam(scriptUsers);
        logic.setCookieDomain("*.bouncer.example");
        logic.setPublicKeyFile(keyFile);
        logic.setUserNotAuthorizedString("no role");
        logic.setAppId(appId);
        logic.setCookieTimeout(timeout);
        logic.setCookieAllowOnly(allowOnly);
        return logic;
    }

    /**
     * Builds the text from user, roles, domain, client IP and an issue time in seconds, backdated
     * by age, then appends an SHA256withRSA signature over exactly that text as URL-safe Base64
     * without padding. Editing the text afterwards, as the forged-user case does, breaks the
     * signature.
     */
    private static String yby(String user, String roles, String domain, long age) throws Exception {
        String text = "u=" + user + "&r=" + roles + "&d=" + domain + "&ip=" + IP + "&t="
                + (System.currentTimeMillis() / 1000 - age);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return text + "&sg=" + Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
    }

    private static String yby(String user, String roles) throws Exception {
        // Defaults to a domain under the configured cookie domain and a cookie issued now.
        return yby(user, roles, "bouncer.example", 0);
    }

    private static MemoryRequest request(String ip) {
        return new MemoryRequest(ip, "host.bouncer.example");
    }

    private static AuthResult check(BouncerFilterLogic logic, String ip, String cookie) throws BouncerException {
        return logic.filter(request(ip), cookie);
    }

    @Test
    void goodCookieSignsTheUserIn() throws Exception {
        MemoryRequest request = request(IP);
        // Each comma-separated role becomes a role the request answers true for, and the cookie's
        // user becomes both principal and remote user.
        AuthResult result = logic("admin", null, null, null, null, null).filter(request, yby("alice", "admin,1.E"));
        assertEquals(OK, result.state);
        assertEquals("alice", request.principal.getName());
        assertEquals("alice", request.getRemoteUser());
        assertTrue(request.isUserInRole("admin") && request.isUserInRole("1.E"));
    }

    @Test
    void invalidCookieRedirects() throws Exception {
        BouncerFilterLogic logic = logic(null, null, null, null, "60", null);
        String cookie = yby("alice", "admin");
        // Changing the signed text gives BAD_SIGNATURE. A cookie 120 seconds old against a
        // 60-second timeout gives EXPIRED. A request from an address other than the signed one
        // gives IP_MISMATCH.
        AuthResult result = check(logic, IP, cookie.replace("u=alice", "u=mallory"));
        assertEquals(REDIRECT, result.state);
        assertEquals("BAD_SIGNATURE", result.cookieInfo.getReasonCode());
        assertEquals("EXPIRED", check(logic, IP, yby("alice", "admin", "bouncer.example", 120)).cookieInfo.getReasonCode());
        result = check(logic, "203.0.113.5", cookie);
        assertEquals(REDIRECT, result.state);
        assertEquals("IP_MISMATCH", result.cookieInfo.getReasonCode());

        // A listed proxy address lets the cookie through from that address, while any other
        // address still mismatches.
        logic = logic(null, "198.51.100.9", null, null, null, null);
        assertEquals("IP_MISMATCH", check(logic, "203.0.113.5", cookie).cookieInfo.getReasonCode());
        assertEquals(OK, check(logic, "198.51.100.9", cookie).state);
    }

    @Test
    void rolesDecideAccess() throws Exception {
        // With allowed roles set, a user holding none of them is denied with the configured
        // message.
        AuthResult result = check(logic("admin", null, null, null, null, null), IP, yby("bob", "viewer"));
        assertEquals(DENY, result.state);
        assertEquals("no role", result.error);

        // With an app id and no role list, a cookie with no roles gets NO_ROLES and any role
        // passes.
        BouncerFilterLogic logic = logic(null, null, null, "app1", null, null);
        assertEquals(NO_ROLES, check(logic, IP, yby("bob", "")).state);
        assertEquals(OK, check(logic, IP, yby("bob", "viewer")).state);

        logic = logic(null, null, null, null, null, "I");
        assertEquals(ALLOW_ONLY, check(logic, IP, yby("bob", "1.E")).state);
        assertEquals(OK, check(logic, IP, yby("bob", "1.I")).state);
        assertThrows(BouncerException.class, () -> logic(null, null, null, null, null, "X"));
    }

    @Test
    void headlessUsersAndDomain() throws Exception {
        // Role 1.H marks a headless user, who passes only when listed as a script user. A cookie
        // for a domain outside the cookie domain gets CHECK_DOMAIN.
        BouncerFilterLogic logic = logic(null, null, "bot1", null, null, null);
        assertEquals(DENY_HEADLESS, check(logic, IP, yby("bot2", "1.H")).state);
        assertEquals(OK, check(logic, IP, yby("bot1", "1.H")).state);
        assertEquals(CHECK_DOMAIN, check(logic, IP, yby("bob", "", "other.example", 0)).state);
    }

    @Test
    void missingCookieAndRequestUrl() throws Exception {
        BouncerFilterLogic logic = logic(null, null, null, null, null, null);
        // The missing-cookie result is a redirect whose JSON message shows as [], while a null
        // result gets a fixed message.
        AuthResult result = logic.getMissingYby();
        assertEquals(REDIRECT, result.state);
        assertEquals("{ error :  { code : YBY_MISSING,  message : \"[]\" } }", logic.jsonResponseFromAuthResult(result));
        assertEquals("{ error :  { code : YBY_MISSING,  message : \"BY Cookie missing\" } }",
                logic.jsonResponseFromAuthResult(null));

        MemoryRequest request = request(IP);
        request.scheme = "https";
        request.serverPort = 8443;
        request.requestURI = "/p";
        request.queryString = "q=1";
        // A non-default port and the query are kept; port 443 with https is left out. A server
        // name not ending in the suffix, such as intra, gets it appended.
        assertEquals("https://host.bouncer.example:8443/p?q=1", logic.getRequestURL(request, ".bouncer.example"));
        request.serverName = "intra";
        request.serverPort = 443;
        request.queryString = null;
        assertEquals("https://intra.bouncer.example/p", logic.getRequestURL(request, ".bouncer.example"));
    }

    @Test
    void scriptUsersFromParamAndReloadedFile() throws Exception {
        File users = Files.writeString(dir.resolve("users.txt"), "bot2\n").toFile();
        // Explicit modification times make the reload observable: the rewrite below moves the time
        // forward by a minute, so the file counts as changed.
        users.setLastModified(1_000_000_000_000L);
        BouncerFilterLogic logic = logic(null, null, null, null, null, null);
        logic.setBouncerScriptUserFile(users.getPath());
        logic.setScriptUsersFromInitParam("bot1");
        // The script users are the union of the init-parameter names and the file's lines.
        assertEquals(Set.of("bot1", "bot2"), logic.getScriptUsers());
        assertEquals(OK, check(logic, IP, yby("bot2", "1.H")).state);

        Files.writeString(users.toPath(), " bot3 \n\n");
        users.setLastModified(1_000_000_060_000L);
        logic.updateUsersFromFile();
        // After the reload, bot2 is gone and the trimmed bot3 is in, while the init-parameter user
        // stays; the blank line adds nothing.
        assertEquals(Set.of("bot1", "bot3"), logic.getScriptUsers());
    }

    @Test
    void exemptIpsFromFile() throws Exception {
        BouncerFilterLogic logic = new BouncerFilterLogic();
        // Before a file is set nothing is exempt; afterwards an address counts only once
        // updateIpsFromFile has run, and a neighbouring address is still refused.
        assertEquals(false, logic.isIpExempt(request("192.0.2.50")));
        logic.setBouncerExemptIpsFile(Files.writeString(dir.resolve("ips.txt"), "192.0.2.50\n").toString());
        logic.updateIpsFromFile();
        assertTrue(logic.isIpExempt(request("192.0.2.50")));
        assertEquals(false, logic.isIpExempt(request("192.0.2.51")));
    }
}
