/*
 * Subtype of SnatIPTranslationException with no extra state; its package-private constructors
 * match the parent's, so only code in the snat package can raise it.
 */
package syrenia.filter.address.snat;

public class MultipleSnatIPHeadersException extends SnatIPTranslationException {

    private static final long serialVersionUID = 1L;

    MultipleSnatIPHeadersException() {
    }

    MultipleSnatIPHeadersException(String message) {
        super(message);
    }

    MultipleSnatIPHeadersException(Throwable cause) {
        super(cause);
    }

    MultipleSnatIPHeadersException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
