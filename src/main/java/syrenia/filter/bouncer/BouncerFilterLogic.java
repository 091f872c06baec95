package syrenia.filter.bouncer;

import com.yahoo.bouncer.sso.CookieInfo;
import com.yahoo.bouncer.sso.CookieValidator;
import com.yahoo.bouncer.sso.CookieValidatorBuilder;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import syrenia.byauth.jaas.BouncerPrincipal;
import syrenia.filter.CommonLogic;
import syrenia.filter.FilterPatterns;
import syrenia.filter.RequestInterface;
import syrenia.filter.address.IPCheckingFilter;

/**
 * Validation logic for the bouncer (YBY) cookie.
 * 
 * Verifies the cookie, checks the user's roles against the allowed roles,
 * applies the allow-only role, the headless user whitelist and the cookie
 * domain check.
 */
public class BouncerFilterLogic extends IPCheckingFilter {

    /**
     * Shared by all instances; log output of every instance goes to this class's category.
     */
    private static final Logger logger = Logger.getLogger(BouncerFilterLogic.class);
    private static final String jsonResponse = "{ error :  { code : %1s,  message : \"%2s\" } }";

    public static final String REASON_CODE = "_byreason_code";
    public static final String BY_PASSTHRU_ATTRIBTUE = "bouncer.bypassthru";
    public static final Integer BY_PASSTHRU_NULL_YBY_COOKIE = 0;
    public static final Integer BY_PASSTHRU_YBY_OK = 1;
    public static final Integer BY_PASSTHRU_YBY_ACCESS_DENIED = -1;
    public static final Integer BY_PASSTHRU_YBC_MISSING = -2;
    public static final String BY_LOCALHOST_EXEMPT_ATTRIBTUE = "bouncer.localhostExempt";
    public static final String BY_IP_EXEMPT_ATTRIBUTE = "bouncer.ipExempt";

    public static final String DSO_VERSION = "2.6.9.6";
    public static final String COOKIE_NAME = "YBY";

    protected String bouncerUrl = null;

    private Collection<String> allowedRoles = null;

    private Collection<String> allowProxyIPs = null;

    private List<String> scriptUsersFromInitParam = Collections.emptyList();

    private String appId = null;

    private String publicKeyFile = null;

    private PublicKey publicKey;

    private String cookieTimeout = null;

    protected String cookieDomain = null;

    private String cookieAllowOnly = null;

    protected Pattern excludePattern = null;

    private String userNotAuthorizedString = null;
    private boolean remoteIPCheck = true;
    protected boolean addUrlToRedirect = true;

    private boolean checkDomain = true;

    private AtomicReference<File> bouncerScriptUserFile = new AtomicReference<File>();
    private AtomicLong bouncerScriptUserFileLastModified = new AtomicLong(-1);
    private boolean bouncerScriptUserFileReload = false;

    private AtomicReference<Set<String>> scriptUsers = new AtomicReference<Set<String>>(
            Collections.EMPTY_SET);

    private boolean sendJsonResponse = false;
    private boolean byauthPassThru = false;
    private boolean byCookieExemptLocalhost = false;

    private AtomicReference<File> bouncerExemptIpsFile = new AtomicReference<File>();
    private AtomicLong bouncerExemptIpsFileLastModified = new AtomicLong(-1);
    private boolean isByCoookieIpExemptionSet = false;

    private AtomicReference<Set<String>> exemptedIps = new AtomicReference<Set<String>>(
            Collections.EMPTY_SET);

    /**
     * One value per check in filter(); filter() returns the first one that fails, in the order
     * REDIRECT, DENY or NO_ROLES, ALLOW_ONLY, DENY_HEADLESS, CHECK_DOMAIN.
     */
    public static enum FilterState {
        OK, REDIRECT, DENY, NO_ROLES, ALLOW_ONLY, DENY_HEADLESS, CHECK_DOMAIN
    }

    /**
     * Result of filter(); error is null for OK and for REDIRECT caused by an invalid cookie, and
     * cookieInfo is never null in results built by this class.
     */
    public static final class AuthResult {
        public final FilterState state;
        public final String error;
        public final CookieInfo cookieInfo;

        public AuthResult(FilterState state, String error, CookieInfo cookieInfo) {
            this.state = state;
            this.error = error;
            this.cookieInfo = cookieInfo;
        }
    }

