package syrenia.filter.cookie;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import syrenia.filter.CookieWrapper;
import syrenia.filter.FilterPatterns;
import syrenia.filter.RequestInterface;
import syrenia.filter.ResponseInterface;
import syrenia.filter.yhdrs.YhdrsTreatment;
import syrenia.security.bcookie.BCookie;
import syrenia.security.bcookie.BCookieProvider;
import syrenia.security.bcookie.InvalidBCookieCOPPAException;
import syrenia.security.bcookie.InvalidBCookieException;
import syrenia.security.yck.CookieJarInterface;
import syrenia.security.yck.UtilsInterface;
import syrenia.security.yck.ValidateInterface;
import syrenia.security.yck.YCKException;
import syrenia.security.yck.YTCookieInterface;
import syrenia.security.yck.YckProvider;
import syrenia.security.yiv.YIV;
import syrenia.security.yiv.YIVException;

/**
 * Logic for cookie setting/management
 * 
 * Configuration is via the builder.
 */
public class CookieLogic {

  // hard coded list of yahoo domains for cookie reconciliation
  private static final String[] YAHOO_DOMAINS = new String[] { "yahoo.com", "yahoo.co.jp",
      "yahoo.com.cn", "yahoo-inc.com" };

  /**
   * Cookie names passed to utils.stripCookies to remove those cookies from a header buffer.
   */
  private static final String[] YTFB = new String[] { "B", "F", "T", "Y" }; // YTFB cookies
  private static final String[] B = new String[] {"B"};
  private static final String[] YT = new String[] {"T", "Y"};

  // request attribute to pass scope_check to client
  public static final String COOKIE_DATA_SCOPE_CHECK = "syrenia.cookie.scope_check";

  private static final Logger logger = Logger.getLogger(CookieLogic.class);

  static final ValidateInterface validate;
  static final UtilsInterface utils;

  static {
    try {
      validate = YckProvider.newValidate();
      utils = YckProvider.newUtils();
    } catch (YCKException e) {
      throw new RuntimeException(e);
    }
  }

  private final boolean doNotSendBCookiesOut;
  private final boolean enabled;
  private final boolean detectErrorForgery;
  private final int detectErrorForgeryErrorCode;
  private final boolean yahooNoCookies;
  private final boolean xYahooCookie;
  private final boolean yahooYTScopeAny;
  private final boolean yahooYTScopeRequired;
  private final String[] bCookieMimeTypes;
  private final String cookieDomain;
  private final String[] yahooYTScopeAllow;
  private final String[] yahooYTScopeDeny;
  private final BCookiePolicy bCookieSetting;
  private final Encrypt encrypted;
  private final CookieFactory cookieFactory;

  private static final long DAYS_IN_2_YEARS = 730L;
  private static final long SECONDS_PER_HOUR = 3600L;
  private static final long SECONDS_PER_DAY = 86400L;
  /**
   * 730 × 86,400 = 63,072,000 seconds. It is kept as long and cast to int where used as a cookie
   * max age.
   */
  private static final long SECONDS_IN_2_YEARS = DAYS_IN_2_YEARS * SECONDS_PER_DAY;

  private CookieLogic(Builder builder) {
    this.doNotSendBCookiesOut = builder.doNotSendBCookiesOut;
    this.enabled = builder.enabled;
    this.detectErrorForgery = builder.detectErrorForgery;
    this.detectErrorForgeryErrorCode = builder.detectErrorForgeryErrorCode;
    this.yahooNoCookies = builder.yahooNoCookies;
    this.xYahooCookie = builder.xYahooCookie;
    this.yahooYTScopeAny = builder.yahooYTScopeAny;
    this.yahooYTScopeRequired = builder.yahooYTScopeRequired;
    this.bCookieMimeTypes = builder.bCookieMimeTypes;
    this.cookieDomain = builder.cookieDomain;
    this.yahooYTScopeAllow = builder.yahooYTScopeAllow;
    this.yahooYTScopeDeny = builder.yahooYTScopeDeny;
    this.bCookieSetting = builder.bCookieSetting;
    this.encrypted = builder.encrypted;
    this.cookieFactory = builder.cookieFactory;
  }

  public static final class Builder {

    // defaults:
    private boolean doNotSendBCookiesOut = false;
    private boolean enabled = true;
    private boolean detectErrorForgery = true;
    private int detectErrorForgeryErrorCode = 0;
    private boolean yahooNoCookies = false;
    private boolean xYahooCookie = false;
    private boolean yahooYTScopeAny = false;
    private boolean yahooYTScopeRequired = true;
    private String[] bCookieMimeTypes = new String[0];
    private String cookieDomain = ".yahoo.com";
    private String[] yahooYTScopeAllow;
    private String[] yahooYTScopeDeny;
    private BCookiePolicy bCookieSetting = BCookiePolicy.ON_ANY;
    private Encrypt encrypted = Encrypt.DENY;
    private CookieFactory cookieFactory;

    public void setDoNotSendBCookiesOut(String doNotSendBCookiesOut) {
      if (null != doNotSendBCookiesOut) {
        setDoNotSendBCookiesOut(Boolean.valueOf(doNotSendBCookiesOut));
      }
    }

    public void setDoNotSendBCookiesOut(boolean doNotSendBCookiesOut) {
      this.doNotSendBCookiesOut = doNotSendBCookiesOut;
      if (logger.isDebugEnabled()) {
        logger.debug("doNotSendBCookiesOut: " + this.doNotSendBCookiesOut);
      }
    }

    public void setEnabled(String enabled) {
      if (null != enabled) {
        setEnabled(Boolean.valueOf(enabled));
      }
    }

    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
      if (logger.isDebugEnabled()) {
        logger.debug("cookie.data.filter.enabled: " + this.enabled);
      }
    }

