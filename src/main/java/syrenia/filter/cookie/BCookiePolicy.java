package syrenia.filter.cookie;

public enum BCookiePolicy {

    /**
     * The B cookie is off. No bookkeeping will be performed.
     */
    OFF,

    /**
     * The B cookie is on for only those hosts listed in the whitelist.
     */
    ON,

    /**
     * The B cookie is on for every host.
     */
    ON_ANY;

}