    /**
     * Periodic reload of both the script users file and the exempt IPs file; each load has its own
     * try so a failure in one still lets the other run, and no Throwable leaves run().
     */
    private final class Updater implements Runnable {
        private boolean hasBeenScheduled = false;

        @Override
        public void run() {
            try {
                realUpdateUsersFromFile();
            } catch (Throwable t) {
                logger.error("Update bouncer users failed", t);
            }
            try {
                realUpdateExemptIpsFromFile();
            } catch (Throwable t) {
                logger.error("Update bouncer exempt ips failed", t);
            }
        }

        /**
         * Only the first call schedules, so calling both updateUsersFromFile and updateIpsFromFile
         * still yields a single task, first run after 10 s and then every 10 s.
         */
        public void schedule() {
            if (!hasBeenScheduled) {
                hasBeenScheduled = true;
                CommonLogic.scheduleWithFixedDelay(updater, 10, 10,
                        TimeUnit.SECONDS);
            }
        }
    }

    private final Updater updater = new Updater();

    /**
     * Null until a setter runs; filter() calls size() on it, so a setter must run before
     * filtering.
     */
    public Collection<String> getAllowedRoles() {
        return allowedRoles;
    }

    /**
     * Determines which application roles are permitted to access the
     * application.
     * <p>
     * Takes a comma-separated list of roles; each entry is expanded with
     * {@link CookieValidator#expandApplicationRoles}.
     * 
     * @param allowedRolesString
     *            the value of 'bouncer.allowed.roles'.
     */
    public void setAllowedRoles(String allowedRolesString) {

        if (logger.isDebugEnabled())
            logger.debug("bouncer.allowed.roles = " + allowedRolesString);

        // Each call replaces the whole set, so a null or blank value leaves it empty, and an empty
        // set makes filter() skip the role check.
        allowedRoles = new HashSet<String>();

        if (allowedRolesString != null) {
            allowedRolesString = allowedRolesString.trim();

            if (allowedRolesString.length() > 0) {
                String[] roles = FilterPatterns.PAT_COMMA
                        .split(allowedRolesString);
                for (String role : roles) {
                    CookieValidator.expandApplicationRoles(allowedRoles, role);
                }
            }
        }
    }

    public Collection<String> getAllowProxyIPs() {
        return allowProxyIPs;
    }

    /**
     * Supply an optional comma-separated list of trusted proxy IP addresses.
     * Requests coming from one of these addresses have the remote IP check of
     * the cookie validator disabled.
     * 
     * @param byCookieAllowProxyIPsString
     *            the value of 'bouncer.allow.proxy.ips'.
     */
    public void setAllowProxyIPs(String byCookieAllowProxyIPsString) {

        logger.debug("bouncer.allow.proxy.ips = "
                + byCookieAllowProxyIPsString);

        // Each call replaces the list; an empty list makes filter() use the configured
        // remoteIPCheck for every request, and entries must match the client IP string exactly.
        allowProxyIPs = new ArrayList<String>();

        if (byCookieAllowProxyIPsString != null) {
            byCookieAllowProxyIPsString = byCookieAllowProxyIPsString.trim();

            if (byCookieAllowProxyIPsString.length() > 0) {
                String[] ips = FilterPatterns.PAT_COMMA
                        .split(byCookieAllowProxyIPsString);
                allowProxyIPs.addAll(Arrays.asList(ips));
            }
        }
    }

    /**
     * Returns the headless script users given in 'bouncer.script.users'.
     * 
     * @return an unmodifiable List of script users
     */
    public List<String> getScriptUsersFromInitParam() {
        return Collections.unmodifiableList(scriptUsersFromInitParam);
    }

    /**
     * See {@link #getScriptUsers()}.
     * 
     * @param scriptUsersString
     *            comma-separated list of headless users
     */
    public void setScriptUsersFromInitParam(String scriptUsersString) {

        if (logger.isDebugEnabled())
            logger.debug("bouncer.script.users = " + scriptUsersString);

        List<String> temp = new ArrayList<String>();

        if (scriptUsersString != null) {
            scriptUsersString = scriptUsersString.trim();

            if (scriptUsersString.length() > 0) {
                String[] users = FilterPatterns.PAT_COMMA
                        .split(scriptUsersString);
                temp.addAll(Arrays.asList(users));
            }
        }

        // The init users are seeded into scriptUsers first, so the whitelist holds them even when
        // no file is configured, because updateUsersFromFile then returns at once.
        scriptUsersFromInitParam = Collections.unmodifiableList(temp);
        scriptUsers.set(new HashSet<String>(scriptUsersFromInitParam));
        updateUsersFromFile();
    }

