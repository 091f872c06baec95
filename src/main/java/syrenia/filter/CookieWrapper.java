/*
 * Holds one cookie's fields as plain values. Name and value are fixed when the object is built,
 * while domain, path, comment, max age, secure flag and version can be set later through setters
 * and are read back unchanged.
 */
package syrenia.filter;

/**
 * A plain cookie, independent of any servlet API.
 */
public class CookieWrapper {

    /**
     * Name and value cannot change after construction, so a cookie with another value needs a new
     * instance.
     */
    private final String name;
    private final String value;
    private String domain;
    private String path;
    private String comment;
    /**
     * Starts at -1 rather than 0, so a cookie whose max age is never set reports -1. Secure starts
     * false and version starts at 0.
     */
    private int maxAge = -1;
    private boolean secure;
    private int version;

    /**
     * Makes no checks, so a null name or value is stored as given.
     */
    public CookieWrapper(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public boolean getSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
