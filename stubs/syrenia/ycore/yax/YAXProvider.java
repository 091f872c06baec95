package syrenia.ycore.yax;

/**
 * Stand-in for the syrenia.ycore.yax library, which cannot be had: gives the encoder.
 */
public final class YAXProvider {

    private YAXProvider() {
    }

    public static YAX createYax() {
        return new YAX();
    }
}