    /**
     * Input is trimmed first. "on" or "rewrite" enables detection with code 0 (rewrite). "off"
     * disables it. Any other value must be an HTTP code of at least 300, for example "403" sends
     * 403.
     */
    public void setDetectErrorForgeryConfig(String detectErrorForgeryConfig) throws CookieConfigurationException {
      if (null != detectErrorForgeryConfig) {
        detectErrorForgeryConfig = detectErrorForgeryConfig.trim(); // make sure string is not padded on left or right
        if ("on".equalsIgnoreCase(detectErrorForgeryConfig) || "rewrite".equalsIgnoreCase(detectErrorForgeryConfig)) {
          setDetectErrorForgery(true);
          setDetectErrorForgeryErrorCode(0);
        } else if ("off".equalsIgnoreCase(detectErrorForgeryConfig)) {
          setDetectErrorForgery(false);
        } else {
          try {
            setDetectErrorForgery(true);
            setDetectErrorForgeryErrorCode(Integer.parseInt(detectErrorForgeryConfig));
            // The builder already holds detection on and the parsed code when this throws.
            if (detectErrorForgeryErrorCode < 300) {
              throw new CookieConfigurationException(
                  "cookie.data.detect.forgery must be >= 300, received: "
                      + detectErrorForgeryErrorCode);
            }
          } catch (NumberFormatException numEx) {
            // Only a non-numeric value lands here. The below-300 exception is not a
            // NumberFormatException, so it passes this catch.
            throw new CookieConfigurationException(
                "cookie.data.detect.forgery must be one of: (Off|rewrite|<HTTP error code>)",
                numEx);
          }
        }
        if (logger.isDebugEnabled()) {
          logger.debug("detectErrorForgery: " + detectErrorForgery
                  + " detectErrorForgeryErrorCode: " + detectErrorForgeryErrorCode);
        }
      }
    }
    
    public void setDetectErrorForgery(boolean detectErrorForgery) {
      this.detectErrorForgery = detectErrorForgery;
      if (logger.isDebugEnabled()) {
        logger.debug("detectErrorForgery: " + this.detectErrorForgery);
      }
    }

    public void setDetectErrorForgeryErrorCode(int detectErrorForgeryErrorCode) {
      this.detectErrorForgeryErrorCode = detectErrorForgeryErrorCode;
      if (logger.isDebugEnabled()) {
        logger.debug("detectErrorForgeryErrorCode: " + this.detectErrorForgeryErrorCode);
      }
    }

    public void setYahooNoCookies(String yahooNoCookies) {
      if (null != yahooNoCookies) {
        setYahooNoCookies(Boolean.valueOf(yahooNoCookies));
      }
    }

    public void setYahooNoCookies(boolean yahooNoCookies) {
      this.yahooNoCookies = yahooNoCookies;
      if (logger.isDebugEnabled()) {
        logger.debug("yahooNoCookies: " + yahooNoCookies);
      }
    }

    public void setxYahooCookie(String xYahooCookie) {
      if (null != xYahooCookie) {
        setxYahooCookie(Boolean.valueOf(xYahooCookie));
      }
    }

    public void setxYahooCookie(boolean xYahooCookie) {
      this.xYahooCookie = xYahooCookie;
      if (logger.isDebugEnabled()) {
        logger.debug("xYahooCookie: " + this.xYahooCookie);
      }
    }

    public void setYahooYTScopeAny(String yahooYTScopeAny) {
      if (null != yahooYTScopeAny) {
        setYahooYTScopeAny(Boolean.valueOf(yahooYTScopeAny));
      }
    }

    public void setYahooYTScopeAny(boolean yahooYTScopeAny) {
      this.yahooYTScopeAny = yahooYTScopeAny;
      if (logger.isDebugEnabled()) {
        logger.debug("yahooYTScopeAny: " + this.yahooYTScopeAny);
      }
    }

    /**
     * There is no null check here. Boolean.valueOf(null) is false, so a null value turns the scope
     * requirement off.
     */
    public void setYahooYTScopeRequired(String yahooYTScopeRequired) {
      setYahooYTScopeRequired(Boolean.valueOf(yahooYTScopeRequired));
    }

    public void setYahooYTScopeRequired(boolean yahooYTScopeRequired) {
      this.yahooYTScopeRequired = yahooYTScopeRequired;
      if (logger.isDebugEnabled()) {
        logger.debug("yahooYTScopeRequired: " + this.yahooYTScopeRequired);
      }
    }

    /**
     * Any value other than "off" or "on" selects the ON (by type) policy. A comma list becomes the
     * accepted MIME types. A blank value keeps the previous type list, which defaults to empty.
     */
    public void setbCookie(String bcookie) {
      if (null != bcookie) {
        bcookie = bcookie.trim();
        if ("off".equalsIgnoreCase(bcookie)) {
          setbCookieSetting(BCookiePolicy.OFF);
        } else if ("on".equalsIgnoreCase(bcookie)) {
          setbCookieSetting(BCookiePolicy.ON_ANY);
        } else {
          setbCookieSetting(BCookiePolicy.ON);
          if (bcookie.length() > 0) {
            setbCookieMimeTypes(splitString(bcookie));
          }
        }
      }
    }

    public void setbCookieMimeTypes(String[] bCookieMimeTypes) {
      // The caller's array is copied and each entry trimmed, so later changes to it do not reach
      // the builder. Null stays null.
      this.bCookieMimeTypes = dupeString(bCookieMimeTypes);
      if (logger.isDebugEnabled()) {
        logger.debug(" bCookieMimeTypes: "
                + (null == this.bCookieMimeTypes ? "(null)" : Arrays.asList(this.bCookieMimeTypes)));
      }
    }

    public void setCookieDomain(String cookieDomain) {
      if (null != cookieDomain) {
        this.cookieDomain = cookieDomain;
        if (logger.isDebugEnabled()) {
          logger.debug("cookieDomain: " + this.cookieDomain);
        }
      }
    }

    public void setYahooYTScopeAllow(String yahooYTScopeAllow) {
      if (null != yahooYTScopeAllow) {
        setYahooYTScopeAllow(splitString(yahooYTScopeAllow));
      }
    }

    public void setYahooYTScopeAllow(String[] yahooYTScopeAllow) {
      if (null != yahooYTScopeAllow) {
        this.yahooYTScopeAllow = dupeString(yahooYTScopeAllow);
        if (logger.isDebugEnabled()) {
          logger.debug("yahooYTScopeAllow: "
                  + (this.yahooYTScopeAllow != null ? Arrays.asList(this.yahooYTScopeAllow) : "(null)"));
        }
      }
    }

    public void setYahooYTScopeDeny(String yahooYTScopeDeny) {
      if (null != yahooYTScopeDeny) {
        setYahooYTScopeDeny(splitString(yahooYTScopeDeny));
      }
    }

