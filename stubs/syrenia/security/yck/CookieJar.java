package syrenia.security.yck;

import java.util.List;

/**
 * Stand-in for the syrenia.security.yck library, which cannot be had: a jar over parsed cookies.
 */
class CookieJar implements CookieJarInterface {

    private final List<String[]> cookies;

    CookieJar(String header) {
        this.cookies = Cookies.parse(header);
    }

    public String getFullCookie(String name) {
        return Cookies.find(cookies, name);
    }

    public String getCookiePart(String cookie, String field) {
        return Cookies.field(getFullCookie(cookie), field);
    }

    public YTCookieInterface createTCookie() throws YCKException {
        String t = getFullCookie("T");
        if (t == null) {
            throw new YCKException("no T cookie");
        }
        return new YTCookie(getFullCookie("Y"), t);
    }

    public void close() {
    }
}
