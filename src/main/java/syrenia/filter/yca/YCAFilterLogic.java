package syrenia.filter.yca;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import syrenia.filter.FilterPatterns;
import syrenia.filter.RequestInterface;
import syrenia.filter.address.IPCheckingFilter;

/**
 * YCAFilterLogic holds the logic shared by YCA filters, which allow YCA
 * requests to authenticate with a certificate.
 * 
 */
public class YCAFilterLogic extends IPCheckingFilter {
    private static final Logger logger = Logger.getLogger(YCAFilterLogic.class);

    public static final String REQUEST_ATTRIBUTE_AUTHENTICATED =
        "syrenia.servlet.filter.YCAFilter.authenticated";
    public static final String REQUEST_ATTRIBUTE_TRUSTED_IP =
        "syrenia.servlet.filter.YCAFilter.trustedip";
    public static final String REQUEST_ATTRIBUTE_CLIENT_APP_ID =
        "syrenia.servlet.filter.YCAFilter.client.appId";
    public static final String REQUEST_ATTRIBUTE_CLIENT_USER_ID =
        "syrenia.servlet.filter.YCAFilter.client.userId";

    /**
     * The HTTP header in which the client certificate is expected to be present
     */
    public static final String CERTAUTH_HEADER = "Yahoo-App-Auth";

    /**
     * Header used to report a certificate error; it contains a URL
     * describing the error
     */
    public static final String CERTAUTH_ERROR_CERT_HEADER = "Yahoo-App-Auth-Error-Cert";

    /**
     * Error codes reported in the error header.
     */
    public static final String YWS_AUTH_YCA_NO_CERT = "80";
    public static final String YWS_AUTH_YCA_CONFLICTING_CERT = "81";
    public static final String YWS_AUTH_YCA_INVALID_SIGNATURE = "82";
    public static final String YWS_AUTH_YCA_ADDRESS_ERROR = "83";
    public static final String YWS_AUTH_YCA_UNSUPPORTED_VERSION = "84";
    public static final String YWS_AUTH_YCA_CERT_FORMAT_ERROR = "85";
    public static final String YWS_AUTH_YCA_CERT_EXPIRED = "86";
    public static final String YWS_AUTH_YCA_UNAUTHORIZED_APPID = "87";

    /**
     * This constants describe various flavours of web services that the YCA
     * filter supports.
     */
    public static final String RESTXML = "REST/XML";
    public static final String RESTJSON = "REST/JSON";
    public static final String SOAP = "SOAP";

    /**
     * These constants are used in SOAP processing
     */
    public static final String SOAP11_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";
    public static final String WSSE_NS = 
	"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    public static final String YAHOOAUTH_NS = "urn:yahoo:auth";
    /**
     * Unmodifiable, so the iterator handed out by getPrefixes cannot be used to change the shared
     * prefix list.
     */
    public static final List<String> NS_PREFIXES =
        Collections.unmodifiableList(Arrays.asList("soap", "wsse", "yahooauth"));

    /**
     * The soap prefix is bound to whichever SOAP version's namespace is passed in, so one instance
     * serves one envelope version; wsse and yahooauth are fixed.
     */
    public static final class SOAPYCANamespaceContext implements NamespaceContext {
        private final String SOAP_NS;

        public SOAPYCANamespaceContext(String SOAP_NS) {
            this.SOAP_NS = SOAP_NS;
        }

        /**
         * map prefixes to namespaces
         */
        public String getNamespaceURI(String prefix) {
            if (null == prefix) return null;

            if ("wsse".equals(prefix)) {
                return WSSE_NS;
            } else if ("yahooauth".equals(prefix)) {
                return YAHOOAUTH_NS;
            } else if ("soap".equals(prefix)) {
                return SOAP_NS;
            } else {
                return null;
            }
        }