    public void setYahooYTScopeDeny(String[] yahooYTScopeDeny) {
      if (null != yahooYTScopeDeny) {
        this.yahooYTScopeDeny = dupeString(yahooYTScopeDeny);
        if (logger.isDebugEnabled()) {
          logger.debug("yahooYTScopeDeny: "
                  + (this.yahooYTScopeDeny != null ? Arrays.asList(this.yahooYTScopeDeny) : "(null)"));
        }
      }
    }

    public void setbCookieSetting(BCookiePolicy bCookieSetting) {
      if (null != bCookieSetting) {
        this.bCookieSetting = bCookieSetting;
        if (logger.isDebugEnabled()) {
          logger.debug(" bCookieSetting: " + this.bCookieSetting);
        }
      }
    }

    public void setEncrypted(String encrypted) {
      if (null != encrypted) {
        setEncrypted(Encrypt.fromString(encrypted));
      }
    }

    public void setEncrypted(Encrypt encrypted) {
      this.encrypted = encrypted;
    }

    public void setCookieFactory(CookieFactory cookieFactory) {
      this.cookieFactory = cookieFactory;
    }
    
    public boolean isDoNotSendBCookiesOut() {
      return doNotSendBCookiesOut;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public boolean isDetectErrorForgery() {
      return detectErrorForgery;
    }

    public int getDetectErrorForgeryErrorCode() {
      return detectErrorForgeryErrorCode;
    }

    public boolean isYahooNoCookies() {
      return yahooNoCookies;
    }

    public boolean isxYahooCookie() {
      return xYahooCookie;
    }

    public boolean isYahooYTScopeAny() {
      return yahooYTScopeAny;
    }

    public boolean isYahooYTScopeRequired() {
      return yahooYTScopeRequired;
    }

    public String[] getbCookieMimeTypes() {
      return bCookieMimeTypes;
    }

    public String getCookieDomain() {
      return cookieDomain;
    }

    public String[] getYahooYTScopeAllow() {
      return yahooYTScopeAllow;
    }

    public String[] getYahooYTScopeDeny() {
      return yahooYTScopeDeny;
    }

    public BCookiePolicy getbCookieSetting() {
      return bCookieSetting;
    }

    public Encrypt getEncrypted() {
      return encrypted;
    }

    public CookieFactory getCookieFactory() {
      return cookieFactory;
    }

    /**
     * cookieFactory has no default and is required. All other settings fall back to the defaults
     * above, and the scope allow/deny lists default to null.
     */
    public CookieLogic build() {
      if (null == cookieFactory) {
        throw new IllegalArgumentException("A valid CookieFactory must be used to build");
      }
      return new CookieLogic(this);
    }

    /**
     * A blank input gives null, not an empty array. Otherwise it is split on PAT_COMMA and each
     * part trimmed, so "a, b" gives ["a","b"].
     */
    private static String[] splitString(String str) {
      if (str.trim().length() <= 0)
        return null;
      String vals[] = FilterPatterns.PAT_COMMA.split(str);
      for (int i = 0; i < vals.length; i++) {
        vals[i] = vals[i].trim();
      }
      return vals;
    }

    private static String[] dupeString(String[] str) {
      if (null == str) {
        return null;
      }
      String vals[] = Arrays.copyOf(str, str.length);
      for (int i = 0; i < vals.length; i++) {
        vals[i] = vals[i].trim();
      }
      return vals;
    }
  }