    /**
     * Returns the Set of allowed headless users.
     * 
     * The composition of the Set may change if updates are pulled from the
     * script users file.
     */
    public Set<String> getScriptUsers() {
        return scriptUsers.get();
    }

    public String getBouncerUrl() {
        return this.bouncerUrl;
    }

    /**
     * Sets the URL users are sent to when the cookie is missing or invalid.
     * A default URL is used if no value is given.
     * 
     * @param bouncerUrl
     *            the value of 'bouncer.url'.
     */
    public void setBouncerUrl(String bouncerUrl) {

        if (bouncerUrl == null || bouncerUrl.length() <= 0) {
            bouncerUrl = "https://login.bouncer.example/login/";
        }
        this.bouncerUrl = bouncerUrl.trim();

        if (logger.isDebugEnabled())
            logger.debug("bouncer.url = " + this.bouncerUrl);
    }

    public String getCookieTimeout() {
        return cookieTimeout;
    }

    /**
     * Sets the cookie timeout override passed to the cookie validator. Empty
     * values are ignored.
     * 
     * @param cookieTimeoutString
     *            the value of 'bouncer.cookie.timeout'.
     */
    public void setCookieTimeout(String cookieTimeoutString) {
        if (logger.isDebugEnabled()) {
            logger.debug("bouncer.cookie.timeout = " + cookieTimeoutString);
        }

        // Null or empty keeps the earlier value, which starts as null.
        if (cookieTimeoutString == null || cookieTimeoutString.length() == 0)
            return;

        this.cookieTimeout = cookieTimeoutString.trim();
    }

    public String getCookieDomain() {
        return this.cookieDomain;
    }

