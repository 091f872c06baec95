package syrenia.filter.cookie;

/**
 * Represents a possible setting to the encryption
 * flag on cookies.
 *
 */
public enum Encrypt {

	/** Deny all encrypted cookies */
	DENY,

	/** Allow all cookie types */
	ALLOW,

	/** Require that encrypted cookies are handled but that other cookies are not. */
	REQUIRE;

	/**
	 * Given a string representation, return the Encrypt object
	 * that represents it.  We first trim the given string and 
	 * then compare.  The given string must be one of "deny", 
	 * "allow", or "require".
	 * 
	 * @param string the setting name
	 * @return the matching Encrypt value
	 */
	public static Encrypt fromString(String string) {
		if (string != null) {
		    string = string.trim();
		}
		if ("deny".equalsIgnoreCase(string)) {
			return DENY;
		}
		if ("allow".equalsIgnoreCase(string)) {
			return ALLOW;
		}
		if ("require".equalsIgnoreCase(string)) {
			return REQUIRE;
		}

		throw new IllegalArgumentException("received: " + string + " expecting one of allow, deny, require");
	}
	
	
}