  /**
   * Processes cookie data
   * 
   * @param request
   * @param response
   * @return true to continue, false to return
   * @throws IOException
   */
  public boolean filter(RequestInterface request, ResponseInterface response) throws IOException {

    // cookie data filter is not enabled, just continue request processing
    if (!enabled) {
      if (logger.isDebugEnabled()) {
        logger.debug("skipping cookie data processing");
      }
      return true;
    }

    BCookieProvider bCookieProvider = BCookieProvider.getInstance();

    // whether to continue request processing or return
    boolean cont;

    // move x-yahoocookie to cookie header if configured
    processXYahooCookieHeader(request, xYahooCookie);

    // check if yiv has placed a semi-treated cookie header in the request
    // attribute
    String cookieHeader = (String) request
        .getAttribute("syrenia_yiv_servlet.semi_treated_cookie_header");
    // A header already treated by YIV takes precedence over the raw Cookie header. A missing
    // header becomes "", so the jar is always built from a non-null string.
    if (cookieHeader == null) {
      cookieHeader = request.getHeader("cookie");
    }
    if (cookieHeader == null) {
      cookieHeader = "";
    }

    StringBuffer cookieHeaderValue = new StringBuffer(cookieHeader);

    if (logger.isDebugEnabled()) {
      logger.debug("Got cookie: '" + cookieHeaderValue.toString() + "'");
    }

    // 2. Remove all cookies header if configured
    removeCookies(request, yahooNoCookies);

    // 3. Verify cookies
    CookieJarInterface jar = null;
    YTCookieInterface ytCookie = null;

    try {
      if (yahooNoCookies) {
        // if the 'yahoo_no_cookies' option is specified, then don't add the
        // cookie header and don't reconcile the cookies
        cont = true;
      } else {
        // 4. Construct cookieJar of the pass in cookieHeaderValue
        jar = YckProvider.newCookieJar(cookieHeaderValue.toString());

        // 5. Verify b-cookie
        String host = request.getServerName();

        // get just the hostname from the HOST header
        if (host != null) {
          try {
            // Strips the port from the Host value. A value YIV rejects ends the request with 400.
            // The jar is still closed by finally.
            host = YIV.getHostPort(host);
          } catch (YIVException e) {
            logger.error("Bad 'Host' Header: " + host);
            response.sendError(400);
            return false;
          }
        }

        // checkBCookie will modify cookieHeaderValue if bcookie is not valid
        // checkBCookie returns a boolean indicating if we need to
        // regenerate the cookieJar to keep it in sync with the
        // cookieHeaderValue
        // first, this is potentially an optimization, if checkBCookie does not
        // modify the cookie, then there's no need to regenerate the cookieJar
        // second, the YCK doesn't provide aaccess to it's CookieInfo map which
        // is what we really
        // want, so we have to regenerate the cookieJar in order to remove the
        // bcookie
        // from it. Until YCK offers a solution that doesn't require that, we
        // have to live with
        // the current solution
        boolean regenerateCookieJar = checkBCookie(host, cookieHeaderValue,
                jar, request, response, bCookieProvider);
        // Every jar is closed before its replacement is made. This keeps at most one jar open, and
        // that is the one the finally block closes.
        if (regenerateCookieJar) {
          // re-create the cookieJar with the new cookieHeaderValue
          // since the "B" cookie was removed from it
          jar.close();
          jar = YckProvider.newCookieJar(cookieHeaderValue.toString());
        }

        // 6. Verify cookies
        if (detectErrorForgery) {
          if (logger.isDebugEnabled()) {
            logger.debug("checking for forged cookies");
          }
          // this may modify the cookie header
          cont = detectForgery(cookieHeaderValue, response);
          if (!cont)
            return false;

          // re-create the cookie jar with the (potentially) modified headers
          jar.close();
          jar = YckProvider.newCookieJar(cookieHeaderValue.toString());
        }

        // 7. Decrypt cookie
        decryptCookie(request, cookieHeaderValue, jar);

        // 8. ensure cookieJar is in sync with cookieHeaderValue
        jar.close();

        // decryptCookie may have replaced or stripped Y/T in the buffer. The jar must match it
        // before the T cookie is extracted.
        jar = YckProvider.newCookieJar(cookieHeaderValue.toString());

        // 9. Verify Y/T cookies
        boolean ytCookieIntegrity;
        try {
          ytCookie = jar.createTCookie();
          ytCookieIntegrity = ytCookie.checkIntegrity();
        } catch (YCKException e) {
          ytCookieIntegrity = false;
          if (logger.isDebugEnabled()) {
            logger.debug("error extracting t-cookie", e);
          }
        }

        // Action is taken only when a Y or T cookie is actually present. A request without either
        // passes even when the integrity check failed.
        if (detectErrorForgery && !ytCookieIntegrity
                && ((jar.getFullCookie("Y") != null) || (jar.getFullCookie("T") != null))) {
          // 9 [cont]: check if Y/T cookies are valid
          if (logger.isDebugEnabled()) {
            String msg = "Y/T Cookies Invalid (integrity):"
                    + (jar.getCookiePart("Y", "l") != null ? "Y.l " : "")
                    + (jar.getCookiePart("Y", "n") != null ? "Y.n " : "")
                    + "(sig not valid) ";
            logger.debug(msg);
          }

          // A non-zero code sends that HTTP error. Zero means rewrite mode: Y/T are stripped and
          // processing continues without them.
          if (detectErrorForgeryErrorCode != 0) {
            // configured to forward request to error page
            response.sendError(detectErrorForgeryErrorCode);
            return false;
          }
          // else configured to rewrite T/Y cookies
          utils.stripCookies(cookieHeaderValue, YT);
          // && regenerate the cookie jar
          jar.close();
          jar = YckProvider.newCookieJar(cookieHeaderValue.toString());

          // The old T cookie is closed and nulled before the retry. If createTCookie then throws,
          // the finally block will not close it a second time.
          if (null != ytCookie) {
            ytCookie.close();
            ytCookie = null;
          }
          try {
            ytCookie = jar.createTCookie();
            ytCookieIntegrity = ytCookie.checkIntegrity();
          } catch (YCKException e) {
            ytCookieIntegrity = false;
            if (logger.isDebugEnabled()) {
              logger.debug("error extracting t-cookie", e);
            }
            // createTCookie may have succeeded before checkIntegrity threw. It is closed here and
            // nulled so that finally skips it.
            if (null != ytCookie) {
              ytCookie.close();
            }
            ytCookie = null;
          }
        }

        // 10. Verify scope
        if (!checkScope(ytCookie)) {
          // strip Y/T cookies and flag the failed scope check
          utils.stripCookies(cookieHeaderValue, YT);
          jar.close();
          jar = YckProvider.newCookieJar(cookieHeaderValue.toString());
          request.setAttribute(COOKIE_DATA_SCOPE_CHECK, Boolean.FALSE);

        } else {
          request.setAttribute(COOKIE_DATA_SCOPE_CHECK, Boolean.TRUE);
        }

        // 11. Set bcookie
        try {
          CookieWrapper bCookie = addBCookie(bCookieProvider, jar, request, host);
          if (bCookie != null) {
            if (logger.isDebugEnabled()) {
              logger.debug("adding bcookie: " + bCookie.getValue());
            }

            // bcookie-set early to prevent some other filter from adding it
            request.setAttribute("bcookie-set", Boolean.TRUE);
            // pass cookie attributes upstream
            request.setAttribute("pending-bcookie", bCookie);

            if (!doNotSendBCookiesOut) {
              response.addCookie(bCookie);
            }

            // regenerate cookie jar with updated header
            jar.close();
            // Only the jar sees the extra "pending-bcookie" entry. cookieHeaderValue is not
            // changed, so the Cookie header set at the end does not contain it.
            jar = YckProvider.newCookieJar(cookieHeaderValue + "; pending-bcookie="
                    + bCookie.getValue());
          }
        } catch (InvalidBCookieException e) {
          // the bcookie is generated by the server itself
          logger.info("unable to create bcookie", e);
          // The b-cookie is generated here, so a failure is treated as a server error, 500.
          response.sendError(500);
          return false;
        }

        // 12. Reconcile with the cookie header
        if (logger.isDebugEnabled()) {
          logger.debug("reconciling cookies");
        }
        // Only servlet cookies whose name is also in the jar survive, and they take the jar's
        // value. Cookies stripped from the buffer above therefore also disappear from
        // request.getCookies.
        CookieWrapper[] reconciledCookies = reconcileCookie(jar, request.getWrappedCookies());
        request.clearCookies();
        if (null != reconciledCookies) {
          for (CookieWrapper cookie : reconciledCookies) {
            request.addCookie(cookie);
          }
        }

        cont = true; // continue processing request

        // A header that is empty or blank after stripping is removed entirely rather than
        // forwarded as an empty Cookie header.
        if (cookieHeaderValue != null && cookieHeaderValue.toString().trim().length() > 0) {
          request.setHeaders("Cookie", cookieHeaderValue.toString());
        } else {
          request.removeHeaders("COOKIE");
        }
      }
    } catch (YCKException e) {
      logger.error("error constructing cookie jar", e);
      jar = null; // a jar is closed before the next one is made, so this one is closed already
      response.sendError(500);
      return false; // stop processing request
    } finally {
      if (null != ytCookie) {
        ytCookie.close();
      }
      if (null != jar) {
        jar.close();
      }
    }

    // Every path that reaches here has set cont to true. Paths that stop the request return false
    // earlier.
    return cont; // continue processing request
  } // filter