    /**
     * Defines the valid domain for the cookie. A leading '*' is stripped. A
     * default domain is used if no value is given.
     * 
     * @param cookieDomainString
     *            the value of 'bouncer.cookie.domain'.
     */
    public void setCookieDomain(String cookieDomainString) {
        if (cookieDomainString == null || cookieDomainString.trim().length() == 0) {
            cookieDomain = "*.bouncer.example";
        } else {
            cookieDomain = cookieDomainString.trim();
        }

        if (logger.isDebugEnabled())
            logger.debug("bouncer.cookie.domain = " + cookieDomain);

        // The value is never empty at this point, either the default or a non-blank trimmed
        // string; e.g. "*.bouncer.example" becomes ".bouncer.example".
        if (cookieDomain.charAt(0) == '*') {
            cookieDomain = cookieDomain.substring(1);
        }
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Sets the application Id passed to the cookie validator. When set and no
     * allowed roles are configured, users without any role are rejected.
     * 
     * @param appIdString
     *            the value of 'bouncer.appId'
     */
    public void setAppId(String appIdString) {
        // Null or empty keeps the earlier value; a non-null appId with no allowed roles makes
        // filter() reject users with no roles.
        if (appIdString != null && appIdString.length() != 0)
            this.appId = appIdString.trim();

        if (logger.isDebugEnabled())
            logger.debug("bouncer.appId = " + appIdString);
    }

    public String getPublicKeyFile() {
        return publicKeyFile;
    }

    /**
     * Sets the file holding the public key used to verify the bouncer cookie.
     * The key is loaded immediately; a failure to load it is rethrown as a
     * RuntimeException.
     * 
     * @param publicKeyFileString
     *            the value of 'bouncer.public.key.file'.
     */
    public void setPublicKeyFile(String publicKeyFileString) {

        // Null or blank clears only the path; a key loaded by an earlier call stays in publicKey.
        if (null == publicKeyFileString) {
            publicKeyFile = null;
            return;
        }

        publicKeyFile = publicKeyFileString.trim();

        if (publicKeyFile.isEmpty()) {
            publicKeyFile = null;
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("bouncer.public.key.file = " + publicKeyFileString);
        }

        // Loaded here so a bad key file fails at configuration time rather than on each request.
        try {
            publicKey = CookieValidatorBuilder.createPublicKey(publicKeyFile);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Creating public key failed", e);
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException("Creating public key failed", e);
        } catch (IOException e) {
            throw new RuntimeException("Creating public key failed", e);
        }

    }

    public String getCookieAllowOnly() {
        return cookieAllowOnly;
    }

    /**
     * Restricts access to users holding the role "1." + the given value.
     * <p>
     * The parameter must be one of "I", "E" or "H".
     * 
     * @param cookieAllowOnlyString
     *            the value of 'bouncer.cookie.allow.only'.
     */
    public void setCookieAllowOnly(String cookieAllowOnlyString)
            throws BouncerException {

        // The stored value carries the "1." prefix, e.g. "H" becomes "1.H", and is later tested
        // with isUserInRole. A whitespace-only value trims to "" and throws.
        if (cookieAllowOnlyString != null && cookieAllowOnlyString.length() != 0) {
            cookieAllowOnlyString = cookieAllowOnlyString.trim();

            if ("I".equals(cookieAllowOnlyString)
                    || "E".equals(cookieAllowOnlyString)
                    || "H".equals(cookieAllowOnlyString))
                this.cookieAllowOnly = "1." + cookieAllowOnlyString;
            else
                throw new BouncerException(
                        "if bouncer.cookie.allow.only is specified it must either be \"I\", \"E\" or \"H\", it was: "
                                + cookieAllowOnlyString);
        }

        if (logger.isDebugEnabled())
            logger.debug("bouncer.cookie.allow.only = " + cookieAllowOnlyString);
    }

    public Pattern getExcludePattern() {
        return excludePattern;
    }

    /**
     * Sets a regular expression for request URLs the filter should not handle.
     * 
     * @param excludePatternString
     *            the value of 'bouncer.exclude.pattern'.
     */
    public void setExcludePattern(String excludePatternString) {

        if (logger.isDebugEnabled())
            logger.debug("bouncer.exclude.pattern = " + excludePatternString);

        // A blank value keeps the earlier pattern; an invalid expression throws
        // PatternSyntaxException from Pattern.compile.
        if (excludePatternString != null
                && excludePatternString.trim().length() > 0) {
            this.excludePattern = Pattern.compile(excludePatternString.trim());
        }

    }

    public String getUserNotAuthorizedString() {
        return userNotAuthorizedString;
    }

    /**
     * Overrides the message returned when none of the user's roles is allowed.
     * A default message is used if no value is given.
     * 
     * @param userNotAuthorizedStringFromConfig
     *            the configured message
     */
    public void setUserNotAuthorizedString(
            String userNotAuthorizedStringFromConfig) {
        if (userNotAuthorizedStringFromConfig == null
                || userNotAuthorizedStringFromConfig.trim().length() == 0) {
            this.userNotAuthorizedString = "Required bouncer role not found.  If the role has been recently added to your account please logout and login to get a fresh bouncer cookie.";
        } else {
            this.userNotAuthorizedString = userNotAuthorizedStringFromConfig
                    .trim();
        }
    }

    public boolean isRemoteIPCheck() {
        return this.remoteIPCheck;
    }

    /**
     * Enables a check of the client IP against the cookie.
     * 
     * @param remoteIPCheckString
     *            the value of 'bouncer.remote.ip.check'.
     */
    public void setRemoteIPCheck(String remoteIPCheckString) {
        if (logger.isDebugEnabled())
            logger.debug("bouncer.remote.ip.check = " + remoteIPCheckString);

        if (remoteIPCheckString == null)
            return;

        String s = remoteIPCheckString.trim();

        if (s.length() == 0)
            return;

        // Boolean.valueOf gives true only for "true" in any case; e.g. "yes" gives false.
        this.remoteIPCheck = Boolean.valueOf(s);
    }

    public boolean isAddUrlToRedirect() {
        return this.addUrlToRedirect;
    }

    public void setAddUrlToRedirect(String addUrlToRedirectString) {
        if (addUrlToRedirectString == null)
            return;

        String s = addUrlToRedirectString.trim();

        if (s.length() == 0)
            return;

        this.addUrlToRedirect = Boolean.valueOf(s);
    }

    public boolean isByauthPassThru() {
        return byauthPassThru;
    }

    public void setByauthPassThru(String byauthPassThruString) {
        if (byauthPassThruString == null)
            return;

        String s = byauthPassThruString.trim();
        if (s.length() == 0)
            return;

        this.byauthPassThru = Boolean.valueOf(s);
    }

    public boolean isByCookieExemptLocalhost() {
        return byCookieExemptLocalhost;
    }

    public void setByCookieExemptLocalhost(String byCookieExemptLocalhostString) {
        if (byCookieExemptLocalhostString == null)
            return;

        String s = byCookieExemptLocalhostString.trim();
        if (s.length() == 0)
            return;

        this.byCookieExemptLocalhost = Boolean.valueOf(s);
    }

    public boolean isSendJsonResponse() {
        return sendJsonResponse;
    }

    public void setSendJsonResponse(String sendJsonResponseString) {
        if (sendJsonResponseString == null)
            return;

        String s = sendJsonResponseString.trim();
        if (s.length() == 0)
            return;

        this.sendJsonResponse = Boolean.valueOf(s);
    }

    public boolean isCheckDomain() {
        return checkDomain;
    }

    /**
     * Sets whether we enforce that the cookie must be from the right domain.
     * 
     * @param checkDomainString
     *            "true" or "false"; empty values are ignored
     */
    public void setCheckDomain(String checkDomainString) {
        if (checkDomainString == null || checkDomainString.trim().length() == 0)
            return;

        this.checkDomain = Boolean.valueOf(checkDomainString.trim());
    }

    /**
     * @deprecated the bouncer user list will now be read in and updated
     *             automatically
     */
    @Deprecated
    public void reload() {
    }

    public void setBouncerScriptUserFile(String scriptUsersFileString) {

        if (logger.isDebugEnabled())
            logger.debug("bouncer.script.users.file = " + scriptUsersFileString);

        if (scriptUsersFileString != null
                && scriptUsersFileString.trim().length() > 0) {
            File file = new File(scriptUsersFileString);

            // The file is kept only if it exists when configured; the reload flag is then set to
            // true.
            if (file.exists()) {
                bouncerScriptUserFile.set(file);
                bouncerScriptUserFileReload = true;
            } else {
                logger.warn("bouncer.script.users.file  was set to a file that doesn't exist: "
                        + scriptUsersFileString);
            }
        }
    }

    public void setBouncerExemptIpsFile(String exemptIpsFileString) {

        if (logger.isDebugEnabled())
            logger.debug("bouncer.exempt.ips.file = " + exemptIpsFileString);

        if (exemptIpsFileString != null
                && exemptIpsFileString.trim().length() > 0) {
            File file = new File(exemptIpsFileString);

            if (file.exists()) {
                bouncerExemptIpsFile.set(file);
                // Only an existing file turns on IP exemption; isIpExempt returns false while this
                // flag is false.
                isByCoookieIpExemptionSet = true;
            } else {
                logger.warn("bouncer.exempt.ips.file  was set to a file that doesn't exist: "
                        + exemptIpsFileString);
            }

            bouncerExemptIpsFile.set(new File(exemptIpsFileString));
        }
    }

    public boolean isBouncerScriptUserFileReload() {
        return bouncerScriptUserFileReload;
    }

    public boolean isByCoookieIpExemptionSet() {
        return isByCoookieIpExemptionSet;
    }

    public void setBouncerScriptUserFileReload(String scriptUsersFileReloadString) {

        if (logger.isDebugEnabled()) {
            logger.debug("bouncer.script.users.file.reload = "
                    + scriptUsersFileReloadString);
        }

        if (scriptUsersFileReloadString != null
                && scriptUsersFileReloadString.trim().length() > 0) {
            bouncerScriptUserFileReload = Boolean
                    .valueOf(scriptUsersFileReloadString);
        }

    }

    public void setAllowedRoles(Collection<String> allowedRoles) {
        this.allowedRoles = allowedRoles;
    }

    public void setAllowProxyIPs(Collection<String> allowProxyIPs) {
        this.allowProxyIPs = allowProxyIPs;
    }

    /**
     * Sets the set of headless users.
     * 
     * @param scriptUsers
     *            the set of users to allow in as headless users
     */
    public void setScriptUsers(Set<String> scriptUsers) {
        // unmodifiableSet is a view, so later changes the caller makes to the passed set still
        // show through.
        this.scriptUsers.set(Collections.unmodifiableSet(scriptUsers));
    }

    public void setScriptUsersFromInitParam(
            List<String> scriptUsersFromInitParam) {
        // Copied before wrapping, so later caller changes are not seen; unlike the String setter,
        // this does not touch scriptUsers.
        this.scriptUsersFromInitParam = Collections
                .unmodifiableList(new ArrayList<String>(
                        scriptUsersFromInitParam));
    }

    public void updateUsersFromFile() {
        // With no file configured nothing is loaded and no periodic task is scheduled.
        if (null == bouncerScriptUserFile || null == bouncerScriptUserFile.get())
            return;

        // Loaded once synchronously, so the file's users are in place before the first scheduled
        // run.
        realUpdateUsersFromFile();
        updater.schedule();
    }

    public void updateIpsFromFile() {
        if (null == bouncerExemptIpsFile
                || null == bouncerExemptIpsFile.get())
            return;

        realUpdateExemptIpsFromFile();
        updater.schedule();
    }

    /**
     * Updates an {@code AtomicReference<Set>}. If {@code fromSet} is
     * {@code null}, falls back to {@code fallback} if the previous value is an
     * empty set
     * 
     * @param toBeSet
     *            the set to be updated
     * @param fromSet
     *            the new set
     * @param fallback
     *            the fallback in case we somehow got into the case where the
     *            read set is invalid as well as the existing one
     */
    private static void updateSet(AtomicReference<Set<String>> toBeSet,
            Set<String> fromSet, Collection<String> fallback) {

        // A null load result keeps the current set, except that an empty current set is replaced
        // by a copy of a non-empty fallback; e.g. current {} and fallback [a, b] give {a, b}. A
        // non-null result is installed as given.
        if (null == fromSet && toBeSet.get().isEmpty() && !fallback.isEmpty()) {
            toBeSet.set(Collections.unmodifiableSet(new HashSet<String>(
                    fallback)));
        } else if (null != fromSet) {
            toBeSet.set(fromSet);
        }
    }

    protected void realUpdateUsersFromFile() {
        Set<String> newSet = CommonLogic.loadFileAsStringSet(
                bouncerScriptUserFile.get(), bouncerScriptUserFileLastModified,
                scriptUsersFromInitParam);

        updateSet(scriptUsers, newSet, scriptUsersFromInitParam);
    }

    protected void realUpdateExemptIpsFromFile() {
        Set<String> newSet = CommonLogic.loadFileAsStringSet(
                bouncerExemptIpsFile.get(), bouncerExemptIpsFileLastModified,
                Collections.EMPTY_LIST);

        // With an empty fallback, a null load result always keeps the current exempt set.
        updateSet(exemptedIps, newSet, Collections.EMPTY_LIST);
    }

    /**
     * Returns no extra bits; subclasses can override this public method.
     */
    public String getBouncerUrlBits(AuthResult result) {
        return "";
    }

    public String getRequestURL(RequestInterface request, String domain) {
        final String scheme = request.getScheme();
        String serverName = request.getServerName();
        final int port = request.getServerPort();

        // sanity check - serverName should contain domain
        if (logger.isDebugEnabled())
            logger.debug("checking if serverName " + serverName
                    + " contains domain: " + domain);

        if (!serverName.contains(domain)) {
            serverName += domain;
            logger.warn("Building this url using domain url! Might be incorrect: serverName: "
                    + serverName + " , cookie domain: " + domain);
        }

        // Compose the absolute URL (scheme + server + requestURI + query)

        final StringBuilder absoluteURL = new StringBuilder();
        // first: build server url
        absoluteURL.append(scheme).append("://").append(serverName);
        // add port only if different than default port for the scheme
        if (("http".equals(scheme) && port != 80)
                || "https".equals(scheme) && port != 443) {
            absoluteURL.append(":").append(port);
        }
        // build path and query
        absoluteURL.append(request.getRequestURI());
        final String queryString = request.getQueryString();
        absoluteURL.append(queryString == null ? "" : "?" + queryString);

        return absoluteURL.toString();
    }

    protected boolean isHeadlessUserValid(RequestInterface request) {
        String user = request.getRemoteUser();
        // Reads the remote user that filter() set from the principal name, so this must run after
        // setRemoteUser.
        return scriptUsers.get().contains(user);
    }

    public AuthResult filter(RequestInterface request, String ybyCookieValue)
            throws BouncerException {
        String ipToCheck = getIPAddressToCheck(request);

        // A new validator is built for every request, so configuration changes apply from the next
        // request.
        CookieValidatorBuilder cookieValidatorBuilder = new CookieValidatorBuilder()
                .setCookieTimeoutOverride(cookieTimeout).setAppId(appId);

        // The key loaded in setPublicKeyFile is preferred; otherwise the path is passed on, and it
        // can be null.
        if (null == publicKey) {
            cookieValidatorBuilder.setPublicKeyFile(publicKeyFile);
        } else {
            cookieValidatorBuilder.setPublicKey(publicKey);
        }

        if (appId != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("setting cookieValidator appId: " + appId);
            }
        }

        if (allowProxyIPs.size() <= 0) {
            cookieValidatorBuilder.setRemoteIPCheck(remoteIPCheck);
        } else {
            // Check if our remote IP is in our allowed proxies
            if (allowProxyIPs.contains(ipToCheck)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("allow proxy ips enabled and remote addr ("
                            + ipToCheck
                            + ") found in allowed proxies, not enabling remote ip check for bouncer cookie");
                }

                // request came through a trusted proxy: disable remote check
                cookieValidatorBuilder.setRemoteIPCheck(false);
            } else {
                // not proxied through an allowed source, use the configured
                // IP check
                if (logger.isDebugEnabled()) {
                    String message = ipToCheck
                            + " remote addr not found in allowed proxy ips: "
                            + allowProxyIPs + " setting remoteIPCheck to: ["
                            + remoteIPCheck + "]";
                    logger.debug(message);
                }
                cookieValidatorBuilder.setRemoteIPCheck(remoteIPCheck);
            }
        }

