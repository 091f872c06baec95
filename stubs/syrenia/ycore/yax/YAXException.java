package syrenia.ycore.yax;

/**
 * Stand-in for the syrenia.ycore.yax library, which cannot be had: an encoding failure.
 */
public class YAXException extends Exception {
    private static final long serialVersionUID = 1L;

    public YAXException(String message) {
        super(message);
    }
}