        /**
         * map namespaces to prefixes
         */
        public String getPrefix(String namespaceURI) {
            if (null == namespaceURI) return null;

            if (WSSE_NS.equals(namespaceURI)) {
                return "wsse";
            } else if (YAHOOAUTH_NS.equals(namespaceURI)) {
                return "yahooauth";
            } else if (SOAP_NS.equals(namespaceURI)) {
                return "soap";
            } else {
                return null;
            }
        }

        /**
         * iterator over all known prefixes
         */
        public Iterator<String> getPrefixes(String namespaceURI) {
            // Returns all three prefixes, whatever namespace is asked for.
            return NS_PREFIXES.iterator();
        }

    }

    /**
     * Streams a SOAP document and collects the text of
     * Envelope/Header/wsse:Security/yahooauth:YahooAppAuth into key. Parsing stops by throwing
     * SAXException("done") once the token is read, an enclosing element closes, or Body starts, so
     * callers must treat that message as normal completion. Matching uses uri and localName, which
     * SAX fills in only when the parser is namespace-aware.
     */
    public static class SoapHeaderContentHandler implements ContentHandler {
        private boolean inEnvelope = false;
        private boolean inHeader = false;
        private boolean inSecurity = false;
        private boolean inYahooAppAuth = false;
        /**
         * Only ever appended to, and startDocument does not clear it, so one handler collects text
         * for a single document.
         */
        private String key = "";

        public void setDocumentLocator(Locator locator) {
        }

        public void startDocument() throws SAXException {
            inEnvelope = false;
            inHeader = false;
            inSecurity = false;
            inYahooAppAuth = false;
        }

        public void endDocument() throws SAXException {
        }

        public void startPrefixMapping(String prefix, String uri) throws SAXException {
        }

        public void endPrefixMapping(String prefix) throws SAXException {
        }

        public void startElement(String uri, String localName, String qName,
                Attributes atts) throws SAXException {
            // YahooAppAuth must hold text only; any child element fails the parse.
            if (inYahooAppAuth) {
                throw new SAXException("unexpected content in: " + YAHOOAUTH_NS +
                        " YahooAppAuth /> " + localName);
            }

            // Each level is entered only from its parent, in this order. Both SOAP 1.1 and SOAP
            // 1.2 envelopes are accepted.
            if (!inEnvelope && (SOAP12_NS.equals(uri) || SOAP11_NS.equals(uri)) &&
                "Envelope".equals(localName)) {
                inEnvelope = true;
            } else if (!inHeader && inEnvelope && (SOAP12_NS.equals(uri) || SOAP11_NS.equals(uri)) &&
                       "Header".equals(localName)) {
                inHeader = true;
            } else if (!inSecurity && inHeader && WSSE_NS.equals(uri) &&
                       "Security".equals(localName)) {
                inSecurity = true;
            } else if (!inYahooAppAuth && inSecurity && YAHOOAUTH_NS.equals(uri) &&
                       "YahooAppAuth".equals(localName)) {
                inYahooAppAuth = true;
            } else if ((SOAP12_NS.equals(uri) || SOAP11_NS.equals(uri)) && "Body".equals(localName)) {
                throw new SAXException("done");
            }
        }

        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            // Every close ends parsing, so nothing is read after the first YahooAppAuth, or after
            // an empty Security or Header element.
            if (inYahooAppAuth && YAHOOAUTH_NS.equals(uri) && "YahooAppAuth".equals(localName)) {
                inYahooAppAuth = false;
                throw new SAXException("done");
            } else if (inSecurity && !inYahooAppAuth && WSSE_NS.equals(uri) &&
                       "Security".equals(localName)) {
                inSecurity = false;
                throw new SAXException("done");
            } else if (inHeader && !inSecurity &&
                       (SOAP11_NS.equals(uri) || SOAP12_NS.equals(uri)) &&
                       "Header".equals(localName)) {
                inHeader = false;
                throw new SAXException("done");
            } else if (inEnvelope && !inHeader &&
                       (SOAP11_NS.equals(uri) || SOAP12_NS.equals(uri)) &&
                       "Envelope".equals(localName)) {
                inEnvelope = false;
                throw new SAXException("done");
            }

        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            if (inYahooAppAuth) {
                // SAX may deliver one text node in several chunks, so the pieces are concatenated.
                key += new String(ch, start, length);
            }
        }