        CookieValidator cookieValidator;
        try {
            // Any failure while building is rethrown unchecked, not as BouncerException.
            cookieValidator = cookieValidatorBuilder.build();
        } catch (Exception e) {
            throw new RuntimeException("Building CookieValidator failed", e);
        }

        CookieInfo cookieInfo;
        if (remoteIPCheck) {
            cookieInfo = cookieValidator
                    .authSig(ybyCookieValue, ipToCheck);
        } else {
            cookieInfo = cookieValidator.authSig(ybyCookieValue);
        }

        if (!cookieInfo.isValid()) {
            if (logger.isInfoEnabled())
                logger.info("ybyCookie is not valid, redirecting: " + cookieInfo);

            // No error text; the reason is carried in cookieInfo.
            return new AuthResult(FilterState.REDIRECT, null, cookieInfo);
        }

        // Access is granted by the first role that, after trimming, is in allowedRoles; null or
        // blank entries are skipped, and a null role array leads to DENY.
        if (allowedRoles.size() > 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("checking for role membership");
            }

            boolean deny = true;

            String[] roles = cookieInfo.getUserRoles();
            if (logger.isDebugEnabled()) {
                logger.debug("user roles: " + (roles == null ? null : Arrays.asList(roles)));
            }

            if (roles != null) {
                for (String role : roles) {
                    role = role == null ? null : role.trim();

                    // allow this role
                    if (role != null && role.length() > 0 && allowedRoles.contains(role)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("user role found in allowed user roles: " + role);
                        }
                        deny = false;
                        break;
                    }
                }
            }

            if (deny) {
                return new AuthResult(FilterState.DENY, userNotAuthorizedString, cookieInfo);
            }
        } else if (appId != null) {
            // If appId is set, but allowed roles is not set, then check if the
            // user has any sort of membership
            String[] roles = cookieInfo.getUserRoles();
            if (logger.isDebugEnabled()) {
                logger.debug("appId is not null, but user does not have any valid roles");
            }

            // Any single role passes here; only a null or empty role array is rejected.
            if (roles == null || roles.length == 0) {
                return new AuthResult(
                        FilterState.NO_ROLES,
                        "user does not have any roles for appId: "
                                + appId
                                + " if the role has been recently added to your account please logout and login to get a fresh bouncer cookie.",
                        cookieInfo);
            }
        }

        // set the user principal and roles to the request
        BouncerPrincipal bouncerPrincipal = new BouncerPrincipal(cookieInfo.getUserId(), ybyCookieValue);
        // Principal, remote user and roles are set before the allow-only and headless checks
        // because they read isUserInRole and getRemoteUser. The request keeps these values even
        // when a later check denies.
        try {

            request.setUserPrincipal(bouncerPrincipal);
            request.setRemoteUser(bouncerPrincipal.getName());
            request.setOverrideIsUserInRole(true);
            request.setUserRoles(cookieInfo.getUserRoles());

        } catch (Throwable t) {
            // Any Throwable while setting them is rethrown as BouncerException.
            throw new BouncerException("Failed to instantiate a BouncerPrincipal", t);
        }

        // cookieAllowOnly holds the prefixed role, e.g. "1.I".
        if (cookieAllowOnly != null && !request.isUserInRole(cookieAllowOnly)) {
            // user returned cookie, but we didn't like it, need to bounce again
            if (logger.isDebugEnabled())
                logger.debug("user denied access by bouncer.cookie.allow parameter: "
                        + cookieAllowOnly);

            return new AuthResult(FilterState.ALLOW_ONLY,
                    "user denied access by bouncer.cookie.allow parameter: "
                            + cookieAllowOnly, cookieInfo);
        }

        // headless users are denied unless whitelisted
        if (request.isUserInRole("1.H") && !isHeadlessUserValid(request)) {
            return new AuthResult(
                    FilterState.DENY_HEADLESS,
                    "Headless users are denied by default and not found in the configured whitelist.  See "
                            + "bouncer.script.users/bouncer.script.users servlet init parameters for more information in "
                            + "BouncerFilter configuration: http://dist.internal.example/by-package/syrenia_servlet_filters/",
                    cookieInfo);
        }

        // A null cookie domain skips the check. Otherwise both the server name and the configured
        // cookieDomain must contain it as a substring; e.g. cookie domain "bouncer.example" passes
        // for server "app.bouncer.example" with cookieDomain ".bouncer.example", but server
        // "app.other.example" gives CHECK_DOMAIN.
        if (checkDomain) {
            String domain = cookieInfo.getDomain();

            if (domain != null
                    && (request.getServerName().indexOf(domain) == -1 || cookieDomain
                            .indexOf(domain) == -1)) {
                return new AuthResult(FilterState.CHECK_DOMAIN,
                        "domain mismatch error: cookie was for domain " + domain
                                + " but request was sent to "
                                + request.getServerName(), cookieInfo);
            }
        }

        // we are OK
        return new AuthResult(FilterState.OK, null, cookieInfo);
    }

    /**
     * A stand-alone CookieInfo with a reason code lets callers handle a missing cookie like an
     * invalid one.
     */
    public AuthResult getMissingYby() {
        CookieInfo cookieInfo = new CookieInfo();
        cookieInfo.setReasonCode("YBY_MISSING");
        return new AuthResult(FilterState.REDIRECT, "YBY Cookie missing", cookieInfo);
    }

    public String jsonResponseFromAuthResult(AuthResult ar) {
        String reason;
        String message;
        // A non-null result must carry a cookieInfo with non-null messages; a null result gives
        // the fixed missing-cookie reason.
        if (null != ar) {
            reason = ar.cookieInfo.getReasonCode();
            message = ar.cookieInfo.getMessages().toString();

        } else {
            reason = "YBY_MISSING";
            message = "BY Cookie missing";
        }
        return String.format(jsonResponse, reason, message);
    }

    Set<String> getExemptIpsSet() {
        return this.exemptedIps.get();
    }

    /**
     * Uses the same client IP as filter(), and is always false unless an existing exempt IPs file
     * was configured.
     */
    public boolean isIpExempt(RequestInterface request) {
        if (!isByCoookieIpExemptionSet())
            return false;

        String ipToCheck = getIPAddressToCheck(request);
        boolean ret = getExemptIpsSet().contains(ipToCheck);
        if (ret)
            logger.info("Exempting ip " + ipToCheck + " from bouncer checks");

        return ret;
    }

}
