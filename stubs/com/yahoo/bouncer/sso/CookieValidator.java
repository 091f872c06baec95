package com.yahoo.bouncer.sso;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the com.yahoo.bouncer.sso library, which cannot be had: checks YBY cookies of the
 * form {@code u=<user>&r=<role>,<role>&d=<domain>&ip=<client ip>&t=<issue time, epoch
 * seconds>&sg=<sig>}, where sig is the unpadded base64url SHA256withRSA signature of the text
 * before {@code &sg=}.
 */
public class CookieValidator {

    private final PublicKey publicKey;
    private final long cookieTimeout;
    private final boolean remoteIPCheck;

    CookieValidator(PublicKey publicKey, long cookieTimeout, boolean remoteIPCheck) {
        this.publicKey = publicKey;
        this.cookieTimeout = cookieTimeout;
        this.remoteIPCheck = remoteIPCheck;
    }

    /** Adds the trimmed role to the roles when it is not empty. */
    public static void expandApplicationRoles(Collection<String> roles, String role) {
        if (role != null && role.trim().length() > 0) {
            roles.add(role.trim());
        }
    }

    /** Checks the cookie, and its IP against {@code ip} when the remote IP check is on. */
    public CookieInfo authSig(String cookie, String ip) {
        return check(cookie, remoteIPCheck, ip);
    }

    /** Checks the cookie without the IP check. */
    public CookieInfo authSig(String cookie) {
        return check(cookie, false, null);
    }

    private CookieInfo check(String cookie, boolean checkIp, String ip) {
        int sg = cookie == null ? -1 : cookie.lastIndexOf("&sg=");
        if (sg < 0) {
            return new CookieInfo("MALFORMED", "cookie missing or without a signature");
        }
        String signed = cookie.substring(0, sg);
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : signed.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String user = fields.get("u");
        String roles = fields.get("r");
        String domain = fields.get("d");
        String cookieIp = fields.get("ip");
        long issued;
        try {
            issued = Long.parseLong(fields.get("t"));
        } catch (NumberFormatException e) {
            return new CookieInfo("MALFORMED", "missing or bad issue time");
        }
        if (user == null || user.isEmpty() || roles == null || domain == null || cookieIp == null) {
            return new CookieInfo("MALFORMED", "missing field");
        }
        if (!verify(signed, cookie.substring(sg + 4))) {
            return new CookieInfo("BAD_SIGNATURE", "signature does not verify");
        }
        if (System.currentTimeMillis() / 1000 - issued > cookieTimeout) {
            return new CookieInfo("EXPIRED", "cookie older than " + cookieTimeout + " s");
        }
        if (checkIp && !cookieIp.equals(ip)) {
            return new CookieInfo("IP_MISMATCH", "cookie for " + cookieIp + ", request from " + ip);
        }
        List<String> roleList = new ArrayList<String>();
        for (String role : roles.split(",")) {
            expandApplicationRoles(roleList, role);
        }
        return new CookieInfo(user, roleList.toArray(new String[0]), domain);
    }

    private boolean verify(String signed, String sig) {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signed.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getUrlDecoder().decode(sig));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
