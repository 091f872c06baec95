package syrenia.filter.example;

import java.util.ArrayList;
import java.util.List;

import syrenia.filter.CookieWrapper;
import syrenia.filter.ResponseInterface;

/**
 * An in-memory response, the caller's part of the library.
 */
public class MemoryResponse implements ResponseInterface {

    /**
     * Cookies are kept in the order added, so tests can check order and repeats.
     */
    public final List<CookieWrapper> cookies = new ArrayList<CookieWrapper>();
    /** The status given to sendError, 0 when none was. */
    public int error;

    /**
     * Only the last status is kept; a later call overwrites an earlier one.
     */
    public void sendError(int statusCode) { error = statusCode; }
    public void addCookie(CookieWrapper cookie) { cookies.add(cookie); }
}
