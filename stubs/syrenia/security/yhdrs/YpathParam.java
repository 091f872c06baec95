package syrenia.security.yhdrs;

/**
 * Stand-in for the syrenia.security.yhdrs library, which cannot be had: the values of a
 * Y-Path hop.
 */
public enum YpathParam {
    /** the address the hop came from */
    FROM_SA,
    /** the address that received the hop */
    BY_SA,
    /** whether the hop is signed */
    SIG_BL,
    /** whether the hop came over SSL */
    SSL_BL
}