  /**
   * Decrypts cookie if required/allowed
   * @param request
   * @param cookieHeaderValue
   * @param jar
   */
  void decryptCookie(RequestInterface request, StringBuffer cookieHeaderValue,
      CookieJarInterface jar) {
    // REQUIRE always tries to decrypt. ALLOW tries only when no plain T cookie is present. DENY
    // never decrypts. When appid or wssid is absent, the header is left unchanged, even under
    // REQUIRE.
    if ((Encrypt.REQUIRE == this.encrypted) ||
        ((Encrypt.ALLOW == this.encrypted) && (null == jar.getFullCookie("T")))) {
      // allowed/require, and no t cookie present, try to decrypt
      // (allowed mode will still continue if fails)
      boolean decryptionFailed = false;
      String appid = null;
      String wssid = null;
      Object appidAttribute = request.getAttribute("yahoo-yws-appid");
      Object wssidAttribute = request.getAttribute("yahoo-yws-wssid");
      // Request attributes win only when both are present. Otherwise both ids are taken from the
      // request parameters.
      if (appidAttribute != null && wssidAttribute != null) {
        appid = appidAttribute.toString();
        wssid = wssidAttribute.toString();
      } else {
        // for the old-school check by param
        Set entries = request.getParameterMap().entrySet();
        for (Object object : entries) {
          Map.Entry entry = (Map.Entry) object;

          // Keys are compared ignoring case, so "appid" and "APPID" in one request count as two
          // ids and make decryption fail.
          if("appid".equalsIgnoreCase((String) entry.getKey())) {
            if(appid != null) {
              if(logger.isDebugEnabled()) {
                logger.debug("received appid case-insesnstive multiple times, will fail decrypting cookies");
              }
              decryptionFailed = true;
            } else {
              try {
                appid = getAppOrWssID("appid", entry.getValue());
              } catch(TooManyIdsException tme) {
                decryptionFailed = true;
              }
            }
          }

          if("wssid".equalsIgnoreCase((String) entry.getKey())) {
            if(wssid != null) {
              if(logger.isDebugEnabled()) {
                logger.debug("received wssid case-insesnstive multiple times, will fail decrypting cookies");
              }
              decryptionFailed = true;
            } else {
              try {
                wssid = getAppOrWssID("wssid", entry.getValue());
              } catch(TooManyIdsException tme) {
                decryptionFailed = true;
              }
            }
          }
        }
      }
      
      // if the appid/wssid was received more than once, then must fail
      if(decryptionFailed || appid == null || wssid == null) {
        // noop
      } else if (cookieHeaderValue != null) {
        // now try to decrypt
        CookieJarInterface decryptedCookieJar = null;
        try {
          decryptedCookieJar = YckProvider.newCookieJar(appid, wssid, cookieHeaderValue.toString());
          String ycookie = decryptedCookieJar.getFullCookie("Y");
          String tcookie = decryptedCookieJar.getFullCookie("T");
          utils.stripCookies(cookieHeaderValue, YT);
          // The inserts go at index 0 in reverse order, so the buffer ends up as "Y=<y>; T=<t>;"
          // followed by what is left after stripping. For example, "B=x" becomes "Y=y1; T=t1;B=x".
          cookieHeaderValue.insert(0,";");
          cookieHeaderValue.insert(0,tcookie);
          cookieHeaderValue.insert(0,"; T=");
          cookieHeaderValue.insert(0,ycookie);
          cookieHeaderValue.insert(0,"Y=");
        } catch (YCKException e) {
          if (logger.isDebugEnabled()) {
            logger.debug("failed to decrypt cookie: ", e);
          }
          decryptionFailed = true;
        } finally {
          if(decryptedCookieJar != null) {
            decryptedCookieJar.close();
          }
        }
      }
      // On any failure the Y/T cookies are stripped, so no undecrypted values reach later steps.
      if (decryptionFailed) {
        // remove Y/T cookies from the header
        if (logger.isDebugEnabled()) {
          logger.debug("decryption failed and encryption required or received junk Y cookie, therefore removing");
        }
        utils.stripCookies(cookieHeaderValue, YT);
      }
    }
  }

  /**
   * Detects forgery in cookie header
   * 
   * may modify the cookie header
   * 
   * @param cookieHeaderValue
   * @param response
   * @return true if processing should continue
   * @throws IOException
   */
  boolean detectForgery(StringBuffer cookieHeaderValue, ResponseInterface response) throws IOException {
    // FLAG_ENCRYPT_REQUIRE is passed only in REQUIRE mode. It is what makes ENCRYPT_RECEIVED_T a
    // possible result.
    int result = validate.cookieHeader(cookieHeaderValue, 
      (Encrypt.REQUIRE == this.encrypted) ? ValidateInterface.FLAG_ENCRYPT_REQUIRE: ValidateInterface.FLAG_NONE);
    // check TOO_MANY_YT
    if ((ValidateInterface.TOO_MANY_YT == result) || (ValidateInterface.ENCRYPT_RECEIVED_T == result)) {
      // forgery detected

      if (detectErrorForgeryErrorCode != 0) {
        // configured to forward request to error page
        if (logger.isDebugEnabled()) {
          logger.debug("detectForgery failed: " + result);
        }
        response.sendError(detectErrorForgeryErrorCode);
        return false;
      }
    }
    return true;
  }

