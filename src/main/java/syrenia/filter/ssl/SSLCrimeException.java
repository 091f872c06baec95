/*
 * Checked exception for the CRIME-mitigation logic, raised when the random signature string cannot
 * be built or is read before it exists.
 */
package syrenia.filter.ssl;

public class SSLCrimeException extends Exception {
    private static final long serialVersionUID = 1L;

    public  SSLCrimeException() {
        super();
    }

    public SSLCrimeException(String error) {
        super(error);
    }
    
    public SSLCrimeException(Throwable t) {
        super(t);
    }

    public SSLCrimeException(String error, Throwable t) {
        super(error, t);
    }
}
