package syrenia.filter;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Map;

/**
 * The request as the filter logic sees it; the caller's own filter implements
 * it over its framework's request.
 * <p>
 * Header names are case-insensitive: "cookie", "Cookie" and "COOKIE" name the
 * same header. {@link #getHeader} gives the first value, {@link #addHeader}
 * appends a value, {@link #setHeaders} replaces all values and
 * {@link #removeHeaders} drops all of them.
 */
public interface RequestInterface {

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    String getRemoteAddr();

    void setRemoteAddr(String remoteAddr);

    void setRemoteHost(String remoteHost);

    int getRemotePort();

    String getHeader(String name);

    Enumeration<String> getHeaderNames();

    void removeHeaders(String name);

    void setHeaders(String name, String value);

    void addHeader(String name, String value);

    String getScheme();

    /**
     * @param scheme the new scheme
     * @param secure what {@link #isSecure()} returns from now on
     */
    void setScheme(String scheme, boolean secure);

    boolean isSecure();

    String getServerName();

    int getServerPort();

    String getRequestURI();

    String getQueryString();

    String getContentType();

    /**
     * @return the request parameters, each name mapped to a String, a String[] or a List of Strings
     */
    Map getParameterMap();

    String getRemoteUser();

    void setRemoteUser(String remoteUser);

    void setUserPrincipal(Principal principal);

    /**
     * @param override when true, {@link #isUserInRole} answers from the roles given to {@link #setUserRoles}
     */
    void setOverrideIsUserInRole(boolean override);

    void setUserRoles(String[] roles);

    boolean isUserInRole(String role);

    CookieWrapper[] getWrappedCookies();

    void clearCookies();

    void addCookie(CookieWrapper cookie);
}
