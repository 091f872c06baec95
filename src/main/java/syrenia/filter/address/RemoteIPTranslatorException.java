package syrenia.filter.address;

public class RemoteIPTranslatorException extends Exception {

    /**
     * serialVersionUID field
     */
    private static final long serialVersionUID = 1l;

    /**
     * CONSTRUCTOR method for class RemoteIPTranslatorException
     */
    public RemoteIPTranslatorException() {
        super();
    }

    /**
     * CONSTRUCTOR method for class RemoteIPTranslatorException
     * 
     * @param msg
     */
    public RemoteIPTranslatorException(String msg) {
        super(msg);
    }

    /**
     * CONSTRUCTOR method for class RemoteIPTranslatorException
     * 
     * @param cause
     */
    public RemoteIPTranslatorException(Throwable cause) {
        super(cause);
    }

    /**
     * CONSTRUCTOR method for class RemoteIPTranslatorException
     * 
     * @param msg
     * @param cause
     */
    public RemoteIPTranslatorException(String msg, Throwable cause) {
        super(msg, cause);
    }

}
