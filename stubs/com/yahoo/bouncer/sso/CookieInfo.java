package com.yahoo.bouncer.sso;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the com.yahoo.bouncer.sso library, which cannot be had: the result of checking a
 * YBY cookie. A new instance is invalid, with no reason code and no messages.
 */
public class CookieInfo {

    private boolean valid;
    private String userId;
    private String[] userRoles = new String[0];
    private String domain;
    private String reasonCode;
    private final List<String> messages = new ArrayList<String>();

    public CookieInfo() {
    }

    /** A valid result for a cookie that passed every check. */
    CookieInfo(String userId, String[] userRoles, String domain) {
        this.valid = true;
        this.userId = userId;
        this.userRoles = userRoles;
        this.domain = domain;
    }

    /** An invalid result with its reason code and one message. */
    CookieInfo(String reasonCode, String message) {
        this.reasonCode = reasonCode;
        messages.add(message);
    }

    public boolean isValid() {
        return valid;
    }

    public String getUserId() {
        return userId;
    }

    /** The roles of the cookie's {@code r=} field; empty when there are none. */
    public String[] getUserRoles() {
        return userRoles;
    }

    public String getDomain() {
        return domain;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    /** Why the cookie is invalid; never null. */
    public List<String> getMessages() {
        return messages;
    }
}
