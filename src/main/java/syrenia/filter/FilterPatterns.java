package syrenia.filter;

import java.util.regex.Pattern;

/**
 * Precompiled patterns shared by the filters.
 */
public final class FilterPatterns {

    /** A comma. */
    public static final Pattern PAT_COMMA = Pattern.compile(",");

    /** Commas and/or white space. */
    public static final Pattern PAT_COMMA_WS = Pattern.compile("[,\\s]+");

    private FilterPatterns() {
    }
}
