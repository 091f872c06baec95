package syrenia.security.yhdrs;

/**
 * Stand-in for the syrenia.security.yhdrs library, which cannot be had: makes Y-Path
 * instances. A Y-Path value is hops joined by ",", each
 * {@code from=<ip>:<port>;by=<ip>:<port>;ssl=<0|1>} optionally followed by
 * {@code ;sig=<hex>}, the HMAC of the hop text before ";sig=". An instance is a new
 * hop, seeded from a chosen hop of the path; generate() gives the path with it appended.
 */
public final class YhdrsProvider {

    private YhdrsProvider() {
    }

    /**
     * @return a new hop on an empty path
     * @throws YahooHeadersException never in the stand-in
     */
    public static YPathInterface newYPathInstance() throws YahooHeadersException {
        return new YPath();
    }

    /**
     * @param key the HMAC key for signing; null means the syrenia.yhdrs.key setting
     * @param value the Y-Path value
     * @param hop the index of the hop the new hop starts from, -1 for the last
     * @return the new hop, holding the selected hop's values
     * @throws YahooHeadersException on a null or malformed value or a hop out of range
     */
    public static YPathInterface newYPathInstance(String key, String value, int hop)
            throws YahooHeadersException {
        return new YPath(key, value, hop);
    }
}
