package syrenia.filter.yhdrs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import syrenia.filter.CookieWrapper;
import syrenia.filter.HeaderResponseTreatment;
import syrenia.security.yhdrs.YahooHeaders;

/**
 * Header and cookie treatment that validates Set-Cookie headers and caps
 * cookie max ages.
 */
public class YhdrsTreatment implements HeaderResponseTreatment, CookieResponseTreatment
{
    private static final Logger logger = Logger.getLogger(HeaderResponseTreatment.class);

    public static final String COOKIE_HEADER = "Set-Cookie";
    public static final long TWO_YEARS_IN_SECONDS = 2*365*24*3600;
    public static final long TWENTY_YEARS_IN_SECONDS = 20*365*24*3600;
    public static final long TWENTY_YEARS_IN_MS = TimeUnit.MILLISECONDS.convert(TWENTY_YEARS_IN_SECONDS, TimeUnit.SECONDS);


    private static final String DATE_PATTERN = "EEE, dd-MMM-yyyy HH:mm:ss z";



    private static final YhdrsTreatment sharedTreatment = new YhdrsTreatment();

    /**
     * One formatter per thread, since SimpleDateFormat is not thread-safe.
     */
    static final ThreadLocal<DateFormat> DATE_FORMAT =
        new ThreadLocal<DateFormat>()
        {
            @Override
            protected DateFormat initialValue()
            {
                DateFormat df =
                    new SimpleDateFormat(DATE_PATTERN, Locale.US);

                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                return df;
            }
        };


    /**
     * Validates the value of a Set-Cookie header; other headers pass unchanged.
     * 
     * @param name the header name
     * @param value the value
     * @return the treated header value
     * @see syrenia.filter.HeaderResponseTreatment#treatHeader(java.lang.String, java.lang.String)
     */
    @Override
    public String treatHeader(String name, String value)
    {
        if (!COOKIE_HEADER.equalsIgnoreCase(name))
        {
            return value;
        }

        return YahooHeaders.validateCookie(value);
    }

    /**
     * Gets the AO expires date, twenty years from now.
     *
     * @return the AO expires
     */
    public static String getAOExpires()
    {
        return DATE_FORMAT.get().format(new Date(System.currentTimeMillis() + TWENTY_YEARS_IN_MS));
    }

    /**
     * Gets the AO max age in seconds.
     *
     * @return the AO max age
     */
    public static long getAOMaxAge()
    {
        return TWENTY_YEARS_IN_SECONDS;
    }

    /**
     * Gets the max age, capped at twenty years for AO and two years otherwise.
     * 
     * @param cookieName the cookie name
     * @param expires the requested max age in seconds
     * @return the max age
     */
    public static int getMaxAge(String cookieName, int expires)
    {
        int maxExpires;
        if ("AO".equals(cookieName))
        {
            maxExpires = (int) TWENTY_YEARS_IN_SECONDS;
        }
        else
        {
            maxExpires = (int) TWO_YEARS_IN_SECONDS;
        }
        if (expires > maxExpires)
        {
            return maxExpires;
        }
        return expires;
    }

    /**
     * Gets the name.
     * 
     * @return the name
     * @see syrenia.filter.yhdrs.CookieResponseTreatment#getName()
     */
    @Override
    public String getName()
    {
        return "YhdrsTreatment";
    }


    /**
     * Validates a cookie's maxAge for the Y conventions.
     * 
     * @param cookie the cookie
     * @return the treated cookie
     * @see syrenia.filter.yhdrs.CookieResponseTreatment#treatCookie(syrenia.filter.CookieWrapper)
     */
    @Override
    public CookieWrapper treatCookie(CookieWrapper cookie)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Cookie name: " + cookie.getName() + "Cookie max age: " + cookie.getMaxAge());
        }

        cookie.setMaxAge(getMaxAge(cookie.getName(), cookie.getMaxAge()));

        return cookie;
    }

    /**
     * Gets the sharedtreatment.
     * 
     * @return the sharedtreatment
     */
    public static YhdrsTreatment getSharedtreatment()
    {
        return sharedTreatment;
    }
}
