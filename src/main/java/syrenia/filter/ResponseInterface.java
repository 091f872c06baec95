package syrenia.filter;

import java.io.IOException;

/**
 * The response as the filter logic sees it; the caller's own filter implements
 * it over its framework's response.
 */
public interface ResponseInterface {

    void sendError(int statusCode) throws IOException;

    void addCookie(CookieWrapper cookie);
}
