/*
 * Declares a named treatment that takes a CookieWrapper and returns the treated one.
 */
package syrenia.filter.yhdrs;

import syrenia.filter.CookieWrapper;

public interface CookieResponseTreatment
{

    CookieWrapper treatCookie(CookieWrapper cookie);

    String getName();
}
