/*
 * Holds every part of a request in public fields and collections, so a test or example can set it
 * up directly, and answers RequestInterface calls from them. Headers keep every value per name,
 * but reads return only the first. Attributes, parameters and cookies are plain collections that
 * are read or changed in place. Role checks answer true only once the override flag is on and a
 * role list is set.
 */
package syrenia.filter.example;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import syrenia.filter.CookieWrapper;
import syrenia.filter.RequestInterface;

/**
 * An in-memory request, the caller's part of the library; fields are public for setting up.
 */
public class MemoryRequest implements RequestInterface {

    public final Map<String, Object> attributes = new HashMap<String, Object>();
    /**
     * Keys compare case-insensitively, so getHeader("cookie") finds a value added as "Cookie";
     * each name maps to its values in the order they were added.
     */
    public final Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
    public final Map<String, Object> parameters = new HashMap<String, Object>();
    public final List<CookieWrapper> cookies = new ArrayList<CookieWrapper>();
    public String remoteAddr;
    public String remoteHost;
    /**
     * Defaults a test can overwrite: remote port 40000, scheme http, server port 80 and URI "/".
     */
    public int remotePort = 40000;
    public String scheme = "http";
    public boolean secure;
    public String serverName;
    public int serverPort = 80;
    public String requestURI = "/";
    public String queryString;
    public String contentType;
    public String remoteUser;
    public Principal principal;
    public boolean overrideIsUserInRole;
    public String[] roles;

    public MemoryRequest(String remoteAddr, String serverName) {
        this.remoteAddr = remoteAddr;
        this.serverName = serverName;
    }

    public Object getAttribute(String name) { return attributes.get(name); }
    public void setAttribute(String name, Object value) { attributes.put(name, value); }
    public String getRemoteAddr() { return remoteAddr; }
    public void setRemoteAddr(String remoteAddr) { this.remoteAddr = remoteAddr; }
    public void setRemoteHost(String remoteHost) { this.remoteHost = remoteHost; }
    public int getRemotePort() { return remotePort; }

    /**
     * Gives only the first value; a name never added gives null, and an empty list put straight
     * into the public map would make get(0) throw.
     */
    public String getHeader(String name) {
        List<String> values = headers.get(name);
        return values == null ? null : values.get(0);
    }

    /**
     * Enumerates a copy of the names, so headers removed or added while the caller walks the
     * enumeration do not disturb it.
     */
    public Enumeration<String> getHeaderNames() { return Collections.enumeration(new ArrayList<String>(headers.keySet())); }
    public void removeHeaders(String name) { headers.remove(name); }
    /**
     * Replaces every value with this one. The ArrayList wrap keeps the list growable, which a
     * later addHeader needs, since Arrays.asList alone gives a fixed-size list.
     */
    public void setHeaders(String name, String value) { headers.put(name, new ArrayList<String>(Arrays.asList(value))); }
    public void addHeader(String name, String value) { headers.computeIfAbsent(name, n -> new ArrayList<String>()).add(value); }
    public String getScheme() { return scheme; }

    public void setScheme(String scheme, boolean secure) {
        this.scheme = scheme;
        this.secure = secure;
    }

    public boolean isSecure() { return secure; }
    public String getServerName() { return serverName; }
    public int getServerPort() { return serverPort; }
    public String getRequestURI() { return requestURI; }
    public String getQueryString() { return queryString; }
    public String getContentType() { return contentType; }
    public Map getParameterMap() { return parameters; }
    public String getRemoteUser() { return remoteUser; }
    public void setRemoteUser(String remoteUser) { this.remoteUser = remoteUser; }
    public void setUserPrincipal(Principal principal) { this.principal = principal; }
    public void setOverrideIsUserInRole(boolean override) { this.overrideIsUserInRole = override; }
    public void setUserRoles(String[] roles) { this.roles = roles; }
    /**
     * False whenever the override is off or no roles are set, whatever the role. With the override
     * on and roles {"admin"}, only "admin" gives true.
     */
    public boolean isUserInRole(String role) { return overrideIsUserInRole && roles != null && Arrays.asList(roles).contains(role); }
    /**
     * Gives a new array on each call, but it holds the same wrapper objects as the list.
     */
    public CookieWrapper[] getWrappedCookies() { return cookies.toArray(new CookieWrapper[0]); }
    public void clearCookies() { cookies.clear(); }
    public void addCookie(CookieWrapper cookie) { cookies.add(cookie); }
}
