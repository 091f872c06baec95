package syrenia.filter.dnt;

import org.apache.log4j.Logger;

import syrenia.filter.RequestInterface;
import syrenia.filter.yhdrs.YhdrsTreatment;
import syrenia.security.yhdrs.YahooHeaders;
import syrenia.security.yhdrs.execeptions.YhdrsException;

/**
 * DoNotTrackFilterBase implemented those functions common for dnt filters.
 */
public abstract class DoNotTrackFilterBase {
    private final static Logger logger = Logger.getLogger(DoNotTrackFilterBase.class);

    /**
     * Builds the AO cookie value from the request's DNT and User-Agent headers and the
     * current AO value supplied by getAOValue().
     *
     * @param request
     * @return the AO cookie value, or an empty string if it could not be set
     */
    public String validateDNT(RequestInterface request) {
        // Only YhdrsException is caught; any other exception from getAOValue or the header lookups
        // propagates to the caller.
        String ret;
        try {
            String aoValue = getAOValue(request);
            // Absent DNT or User-Agent headers are passed on unchanged to setAOCookie.
            String dnt = request.getHeader("DNT");
            String ua = request.getHeader("User-Agent");
            ret = YahooHeaders.setAOCookie(dnt, aoValue, ua);
            if (logger.isDebugEnabled()) {
                logger.debug("validateDNT: dnt=" + dnt + " ua=" + ua + " ret=" + ret);
            }
        } catch (YhdrsException e) {
            logger.error("Error setting dnt", e);
            // An empty string, not null, marks failure, so callers can test the length instead of
            // checking for null.
            ret = "";
        }
        return ret;
    }

    /**
     * @return The max age in seconds to be used in the DNT Cookie.
     */
    public static int getMaxAge() {
        // Narrowing cast: a max age outside the int range would not survive unchanged.
        return (int) YhdrsTreatment.getAOMaxAge();
    }

    /**
     * @return The expiration time to be used in the DNT Cookie.
     */
    public static String getExpiry() {
        return YhdrsTreatment.getAOExpires();
    }

    /**
     * Derived classes must implement this method: it returns the contents of the cookies AO
     * value for this request.
     *
     * @param request contains the AO value
     * @return null or the current cookie AO value
     */
    protected abstract String getAOValue(RequestInterface request);

}
