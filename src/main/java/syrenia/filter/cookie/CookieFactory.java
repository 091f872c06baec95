package syrenia.filter.cookie;

import syrenia.filter.CookieWrapper;

/**
 * A factory for creating cookies suitable for returning to B
 *
 */
public interface CookieFactory {
	public CookieWrapper cookie( String name, String value );
	public CookieWrapper cookie( CookieWrapper prototype );
}