  /**
   * Check bcookie
   * 
   * Will delete Y/T/F/B cookies on non-yahoo hosts
   * 
   * @param host - hostname
   * @param cookieHeaderValueBuffer - cookie header value string buffer (may be modified)
   * @param jar
   * @param request
   * @param response
   * @param bCookieProvider
   * @return true if the cookie jar must be regenerated
   */
  boolean checkBCookie(String host, StringBuffer cookieHeaderValueBuffer, CookieJarInterface jar,
      RequestInterface request, ResponseInterface response, BCookieProvider bCookieProvider) {
    boolean hasValidBCookie = false;
    boolean regenerateCookieJar = false;
    String bCookieString = jar.getFullCookie("B");
    if (logger.isDebugEnabled()) {
      logger.debug("Checking b-cookie: '" + bCookieString + "'");
    }
    if (bCookieString != null) {
      BCookie bCookie = null;
      try {
        bCookie = bCookieProvider.createBCookie(bCookieString);
        bCookie.verify();
        hasValidBCookie = true;
      } catch (InvalidBCookieCOPPAException e) {
        if (logger.isDebugEnabled()) {
          logger.debug("invalid b-cookie: " + bCookieString, e);
        }
        hasValidBCookie = false;
        // set AO cookie
        CookieWrapper AO = issueCOPPAAOCookie(host, request);
        response.addCookie(AO);
      }catch (InvalidBCookieException e) {
        if (logger.isDebugEnabled()) {
          logger.debug("invalid b-cookie: " + bCookieString, e);
        }
        hasValidBCookie = false;
      } finally {
        // bCookie stays null if createBCookie threw, so only a created cookie is closed.
        if (null != bCookie) {
          bCookie.close();
        }
      }
    }

    // if the host isn't yahoo, then clear the y/t cookies, even if valid..
    // Note that this is independent of whether there's a b cookie
    if (!isValidCookiesOnNonYahooDomainHost(host, jar, hasValidBCookie, response)) {
      utils.stripCookies(cookieHeaderValueBuffer, YTFB);
      regenerateCookieJar = true;
    }

    // if there was a b-cookie but it's not valid, remove it
    // from cookieHeaderValue, so it is removed from the cookieJar too
    if (!hasValidBCookie && bCookieString != null)
    {
      utils.stripCookies(cookieHeaderValueBuffer, B);
      regenerateCookieJar = true;
    }

    return regenerateCookieJar;
  }

  /**
   * Issues the coppa AO cookie
   * @param m_host
   * @param request
   * @return coppa AO cookie
   */
  CookieWrapper issueCOPPAAOCookie(String m_host, RequestInterface request) {
    String DNT = "", dnt = "";
    if ((DNT = request.getHeader("DNT")) != null) {
      if (DNT.equals("1")) {
        dnt = "&dnt=1";
      }
    }
    // The value is "o=1&s=1", or "o=1&s=1&dnt=1" when the DNT header is exactly "1". Any other DNT
    // value is ignored.
    String value = "o=1&s=1" + dnt;
    CookieWrapper AOCookie = this.cookieFactory.cookie("AO",value);
    AOCookie.setPath("/");
    // The domain is the host with its port already stripped by the caller.
    AOCookie.setDomain(m_host);
    AOCookie.setMaxAge((int) YhdrsTreatment.getAOMaxAge());
    return AOCookie;
  }

  boolean isValidCookiesOnNonYahooDomainHost(String host, CookieJarInterface jar,
      boolean hasValidBCookie, ResponseInterface response) {
    // A null host skips the check and counts as valid. Only the Y.n, T.z and F.a parts, and a
    // valid B cookie, make the result false.
    if (host != null && !isYahoo(host)) {
      // only check if host exists (not null) and is not yahoo
      boolean bad_y = jar.getCookiePart("Y", "n") != null;
      boolean bad_t = jar.getCookiePart("T", "z") != null;
      boolean bad_f = jar.getCookiePart("F", "a") != null;
      if (bad_y) {
        if (logger.isDebugEnabled()) {
          logger.debug("attempting to delete bad Y cookie from browser");
        }
        // doNotSendBCookiesOut suppresses all of these deletion cookies, not only the one for B.
        // The request-side strip still happens in the caller.
        if (!doNotSendBCookiesOut) {
          response.addCookie(configureCookie(this.cookieFactory.cookie("Y", ""), host));
        }
      }
      if (bad_t) {
        if (logger.isDebugEnabled()) {
          logger.debug("attempting to delete bad T cookie from browser");
        }
        if (!doNotSendBCookiesOut) {
          response.addCookie(configureCookie(this.cookieFactory.cookie("T", ""), host));
        }
      }
      if (bad_f) {
        if (logger.isDebugEnabled()) {
          logger.debug("attempting to delete bad F cookie from browser");
        }
        if (!doNotSendBCookiesOut) {
          response.addCookie(configureCookie(this.cookieFactory.cookie("F", ""), host));
        }
      }
      if (hasValidBCookie) {
        if (logger.isDebugEnabled()) {
          logger.debug("attempting to delete bad B cookie from browser");
        }
        if (!doNotSendBCookiesOut) {
          response.addCookie(configureCookie(this.cookieFactory.cookie("B", ""), host));
        }
      }
      if (bad_y || bad_t || bad_f || hasValidBCookie) {
        return false;
      }
    }
    return true;
  }

  /**
   * Move x-yahoocookie header value to cookie header field if configured to do so
   * 
   * @param request
   * @param xYahooCookie
   */
  void processXYahooCookieHeader(RequestInterface request, boolean xYahooCookie) {
    String xYahooCookieHeader = request
        .getHeader("x-yahoocookie");
    if (xYahooCookie) {
      if (xYahooCookieHeader != null) {
        request.setHeaders("cookie",
            xYahooCookieHeader);
        // The X-YahooCookie value fully replaces any existing Cookie header, and the original
        // header is dropped.
        request.removeHeaders("x-yahoocookie");
        if (logger.isDebugEnabled()) {
          logger.debug("moved X-YahooCookie header to Cookie");
        }
      }
    }
  }

  /**
   * Clear cookies if configured to do so
   * @param request
   * @param yahooNoCookies
   */
  void removeCookies(RequestInterface request, boolean yahooNoCookies) {
    if (yahooNoCookies) {
      request.clearCookies();
      request.removeHeaders("cookie");
      // Setting "bcookie-set" also prevents addBCookie, or anything else checking the attribute,
      // from issuing a b-cookie.
      request.setAttribute("bcookie-set", Boolean.TRUE);
      if (logger.isDebugEnabled()) {
        logger.debug(
            "stripped all cookies since yahooNoCookies is set to true Bug:2002764");
      }
    }
  }

