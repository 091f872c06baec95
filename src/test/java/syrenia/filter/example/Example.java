/*
 * Builds one in-memory request that appears to come from a trusted load balancer, runs remote
 * address translation on it and then the cookie logic, and prints the resulting remote address,
 * the continue flag with any error status, the Cookie header and each cookie added to the
 * response. The trusted-address system property is set first, and translation runs before the
 * cookie filter, both acting on the same request object. Cookies supplies the wrappers the cookie
 * logic creates.
 */
package syrenia.filter.example;

import syrenia.filter.CookieWrapper;
import syrenia.filter.address.RemoteIPTranslator;
import syrenia.filter.cookie.CookieFactory;
import syrenia.filter.cookie.CookieLogic;

/**
 * The caller's part of the library: one request from a trusted load balancer
 * through the remote address translation and then the cookie data logic.
 */
public class Example {

    /** Makes plain cookies for the logic classes. */
    public static class Cookies implements CookieFactory {
        public CookieWrapper cookie(String name, String value) {
            return new CookieWrapper(name, value);
        }

        /**
         * Gives a new wrapper rather than the prototype itself, with the name, value and the six
         * attributes below copied across.
         */
        public CookieWrapper cookie(CookieWrapper prototype) {
            CookieWrapper cookie = new CookieWrapper(prototype.getName(), prototype.getValue());
            cookie.setDomain(prototype.getDomain());
            cookie.setPath(prototype.getPath());
            cookie.setComment(prototype.getComment());
            cookie.setMaxAge(prototype.getMaxAge());
            cookie.setSecure(prototype.getSecure());
            cookie.setVersion(prototype.getVersion());
            return cookie;
        }
    }

    public static void main(String[] args) throws Exception {
        // the load balancer in front of this server is trusted to tell the client's address
        System.setProperty("syrenia.yhdrs.trusted", "203.0.113.10");

        // The connection address matches the trusted address set above, while the YahooRemoteIP
        // header carries the client address 192.0.2.44.
        MemoryRequest request = new MemoryRequest("203.0.113.10", "www.yahoo.com");
        request.addHeader("YahooRemoteIP", "192.0.2.44");
        request.addHeader("User-Agent", "Example/1.0");
        // MemoryRequest keeps the header text and the wrapper list apart, so the same two cookies
        // go into both.
        request.addHeader("Cookie", "F=a=1; theme=dark");
        request.addCookie(new CookieWrapper("F", "a=1"));
        request.addCookie(new CookieWrapper("theme", "dark"));
        MemoryResponse response = new MemoryResponse();

        new RemoteIPTranslator(false, true).translate(request, "198.51.100.1", 80);
        CookieLogic.Builder builder = new CookieLogic.Builder();
        builder.setCookieFactory(new Cookies());
        boolean cont = builder.build().filter(request, response);

        System.out.println("remote address: " + request.getRemoteAddr());
        // MemoryResponse.error stays 0 unless sendError was called, so the error part is printed
        // only when the filter sent one.
        System.out.println("continue: " + cont + (response.error == 0 ? "" : ", error " + response.error));
        System.out.println("Cookie header: " + request.getHeader("Cookie"));
        for (CookieWrapper cookie : response.cookies) {
            System.out.println("Set-Cookie: " + cookie.getName() + "=" + cookie.getValue() + "; Domain=" + cookie.getDomain()
                    + "; Path=" + cookie.getPath() + "; Max-Age=" + cookie.getMaxAge());
        }
    }
}
