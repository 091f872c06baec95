/*
 * Checked exception for the cookie package with empty, message-only and message-with-cause
 * constructors, but none taking only a cause.
 */
package syrenia.filter.cookie;

public class CookieConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public CookieConfigurationException() {
        super();
    }
    
    public CookieConfigurationException(String error, Throwable t) {
        super(error, t);
    }
    
    public CookieConfigurationException(String error) {
        super(error);
    }
}