  /**
   * Creates a b-cookie (if configured and b-cookie not set already)
   * 
   * if host is null and/or empty, then b-cookie configuration is irrelevant - will never be able to
   * add a cookie if there is no host configured
   * 
   * will not modify cookie header
   * 
   * @param bCookieProvider
   * @param jar
   * @param request
   * @param host
   * @throws InvalidBCookieException
   * @return b-cookie (if available and not already set)
   */
  CookieWrapper addBCookie(BCookieProvider bCookieProvider, CookieJarInterface jar,
      RequestInterface request, String host) throws InvalidBCookieException {

    if (BCookiePolicy.OFF.equals( bCookieSetting)) {
      return null;
    }

    // Preconditions for issuing: a host, no earlier "bcookie-set" attribute, and no T cookie. A T
    // cookie marks a logged-in user, who gets no b-cookie.
    if (bCookieProvider == null || host == null || host.trim().length() <= 0 || request == null
        || request.getAttribute("bcookie-set") != null
        // no b-cookie for logged in users - logged in user will have a t-cookie
        || jar == null || jar.getFullCookie("T") != null) {
      return null;
    }

    if (BCookiePolicy.ON.equals( bCookieSetting)) {
      // Only the ON policy filters by type; ON_ANY skips this block. A request with no
      // Content-Type still gets a cookie under ON.
      String contentType = request.getContentType();
      if (contentType != null) {
        if (bCookieMimeTypes == null) {
          logger.error("bcookie by type, but no content types defined, please set cookie.data.bcookie");
          return null;
        }
        boolean found = false;
        for (String bCookieMimeType : bCookieMimeTypes) {
          // Exact, case-sensitive match, so "text/html; charset=UTF-8" does not match a configured
          // "text/html".
          if (contentType.equals(bCookieMimeType)) {
            found = true;
            break;
          }
        }
        if (!found) {
          if (logger.isDebugEnabled()) {
            logger.debug("bccokie by type, current type " + contentType + "not found in: "
                    + Arrays.asList(bCookieMimeTypes));
          }
          return null;
        }
      }
    }

    // first check if there's a valid cookie already
    String b_cookie_name = bCookieProvider.getCookieName(host);
    if (b_cookie_name == null) {
      return null;
    }
    String existingCookie = jar.getFullCookie(b_cookie_name);
    if (logger.isDebugEnabled()) {
      logger.debug("existing b_cookie name: " + b_cookie_name + " b_cookie value: " + existingCookie);
    }
    // A valid existing cookie means nothing is issued. An invalid one is logged and replaced by a
    // new cookie below.
    if (existingCookie != null) {
      try {
        BCookie existingBCookie = bCookieProvider.createBCookie(existingCookie);
        existingBCookie.verify();
        existingBCookie.close();
        return null;
      } catch (InvalidBCookieException e) {
        logger.error("invalid b-cookie: " + existingCookie, e);
      }
    }

    String userAgent = request.getHeader("User-Agent");
    if (logger.isDebugEnabled()) {
      logger.debug("received User-Agent: [" + userAgent + "]");
    }
    // Requests without a non-blank User-Agent never receive a b-cookie.
    if (userAgent != null && userAgent.trim().length() > 0) {
      BCookie newBCookie = bCookieProvider.createBCookie();
      String b_cookie_value = newBCookie.toString();
      newBCookie.close();
      if (logger.isDebugEnabled()) {
        logger.debug("Sending cookie: '" + b_cookie_value + "'");
      }
      CookieWrapper bCookie = this.cookieFactory.cookie(b_cookie_name,b_cookie_value);
      bCookie.setDomain(bCookieProvider.getCookieDomain(host));
      bCookie.setPath("/");
      // valid for two years
      bCookie.setMaxAge((int) SECONDS_IN_2_YEARS);

      if (logger.isDebugEnabled()) {
        logger.debug("Sending cookie: '" + bCookie.getValue() + "'");
      }
      return bCookie;
    }
    return null;
  }

  /**
   * Does the scope check
   * 
   * will not modify cookie header
   * 
   * @param cookie
   *          - t cookie
   * @return true if scope is ok
   */
  boolean checkScope(YTCookieInterface cookie) {
    // yahooYTScopeAny accepts any T cookie, including a missing one, before the
    // required/allow/deny rules are consulted.
    if (yahooYTScopeAny) {
      return true;
    }
    // did I receive a scope=? from YCK, could be null
    String scope = (cookie != null) ? cookie.getScope() : null;
    if (logger.isDebugEnabled()) {
      logger.debug("cookiedata: Scope: " + scope);
    }

    // this block is the t.scope required/not required section
    // if I did not get a scope=?
    if (!yahooYTScopeRequired) {
      // since scope is not required, let's see what is not accepted
      if (scope == null) {
        // this is the most interesting part. if there is no scope=?
        // and if the setting is not required, then this is the only
        // place to check
        if (logger.isDebugEnabled()) {
          logger.debug("cookie has null scope, and scope not required, so it's ok");
        }
        return true;
      }
    } else if (scope == null) {
      // since scope is required, there's nothing else to do
      if (logger.isDebugEnabled()) {
        logger.debug("since scope is required and null scope received, not ok");
      }
      return false;
    }
    // the above block is the t.scope required/not required section
    // at this point, we have a scope to validate
    if (logger.isDebugEnabled()) {
      logger.debug("validating scope: " + scope);
    }
    return validateScope(yahooYTScopeAllow, yahooYTScopeDeny, scope);
  }

