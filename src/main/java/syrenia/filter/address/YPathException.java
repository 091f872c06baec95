/*
 * Subtype of RemoteIPTranslatorException that passes message and cause to its parent; the
 * constructors are package-private, so only this package can create it.
 */
package syrenia.filter.address;

public class YPathException extends RemoteIPTranslatorException {

    private static final long serialVersionUID = 1L;

    YPathException(String msg) {
        super(msg);
    }

    YPathException(Throwable cause) {
        super(cause);
    }

    YPathException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
