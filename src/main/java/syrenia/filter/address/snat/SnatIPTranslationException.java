/*
 * Shared parent for the SNAT header exceptions in this package; each constructor forwards straight
 * to RemoteIPTranslatorException, so callers can catch these errors through this one type.
 */
package syrenia.filter.address.snat;

import syrenia.filter.address.RemoteIPTranslatorException;

public class SnatIPTranslationException extends RemoteIPTranslatorException {

    private static final long serialVersionUID = 1L;

    SnatIPTranslationException() {
        super();
    }

    SnatIPTranslationException(String msg) {
        super(msg);
    }

    SnatIPTranslationException(Throwable cause) {
        super(cause);
    }

    SnatIPTranslationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