  /**
   * validates scope
   * 
   * @param yahooYTScopeAllow
   * @param yahooYTScopeDeny
   * @param scope
   * @return true if valid
   */
  static boolean validateScope(String[] yahooYTScopeAllow, String[] yahooYTScopeDeny, String scope) {
    // A null scope is always rejected here. checkScope handles the not-required case before
    // calling.
    if (scope == null) {
      return false;
    }

    // preprocessing for Scope (from cookie)
    String[] userScopes = FilterPatterns.PAT_COMMA.split(scope);
    if (userScopes == null) {
      logger.error("null userScopes returned");
      return false;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("userscopes: " + Arrays.asList(userScopes));
    }

    // Each cookie scope is checked against the deny list before the allow list, and the first
    // match decides. With allow=[a] and deny=[b], scope "b,a" is denied but "a,b" is allowed,
    // because "a" matches before "b" is reached.
    for (String userScope : userScopes) {
      // first check deny
      if (yahooYTScopeDeny != null) {
        for (String deny : yahooYTScopeDeny) {
          // Matching is exact and case-sensitive. List entries were trimmed when set, but cookie
          // scopes are not, so in "a, b" the second scope is " b" and does not equal "b".
          if (deny.equals(userScope)) {
            if (logger.isDebugEnabled()) {
              logger.debug("userscope: " + userScope + " matches: " + deny + ", denying ");
            }
            return false;
          }
        }
      }
      if (yahooYTScopeAllow != null) {
        for (String allow : yahooYTScopeAllow) {
          if (allow.equals(userScope)) {
            if (logger.isDebugEnabled()) {
              logger.debug("userscope: " + userScope + " matches: " + allow + ", allowing ");
            }
            return true;
          }
        }
      }
    }
    // we checked allow and deny lists... no allow and no deny..
    // if there's explicit allow, and there's no match, then deny
    if (yahooYTScopeAllow != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("has explicit allow list, so deny");
      }
      return false;
    }
    // we checked allow and deny lists... no allow and no deny..
    // if there's explicit deny, and there's no match, then allow
    if (yahooYTScopeDeny != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("has explicit deny list, so allow");
      }
      return true;
    }

    // With neither list configured, a scope that reaches here is rejected.
    return false;
  }

  /**
   * Sets up the cookie: to delete it..
   * 
   * @param cookie
   * @param host
   * @return configured cookie
   */
  static CookieWrapper configureCookie(CookieWrapper cookie, String host) {
    cookie.setMaxAge(0);
    cookie.setPath("/");
    if (host != null) {
      if (host.toLowerCase(Locale.getDefault()).startsWith("www.")) {
        host = host.substring(4);
      }
      cookie.setDomain(host);
    }
    return cookie;
  }

  /**
   * Checks if the host is one of the Yahoo host
   * 
   * @param host
   * @return if the host is yahoo or not
   */
  static boolean isYahoo(String host) {
    if (host == null) {
      // error case: set this to not yahoo
      return false;
    }
    // Everything after the first ':' is treated as a port and ignored.
    int index = host.indexOf(":");
    if (index > -1) {
      // chop off the port number when comparing
      host = host.substring(0, index);
    }
    for (String domain : YAHOO_DOMAINS) {
      // Matches a listed domain exactly or as a dot-separated suffix. "mail.yahoo.com" matches,
      // but "notyahoo.com" does not. Comparison is case-sensitive.
      if (domain.equals(host) || host.endsWith("." + domain)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Updates and returns the cookies in jar that are in the input parameter cookies
   * 
   * @param jar
   * @param cookies
   * @return array of cookies
   */
  CookieWrapper[] reconcileCookie(CookieJarInterface jar, CookieWrapper[] cookies) {
    if (cookies != null) {
      List<CookieWrapper> cookieList = new ArrayList<CookieWrapper>();

      // The servlet array may contain nulls, which are skipped. Null input returns null rather
      // than an empty array.
      for (CookieWrapper cookie : cookies) {
        // the array may contain null cookies
        if (cookie != null) {
          String jarCookieValue = jar.getFullCookie(cookie.getName());
          if (jarCookieValue != null) {
            // only set the value if the cookie with the same name is not null
            if (logger.isDebugEnabled()) {
              logger.debug("replacing value of cookie: " + cookie.getName()
                      + " as part of reconciling cookies in servlet api and yck");
            }

            // create a new cookie to preserve cookie attributes
            CookieWrapper newCookie = this.cookieFactory.cookie(cookie.getName(),jarCookieValue);
            // A null domain is not copied, so the new cookie keeps whatever default the factory
            // gives it.
            if (cookie.getDomain() != null) {
              newCookie.setDomain(cookie.getDomain());
            }
            newCookie.setPath(cookie.getPath());
            newCookie.setComment(cookie.getComment());
            newCookie.setMaxAge(cookie.getMaxAge());
            newCookie.setSecure(cookie.getSecure());
            newCookie.setVersion(cookie.getVersion());

            cookieList.add(newCookie);
          }
        }
      }
      return cookieList.toArray(new CookieWrapper[cookieList.size()]);
    }
    return null;
  }
  
  public boolean isEnabled() {
    return enabled;
  }

  public BCookiePolicy getbCookieSetting() {
    return bCookieSetting;
  }

  public String[] getbCookieMimeTypes() {
    return bCookieMimeTypes;
  }

  public String getCookieDomain() {
    return cookieDomain;
  }

  public boolean isDetectErrorForgery() {
    return detectErrorForgery;
  }

  public int getDetectErrorForgeryErrorCode() {
    return detectErrorForgeryErrorCode;
  }

  public boolean isYahooNoCookies() {
    return yahooNoCookies;
  }

  public boolean isxYahooCookie() {
    return xYahooCookie;
  }

  public Encrypt getEncrypted() {
    return encrypted;
  }

  public String[] getYahooYTScopeAllow() {
    return yahooYTScopeAllow;
  }

  public boolean isYahooYTScopeAny() {
    return yahooYTScopeAny;
  }

  public String[] getYahooYTScopeDeny() {
    return yahooYTScopeDeny;
  }

  public boolean isYahooYTScopeRequired() {
    return yahooYTScopeRequired;
  }

  public boolean isDoNotSendBCookiesOut() {
    return doNotSendBCookiesOut;
  }
  
  CookieFactory getCookieFactory() {
    return cookieFactory;
  }
  
  /**
   * Gets appid/wssid value from property value
   * 
   * @param type - appid or wssid
   * @param value - value to parse
   * @return first string value from this
   * @throws TooManyIdsException
   */
  static String getAppOrWssID(String type, Object value) throws TooManyIdsException {
    // A single String is returned as is. An array or List with more than one element throws. A
    // List whose element is not a String, or any other type, yields null.
    if (value instanceof String) {
      return (String) value;
    } else if (value instanceof String[]) {
      String[] arr = ((String[]) value);
      if (arr.length > 1) {
        if (logger.isDebugEnabled()) {
          logger.debug("received " + type + " case-insesnstive multiple times, will fail decrypting cookies");
        }
        throw new TooManyIdsException();
      } else {
        return arr[0];
      }
    } else if (value instanceof List<?>) {
      List list = ((List) value);
      if (list.size() > 1) {
        if (logger.isDebugEnabled()) {
          logger.debug("received " + type + " case-insesnstive multiple times, will fail decrypting cookies");
        }
        throw new TooManyIdsException();
      } else {
        Object o = list.get(0);
        if (o instanceof String) {
          return (String) o;
        }
      }
    }
    return null;
  }

}