        public void ignorableWhitespace(char[] ch, int start, int length)
                throws SAXException {
        }

        public void processingInstruction(String target, String data)
                throws SAXException {
        }

        public void skippedEntity(String name) throws SAXException {
        }

        public String getKey() {
            return key;
        }
    }

    public InetAddress getRemoteAddress(RequestInterface req,
            Collection<String> proxyIps) throws IOException {
        // Uses this filter's enableRemoteSNATIPCheck setting.
        return YCAFilterLogic.getRemoteAddress(req,
                                          proxyIps,
                                          enableRemoteSNATIPCheck);
    }

    /**
     * The client IP is the first address, starting from the direct peer and
     * walking back through X-Forwarded-For, that is not a trusted proxy.
     * 
     * @param req
     * @param proxyIps
     * @return the client address, or null if none could be determined
     * @throws IOException
     */
    public static InetAddress getRemoteAddress(RequestInterface req,
            Collection<String> proxyIps, boolean enableRemoteSNATIPCheck)
            throws IOException {
        String xff = req.getHeader("X-Forwarded-For");
        xff = (xff == null) ? "" : xff.trim();
        if (logger.isDebugEnabled()) {
            logger.debug("THREADID:" + Thread.currentThread().getId() + 
					       " X-Forwarded-For header: " + xff);
        }
        String[] xffElements = FilterPatterns.PAT_COMMA.split(xff);

        int i = 0;
        InetAddress remoteAddress;
        while (true) {
            String remoteAddressString;
            if (i == 0) {
                remoteAddressString = IPCheckingFilter.getIPAddressToCheck(req, enableRemoteSNATIPCheck);
                if (logger.isDebugEnabled()) {
                    logger.debug("THREADID:" + Thread.currentThread().getId() + " getRemoteAddr: " + remoteAddressString);
                }
                // A peer address that cannot be resolved throws UnknownHostException, an
                // IOException, to the caller. An unresolvable forwarded entry returns null
                // instead.
                remoteAddress = InetAddress.getByName(remoteAddressString);
                if (logger.isDebugEnabled()) {
                    logger.debug("THREADID:" + Thread.currentThread().getId() + "remoteAddress: " + remoteAddress);
                }
            } else if (i <= xffElements.length && xffElements[xffElements.length - i].trim().length() > 0) {
                remoteAddressString = xffElements[xffElements.length - i].trim();
                if (logger.isDebugEnabled()) {
                    logger.debug("THREADID:" + Thread.currentThread().getId() + " X-Forwarded-For element: " + remoteAddressString);
                }
                try {
                    // A forwarded entry that is a host name rather than a literal address triggers
                    // a name lookup.
                    remoteAddress = InetAddress.getByName(remoteAddressString);
                } catch (UnknownHostException ex) {
                    logger.error("THREADID:" + Thread.currentThread().getId() +
				    " failed to validate IP: " + remoteAddressString + " in X-Forwarded-For header", ex);
                    return null;
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("THREADID:" + Thread.currentThread().getId()
					    + " getRemoteAddress returning null at index [" + i + "] length: " + xffElements.length);
                }
                return null;
            }

            // Trust is matched on the exact string form, not on the resolved address, so proxyIps
            // entries must be written as they appear in the header or peer address.
            if (!proxyIps.contains(remoteAddressString)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("THREADID:" + Thread.currentThread().getId() + " proxyIps does not contain " + 
					    remoteAddressString + " returning " + remoteAddress);
                }
                return remoteAddress;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("THREADID:" + Thread.currentThread().getId() + " proxyIps contains " + 
					    remoteAddressString + " continuing ");
                }
            }
            i++;
        }
    }

    
    /**
     * Generate an error header URL for the given error code.
     * 
     * The error code should be one of those defined with YWS_AUTH_YCA_* constants
     *  
     * @param errorcode
     * @return
     */
    public static String generateErrorHeader(String errorcode) {
        // The code is appended as the anchor suffix; for example, "86" gives "...#ErrorCode86".
        return 
        "http://wiki.corp.example/view/Platform/WebServiceErrors#ErrorCode" 
            + errorcode;
    }

    /**
     * File list is a String containing a comma separated list of filenames.
     * There is no directory so these are assumed to be in the same directory as
     * the yca file directory.
     * 
     * @param authzFilesDirectory
     * @param fileListString
     * @param fileList
     */
    public static void initFileList(File authzFilesDirectory, String fileListString,
			    List<File> fileList) {
        // A null list string or null target adds nothing. Otherwise names are appended to whatever
        // fileList already holds, each resolved against authzFilesDirectory.
        if (fileListString == null || fileList == null) {
            return;
        }
        String[] filenames = FilterPatterns.PAT_COMMA_WS.split(fileListString);
        for (String name : filenames) {
            fileList.add(new File(authzFilesDirectory, name));
        }
    }

    /**
     * Template for JSON error responses; takes the error code and the error
     * description.
     */
    protected static final String JSON_FORMAT = "{\"error\":{\"uri\":\"" + 
        "http:\\/\\/api.example\\/v1\\/error\\/401\\/certificate-error#" +
            "code%1$s\",\"lang\":\"en-US\",\"description\":\"%2$s\"}}";

    /**
     * AUTH_FAIL_REST_JSON is JSON output sent to clients when authentication information sent
     * does not validate.
     * 
     * @deprecated please use formatJsonResponse() to construct JSON return value because the content 
     * could vary largely depending on different case of errors. 
     * 
     */
    @Deprecated
    public static final String AUTH_FAIL_REST_JSON =
        String.format(JSON_FORMAT, YWS_AUTH_YCA_NO_CERT, "JSON Error Output Not Supported");

    /**
     * AUTH_FAIL_REST_XML is XML output that is sent to the REST client. Note
     * this is static since we do not do any variable substitution in this
     * string.
     */
    public static final String AUTH_FAIL_REST_XML = 
	    "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
            + "<Message>Service Requires Authentication</Message>";

    /**
     * AUTHZ_FAIL_REST_JSON is JSON output sent to clients when authentication information is valid
     * but the authorization fails.
     *
     * @deprecated please use formatJsonResponse() to construct JSON return value because the content 
     * could vary largely depending on different case of errors. 
     */
    @Deprecated
    public static final String AUTHZ_FAIL_REST_JSON =
        String.format(JSON_FORMAT, YWS_AUTH_YCA_NO_CERT, "JSON Error Output Not Supported");

    /**
     * AUTHZ_FAIL_REST_XML is XML output that is sent to the REST client if
     * authentication succeeds but the authorization fails. Note this is static
     * since we do not do any variable substitution in this string.
     */
    public static final String AUTHZ_FAIL_REST_XML = 
	    "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\" ?>\n"
            + "<Message>User Is Not Authorized</Message>";
    
    /**
     * Format the json response based on given error code and error description.
     * 
     * The error code
     * should be one of those defined with YWS_AUTH_YCA_* constants.
     * 
     * @param errorcode
     * @param errorDescription
     * @return json formatted String
     */
    public static String formatJsonResponse(String errorcode,
	    String errorDescription) {
	// %1$s takes the code and %2$s the description. Both are inserted as-is, so the description
	// must already be valid inside a JSON string.
	return String.format(JSON_FORMAT, errorcode, errorDescription);
    }
    
    /**
     * Format the default json response for valid cert required with certain error code
     * 
     * @param errorcode of type String
     * @return json formatted String
     */
    public static String formatJsonResponse(String errorcode) {
	// Example: "86" yields a uri ending "#code86" with the description "Valid certificate
	// required".
	return formatJsonResponse(errorcode, "Valid certificate required");
    }
}
