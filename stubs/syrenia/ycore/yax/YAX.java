package syrenia.ycore.yax;

import java.util.Base64;

/**
 * Stand-in for the syrenia.ycore.yax library, which cannot be had: the Y64 encoding.
 */
public class YAX {

    YAX() {
    }

    /**
     * Encodes the bytes as Y64: base64 with '.', '_' and '-' in place of '+', '/' and '='.
     *
     * @throws YAXException when there are no bytes (null)
     */
    public String toY64(byte[] data) throws YAXException {
        if (data == null) {
            throw new YAXException("nothing to encode");
        }
        return Base64.getEncoder().encodeToString(data).replace('+', '.').replace('/', '_').replace('=', '-');
    }
}
