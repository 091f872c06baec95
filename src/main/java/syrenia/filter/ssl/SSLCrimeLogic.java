package syrenia.filter.ssl;

import java.io.IOException;
import java.security.SecureRandom;

import org.apache.log4j.Logger;

import syrenia.filter.RequestInterface;
import syrenia.ycore.yax.YAX;
import syrenia.ycore.yax.YAXException;
import syrenia.ycore.yax.YAXProvider;

/**
 * SSLCrimeLogic holds the CRIME attack mitigation filter logic.
 *
 */
public class SSLCrimeLogic {	
	// Response header name 'Y-Path'
	static final String YPATH_HEADER = "Y-Path"; 
	// Default length of the random generated string
	static final int CRIME_MAX = 16;  
	// Default header name
	static final String CRIME_HEADER = "X-AntiCRIME";
	// Default cookie name
	static final String CRIME_COOKIE = "X-AC";  
	private static final Logger logger = Logger.getLogger(SSLCrimeLogic.class);
	private static final YAX yax = YAXProvider.createYax();

	private String y64Sig;
	private int randLength;
	private final boolean enabled;
	private final String cookieName;
	private final String headerName;
	
    private SSLCrimeLogic(Builder builder) {
    	this.enabled = builder.enabled;
    	this.cookieName = builder.cookieName;
    	this.headerName = builder.headerName;
    }
	
	public static final class Builder {
		private String cookieName = SSLCrimeLogic.CRIME_COOKIE;
		private String headerName = SSLCrimeLogic.CRIME_HEADER;
		private boolean enabled = true;

        public String getCookieName() {
            return cookieName;
        }
        public Builder setCookieName(String cookieName) {
            if (cookieName != null) {
                this.cookieName = cookieName;
            }
            return this;
        }

        public String getHeaderName() {
            return headerName;
        }
        public Builder setHeaderName(String headerName) {
            if (headerName != null) {
                this.headerName = headerName;
            }
            return this;
        }

        public boolean isEnabled() {
            return enabled;
        }
        public Builder setEnabled(String enabled) {
            if (enabled != null) {
                // Any value other than "true" disables the filter.
                setEnabled(Boolean.valueOf(enabled).booleanValue());
            }
            return this;
        }
        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            if (logger.isDebugEnabled()) { logger.debug("SSLCrimeFilter is " + (enabled ? "enabled." : "disabled."));}
            return this;
        }

		public SSLCrimeLogic  build() {
			return  new SSLCrimeLogic(this);
		}
	}

    /**
     *  Creates a sig y64 string if the filter is enabled and the
     *  request is secure.
     *  
     *  @param request 
     *  @throws SSLCrimeException, IOException 
     *  @return true if the sig y64 created 
     */
	
	public boolean filter(RequestInterface request) throws SSLCrimeException, IOException {
    	if (!enabled) { return false; }
    	if (!request.isSecure()) { return false; }
		if (!createY64Sig()) { return false; }
    	
    	return true;
    }
	
    /**
     *  getHeaderValue gets the part of the y64_sig string that follows the cookie value.
     *  
     *  @throws SSLCrimeException 
     *  @return header value string 
     */

	public String getHeaderValue() throws SSLCrimeException {
		if (y64Sig == null) {throw new SSLCrimeException("y64Sig haven't been created");}
		return y64Sig.substring(randLength);
	}
    /**
     *  getCookieValue gets the leading part of the y64_sig string, which has a variant length from 1-15.
     * 
     * @throws SSLCrimeException 
     * @return cookie value string 
     */
	public String getCookieValue() throws SSLCrimeException {
		if (y64Sig == null) {throw new SSLCrimeException("y64Sig haven't been created");}
		return y64Sig.substring(0, randLength);
	}
	public String getCookieName() {
        return cookieName;
    }
	public String getHeaderName()  {
        return headerName;
    }
    /*
     * Create a y64 sig string
     * 
     * @return true if sig y64 created successfully.
     * */
	
	private boolean createY64Sig()  throws SSLCrimeException {
    	byte[] raw = new byte[CRIME_MAX];
		SecureRandom random = new SecureRandom();  
        random.nextBytes(raw); // creates sig
		try {
			y64Sig = yax.toY64(raw); //creates y64_sig
			
			randLength = (random.nextInt(CRIME_MAX - 1) + 1); //creates a random Integer between 1 to CRIME_MAX - 1
			y64Sig = y64Sig.substring(0, CRIME_MAX); // Truncating to CRIME_MAX characters
			
		} catch (YAXException e) {
        	throw new SSLCrimeException("y64sig create failed", e);
		}
    	return true;
    }

}
