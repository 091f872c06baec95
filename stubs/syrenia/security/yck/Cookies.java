package syrenia.security.yck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the syrenia.security.yck library, which cannot be had: parses and rewrites Cookie headers.
 */
final class Cookies {

    private Cookies() {
    }

    /** Gives the {name, value} pairs of a header: split at ';', trimmed, entries without '=' ignored. */
    static List<String[]> parse(String header) {
        List<String[]> cookies = new ArrayList<String[]>();
        for (String entry : header.split(";")) {
            entry = entry.trim();
            int eq = entry.indexOf('=');
            if (eq >= 0) {
                cookies.add(new String[] { entry.substring(0, eq), entry.substring(eq + 1) });
            }
        }
        return cookies;
    }

    /** Gives the value of the first cookie of that name, or null. */
    static String find(List<String[]> cookies, String name) {
        for (String[] cookie : cookies) {
            if (cookie[0].equals(name)) {
                return cookie[1];
            }
        }
        return null;
    }

    /** Gives the value of a field of {@code k=v&k=v}, or null. */
    static String field(String value, String field) {
        if (value != null) {
            for (String pair : value.split("&")) {
                int eq = pair.indexOf('=');
                if (eq >= 0 && pair.substring(0, eq).equals(field)) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    /** Removes the named cookies and rewrites the header as the rest joined by "; ". */
    static void strip(StringBuffer header, String[] names) {
        List<String> drop = Arrays.asList(names);
        StringBuilder kept = new StringBuilder();
        for (String[] cookie : parse(header.toString())) {
            if (!drop.contains(cookie[0])) {
                if (kept.length() > 0) {
                    kept.append("; ");
                }
                kept.append(cookie[0]).append('=').append(cookie[1]);
            }
        }
        header.setLength(0);
        header.append(kept);
    }

    /** The ValidateInterface check. */
    static int validate(StringBuffer header, int flags) {
        int y = 0;
        int t = 0;
        for (String[] cookie : parse(header.toString())) {
            if (cookie[0].equals("Y")) {
                y++;
            } else if (cookie[0].equals("T")) {
                t++;
            }
        }
        int result = 0;
        if (y > 1 || t > 1) {
            result = ValidateInterface.TOO_MANY_YT;
        } else if (t > 0 && (flags & ValidateInterface.FLAG_ENCRYPT_REQUIRE) != 0) {
            result = ValidateInterface.ENCRYPT_RECEIVED_T;
        }
        if (result != 0) {
            strip(header, new String[] { "Y", "T" });
        }
        return result;
    }
}
