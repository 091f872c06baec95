/*
 * Rewrites a request's remote address from proxy-supplied headers and records the original and
 * derived endpoints as request attributes. translate drives the flow: it saves the original local
 * and remote endpoints and resolves the peer socket address. It then lets the SNAT translator
 * replace the address, fills in note attributes, strips headers the peer may not send, and
 * validates the signed remote-IP headers and the Y-RA/Y-RP/Y-RS triple. Last, it runs path
 * processing and the SNAT access check and writes the chosen address back. Static getters read
 * those attributes and headers in a fixed order of preference to report peer, remote and client
 * addresses.
 */
package syrenia.filter.address;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import syrenia.filter.RequestInterface;
import syrenia.filter.address.snat.SnatIPTranslator;
import syrenia.security.yhdrs.YPathInterface;
import syrenia.security.yhdrs.YahooHeaders;
import syrenia.security.yhdrs.YahooHeadersException;
import syrenia.security.yhdrs.YhdrsProvider;
import syrenia.security.yhdrs.YpathParam;

/**
 * Translates the remote address of a request using SNAT, remote IP and Y-RA headers.
 * 
 */
public class RemoteIPTranslator {

    /**
     * Passed to headerSecurityCheck for every header in stripHeaders; what its bits select is
     * decided by that check.
     */
    private static final long HEADER_SECURITY_MASK = 11l;

    private static final Logger LOG = Logger.getLogger(RemoteIPTranslator.class);
    /**
     * Separate logger whose messages are written at the level set through setInfoLogLevel rather
     * than a fixed level, so header rejections can be made louder or quieter.
     */
    private static final Logger CONFIGURABLE_INFO_LOG = Logger.getLogger(RemoteIPTranslator.class.getName() + "-log");
    /**
     * Attribute keys for the notes: NOTES_CLIENT is only read here (by getClientSocketAddress),
     * NOTES_PROXY is only read (by saveNotes), and the others are written by saveRequest and
     * saveNotes.
     */
    public static final String NOTES_CLIENT = "syrenia.remote.ip.RemoteIPFilter::ClientIPAddress";
    public static final String NOTES_ORIG_LOCAL = "syrenia.remote.ip.RemoteIPFilter::RequestRecLocalOriginal";
    public static final String NOTES_ORIG_REMOTE = "syrenia.remote.ip.RemoteIPFilter::RequestRecRemoteOriginal";
    public static final String NOTES_PROXY = "syrenia.remote.ip.RemoteIPFilter::YahooSilentProxy";
    public static final String NOTES_LOCAL = "syrenia.remote.ip.RemoteIPFilter::RequestRecLocal";
    public static final String NOTES_REMOTE = "syrenia.remote.ip.RemoteIPFilter::RequestRecRemote";
    /**
     * Header names read together by processRemoteIPHeaders; the untrusted header also receives a
     * rejected signed value when it is renamed.
     */
    public static final String UNTRUSTED_YAHOO_REMOTE_IP_HEADER_NAME = "UntrustedYahooRemoteIP";
    public static final String YAHOO_REMOTE_IP_HEADER_NAME = "YahooRemoteIP";
    public static final String YAHOO_REMOTE_IPSIG_HEADER_NAME = "YahooRemoteIPSig";
    
    @Deprecated
    static final String ERR_MULTIPLE_SNATIP_HEADERS = "Multiple YahooSNATIP headers found in request";
    @Deprecated
    static final String ERR_ADDRESS_NOT_IPV4 = "Address Not IPV4";
    @Deprecated
    static final String ERR_SNATIP_DISABLED = "SNATIP Disabled";
    @Deprecated
    static final String ERR_SNATIP_INVALID = "SNATIP Invalid";

    /**
     * Defaults to INFO; setInfoLogLevel changes it here and in the path processor together.
     */
    private Level _infoLogLevel = Level.INFO;
    
    private final SnatIPTranslator _snatIPTranslator;
    private final YPathProcessor _ypathProcessor; 
    
    /**
     * Both collaborators are built once and kept for the translator's lifetime; the two flags go
     * unchanged to SnatIPTranslator.
     */
    public RemoteIPTranslator(boolean snatEnabled, boolean snatOptional){
        _snatIPTranslator = new SnatIPTranslator(snatEnabled, snatOptional);
        _ypathProcessor = new YPathProcessor();
    }
    
    /**
     * set the level for the info log
     * 
     * @param level
     */
    public void setInfoLogLevel(Level level) {
        _infoLogLevel = level;
        // Keeps the path processor logging at the same configurable level as this class.
        _ypathProcessor.setInfoLogLevel(level);
    }
    
    /**
     * @param request
     * @return the translated remote address, or null if none was determined
     * @throws RemoteIPTranslatorException
     */
    public String translate(RequestInterface request, String localAddr, int localPort) throws RemoteIPTranslatorException {
        if (LOG.isDebugEnabled()) {LOG.debug("THREADID:"+Thread.currentThread().getId()+" translate");}

        // Must run before anything changes the remote address, so the original-value attributes
        // hold the connection's own endpoint.
        saveRequest(request, localAddr, localPort);
        
        try {
            // Built from the address as received, before SNAT, so every header check below is
            // judged against the connecting peer; a loopback peer becomes the local host address.
            InetSocketAddress peer = getPeerInetAddress(request);
            
            // A non-null SNAT result is applied to both address and host at once, so it stays in
            // effect even if no header later supplies an address.
            String remoteAddr = _snatIPTranslator.translate(request, peer);
            if (null != remoteAddr) {
                if(LOG.isDebugEnabled()){LOG.debug("THREADID:"+Thread.currentThread().getId()+" translate set remoteAddr snatip to: "+remoteAddr);}
                request.setRemoteAddr(remoteAddr);
                request.setRemoteHost(remoteAddr);
            }
            
            // Runs after SNAT, but its fallbacks copy the original values saved by saveRequest,
            // not the SNAT address.
            saveNotes(request);

            // ++++ DO NOT CHANGE THIS ORDER ++++
            stripHeaders(request, peer);
            // Headers are stripped first so validation only sees headers this peer may send; the
            // SNAT value in remoteAddr is overwritten here, and null means no valid signed remote
            // IP.
            remoteAddr = processRemoteIPHeaders(request, peer);

            // Throws when the Y-RA triple is invalid, which ends translate before the access check
            // and the final address write.
            String yra = processRemoteAddressHeaders(request, peer);
            if(yra != null) {
                if(LOG.isDebugEnabled()){LOG.debug("THREADID:"+Thread.currentThread().getId()+" translate remoteAddr from: "+remoteAddr+" to "+yra);}
                remoteAddr = yra;
            }
            
            _ypathProcessor.process(request, peer);

            // The access check comes after all header handling; what it does on failure is decided
            // by SnatIPTranslator.
            _snatIPTranslator.checkAccess(request);

            if(null!=remoteAddr){
                if(LOG.isDebugEnabled()) {LOG.debug("THREADID:"+Thread.currentThread().getId()+" translate set remoteAddr to: "+remoteAddr);}
                request.setRemoteAddr(remoteAddr);
                request.setRemoteHost(remoteAddr);
            }
            
            return remoteAddr;
        } catch (UnknownHostException e) {
            // A failed lookup in getPeerInetAddress is wrapped so callers handle a single
            // exception type.
            throw new RemoteIPTranslatorException(e);
        }
    }
    
    /**
     * @param request
     */
    private void saveRequest(RequestInterface request, String localAddr, int localPort) {
        // save original request values
        request.setAttribute("yahoo.original.remote.addr",
                request.getRemoteAddr());
        request.setAttribute(NOTES_ORIG_LOCAL, localAddr + ":" + localPort);
        request.setAttribute(NOTES_ORIG_REMOTE, request.getRemoteAddr() + ":"
                + request.getRemotePort());
        if (LOG.isDebugEnabled()) {
            StringBuilder mesg = new StringBuilder();
            mesg.append("THREADID:"+Thread.currentThread().getId()+" saveRequest: ")
                .append("Saving original address: ")
                .append(NOTES_ORIG_LOCAL)
                .append("=")
                .append(localAddr)
                .append(":")
                .append(localPort)
                .append(", ")
                .append(NOTES_ORIG_REMOTE)
                .append("=")
                .append(request
                        .getRemoteAddr())
                .append(":")
                .append(request
                        .getRemotePort())
                .append(", ")
                .append(
                        "yahoo.original.remote.addr")
                .append("=").append(request.getRemoteAddr());
            LOG.debug(mesg.toString());
        }
    }
    
    /**
     * @param request
     */
    void saveNotes(RequestInterface request) {
        // set notes
        String proxy = (String) request.getAttribute(NOTES_PROXY);
        // A proxy note set earlier selects the path value's from-address, stored as "host:port" in
        // NOTES_REMOTE; a parse failure is only traced, and the fallback below then fills the
        // note.
        if (proxy != null) {
            // if a silent proxy is enabled use ypath information for remote
            // address
            YPathInterface ypath = null;
            try {
                ypath = YhdrsProvider.newYPathInstance(null, proxy, -1);
                InetSocketAddress sa = ypath
                        .getSocketAddress(YpathParam.FROM_SA);
                request.setAttribute(NOTES_REMOTE, sa
                        .getAddress().getHostAddress()
                        + ":" + sa.getPort());
            } catch (YahooHeadersException e) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Error parsing ypath: "+ypath,e);
                }
            } finally {
                // Closed in finally so the parsed path instance is released on success and on a
                // parse failure alike.
                if (ypath != null) {
                    ypath.close();
                    ypath = null;
                }
            }
        }
        // Only missing notes are filled, so values set earlier by other code or by the proxy
        // branch above are kept.
        if (request.getAttribute(NOTES_LOCAL) == null) {
            request
                    .setAttribute(NOTES_LOCAL,
                            request
                                    .getAttribute(NOTES_ORIG_LOCAL));
        }
        
        if (request.getAttribute(NOTES_REMOTE) == null) {
            request.setAttribute(NOTES_REMOTE, request
                    .getAttribute(NOTES_ORIG_REMOTE));
        }
    }
    
    /**
     * Names are collected first and removed after the loop, so the header enumeration is never
     * modified while it is walked; the first name is added without any check and is removed for
     * every peer.
     */
    void stripHeaders(RequestInterface request, InetSocketAddress peer) {
        List<String> headersToRemove = new ArrayList<String>();
        
        // strip four11 headers
        headersToRemove.add("Four11RemoteIP");
        
        // perform header security check
        Enumeration<String> allHeaderNames = request.getHeaderNames();
        // A null enumeration is treated as a request with no headers.
        while (allHeaderNames != null && allHeaderNames.hasMoreElements()) {
            String headerName = allHeaderNames.nextElement();
            
            if (LOG.isDebugEnabled()) {
                LOG.debug("THREADID:"+Thread.currentThread().getId()+" Checking header "       
                  + headerName + " with peer "
                  + peer);
            }
            // Each header is judged against the peer with HEADER_SECURITY_MASK, and only a REMOVE
            // verdict schedules it for removal.
            if (YahooHeaders.Action.REMOVE.equals(YahooHeaders.headerSecurityCheck(
                    HEADER_SECURITY_MASK, peer, headerName))) {
                headersToRemove.add(headerName);
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("THREADID:"+Thread.currentThread().getId()+" Removing headers "        
                    + Arrays.toString(headersToRemove.toArray(new String[0])) + " peer: " + peer);
        }
        
        //remove all identified headers
        for (String headerName : headersToRemove) {
            request.removeHeaders(headerName);
        }
    }
    
    /**
     * @param request
     * @param peer
     * @return the remoteIP String value
     */
    public String processRemoteIPHeaders(RequestInterface request, InetSocketAddress peer) {
        
        // All three values are read once up front, so the removals below do not change what
        // validate sees or what is logged. The return value is the signed remote-IP value unless
        // flag 4 or flag 2 rejects it, in which case it is null.
        String yripu = request.getHeader(UNTRUSTED_YAHOO_REMOTE_IP_HEADER_NAME);
        String yrip = request.getHeader(YAHOO_REMOTE_IP_HEADER_NAME);
        String yrips = request.getHeader(YAHOO_REMOTE_IPSIG_HEADER_NAME);
        // result is a bit mask; each flag checked below removes or renames the matching header
        int result = YahooHeaders.validate(peer.getAddress(), yrip,
                yrips, yripu);

        String validRemoteIP = yrip; // assume valid until we see otherwise
        
        // Flag 0x200 drops the untrusted header. This must come before the flag 4 rename,
        // otherwise it would delete the value that the rename writes.
        if (yripu != null && ((result & 0x200) != 0)) {
            request.removeHeaders(UNTRUSTED_YAHOO_REMOTE_IP_HEADER_NAME);
            if (CONFIGURABLE_INFO_LOG.isEnabledFor(_infoLogLevel)) {
                CONFIGURABLE_INFO_LOG
                        .log(_infoLogLevel,
                                "Invalid UntrustedYahooRemoteIP header detected.  Remove it. ["
                                        + yrip + ", " + yrips + ", " + yripu
                                        + "]");
            }
        }
        
        // Flag 0x20 drops only the signature header; the remote-IP value stays valid unless flag 4
        // or flag 2 is also set.
        if (yrips != null && (result & 0x20) != 0) {
            request.removeHeaders(YAHOO_REMOTE_IPSIG_HEADER_NAME);
            if (CONFIGURABLE_INFO_LOG.isEnabledFor(_infoLogLevel)) {
                CONFIGURABLE_INFO_LOG.log(_infoLogLevel,
                        "Invalid YahooRemoteIPSig header detected.  Remove it. ["
                                + yrip + ", " + yrips + ", " + yripu + "]");
            }
        }
        if (yrip != null && (result & 4) != 0) {
            request.removeHeaders(YAHOO_REMOTE_IP_HEADER_NAME);
            // keep the old remote ip, masked as UntrustedYahooRemoteIP
            request.removeHeaders(UNTRUSTED_YAHOO_REMOTE_IP_HEADER_NAME);
            request.setHeaders(UNTRUSTED_YAHOO_REMOTE_IP_HEADER_NAME, yrip);
            validRemoteIP = null; // a null valid remote IP signifies there was an invalid sig
            if (CONFIGURABLE_INFO_LOG.isEnabledFor(_infoLogLevel)) {
                CONFIGURABLE_INFO_LOG
                        .log(_infoLogLevel,
                                " Need to rename YahooRemoteIP to UntrustedYahooRemoteIP ["
                                        + yrip + ", " + yrips + ", " + yripu
                                        + "]");
            }
        }
        // Flag 2 drops the value without keeping a copy; if flag 4 was also set, the renamed copy
        // above survives because only the signed header is removed here.
        if (yrip != null && (result & 2) != 0) { 
            request.removeHeaders(YAHOO_REMOTE_IP_HEADER_NAME);
            validRemoteIP = null; // a null valid remote IP signifies there was an invalid sig
            if (CONFIGURABLE_INFO_LOG.isEnabledFor(_infoLogLevel)) {
                CONFIGURABLE_INFO_LOG.log(_infoLogLevel,
                        "Invalid YahooRemoteIP header detected.  Remove it. ["
                                + yrip + ", " + yrips + ", " + yripu + "]");
            }
        }
        return validRemoteIP;
    }
    
    /**
     * The check is YahooHeaders.validateYRA against the peer. On failure all three headers are
     * removed before the throw, so later readers such as getRemoteSocketAddress never see them. On
     * success Y-RA is returned as it stands, which is null when the header is absent and
     * validation accepts that.
     */
    String processRemoteAddressHeaders(RequestInterface request, InetSocketAddress peer) throws RemoteIPTranslatorException {
        String yra = request.getHeader("Y-RA"); // remote address
        String yrp = request.getHeader("Y-RP"); // remote port
        String yrs = request.getHeader("Y-RS"); // remote signature

        if(LOG.isDebugEnabled()){LOG.debug("processRemoteAddressHeaders started: [Y-RA: "+yra+"] [Y-RP: "+yrp+"] [Y-RS: "+yrs+"] from IP ["+peer.getAddress()+"] [" +peer.getHostName()+"]");}
        if (!YahooHeaders.validateYRA(peer, yra, yrp, yrs)) {
            // remove headers if they are invalid
            request.removeHeaders("Y-RA");
            request.removeHeaders("Y-RP");
            request.removeHeaders("Y-RS");

            if (CONFIGURABLE_INFO_LOG.isEnabledFor(_infoLogLevel)) {
                CONFIGURABLE_INFO_LOG.log(_infoLogLevel, "Invalid [Y-RA: "
                        + yra + "] [Y-RP: " + yrp + "] [Y-RS: " + yrs
                        + "] from IP [" + peer.getHostName()
                        + "] Sending HTTP 400");
            }
            throw new RemoteIPTranslatorException("Invalid [Y-RA: "+ yra + "] [Y-RP: " + yrp+ "] [Y-RS: " + yrs
                    + "] from IP [" + peer.getAddress() + "] ["+ peer.getHostName() + "]");
        } else {
            if(LOG.isDebugEnabled()){LOG.debug("processRemoteAddressHeaders complete: [Y-RA: "+yra+"] [Y-RP: "+yrp+"] [Y-RS: "+yrs+"] from IP ["+peer.getAddress()+"] [" +peer.getHostName()+"]");}
            return yra;
        }
    }
    
    /**
     * This method will return the peer inet address associated with the
     * request; it will perform any lookups necessary; it will retain localhost
     * information as appropriate;
     * 
     * @param request
     * @return the peer InetSocketAddress
     * @throws UnknownHostException
     */
    public static InetSocketAddress getPeerInetAddress(RequestInterface request) throws UnknownHostException {

        // getByName parses an IP literal directly; for a host name it performs a lookup and throws
        // UnknownHostException when resolution fails.
        String addr = request.getRemoteAddr();
        InetAddress inetAddr = InetAddress.getByName(addr);
        int port = getPort(request, "YAHOO_REMOTE_PORT");
        
        if(LOG.isDebugEnabled()){LOG.debug("THREADID:"+Thread.currentThread().getId()+" Got remote address '" + addr + "' and port '" + port + "'");}
        // a loopback peer is replaced with the local host address
        if (inetAddr.isLoopbackAddress()) {
            // A loopback peer is treated as the machine's own host address in the header checks;
            // getLocalHost can also throw UnknownHostException.
            inetAddr = InetAddress.getLocalHost();
            if(LOG.isDebugEnabled()){LOG.debug("THREADID:"+Thread.currentThread().getId()+" Changing remote IP address from loopback address to " + inetAddr);}
        }
        return new InetSocketAddress(inetAddr, port);
    }

    /**
     * Get the remote port from the current request; this will also detect port -1;
     * @param env
     * @return the remote port, never negative
     */
    private static int getPort(RequestInterface request, String env) {
        // A negative container port falls back to the named attribute. For example, port -1 with
        // the attribute set to "8443" gives 8443, while a missing attribute or "abc" gives 0.
        int port = request.getRemotePort();
        if(port < 0) {//-1
            Integer tempPort = getPortHelper(request, env);
            if(tempPort == null) {
                tempPort = getPortHelper(request, "YAHOO_REMOTE_PORT");
            }
            if(tempPort != null) {
                port = tempPort.intValue();
            }
        }
        //never allow negative ports
        if(port < 0) {//-1
            if(LOG.isDebugEnabled()){LOG.debug("Changing -1 port to 0");}
            port = 0;
        }
        return port;
    }
    
    /**
     * @param request
     * @param env
     * @return Integer
     */
    private static Integer getPortHelper(RequestInterface request, String env) {
        // The attribute must be a String or the cast throws; a non-numeric value yields null
        // instead of an exception.
        String tmp = (String)request.getAttribute(env);
        if (tmp != null) {
            try {
                Integer port = new Integer(tmp);
                if(LOG.isDebugEnabled()){LOG.debug("Got remote "+env+"'" + port + "'");}
                return port;
            } catch (NumberFormatException e) {
                return null;
            }
        } 
        return null;
    }
    
    /**
     * @param request
     * @return the current remote socket address
     */
    public static String getRemoteSocketAddress(RequestInterface request) {
        if (null == request) {
            throw new IllegalArgumentException("request should not be null");
        }

        String addr;

        /**
         * first-class support for Y-RA header
         */
        addr = request.getHeader("Y-RA");
        if (addr != null) {
            if(LOG.isDebugEnabled()){LOG.debug("getRemoteSocketAddress using address from Y-RA: "+addr);}
            return addr;
        }

        /**
         * backwards-compatible support for YahooRemoteIP header
         */
        addr = request.getHeader("YahooRemoteIP");
        if (addr != null) {
            if(LOG.isDebugEnabled()){LOG.debug("getRemoteSocketAddress using address from YahooRemoteIP: "+addr);}
            return addr;
        }

        /**
         * nothing found, return current remote address
         */
        addr = request.getRemoteAddr();
        if(LOG.isDebugEnabled()){LOG.debug("getRemoteSocketAddress using address from request.getRemoteAddr(): "+addr);}
        return addr;
    }
    
    /**
     * @param request
     * @return the current client socket address
     */
    public static String getClientSocketAddress(RequestInterface request) {
        if (null == request) {
            throw new IllegalArgumentException("request should not be null");
        }
        
        // This class never writes NOTES_CLIENT, so a value here comes from other code and takes
        // precedence over every header.
        String client = (String)  request.getAttribute(NOTES_CLIENT);
        if (client != null) {
            if(LOG.isDebugEnabled()){LOG.debug("Returning client addr from notes: "+client);}
            return client;
        }

        String addr = getRemoteSocketAddress(request);
        if(LOG.isDebugEnabled()){LOG.debug("Returning client addr from getRemoteSocketAddress: "+addr);}
        return addr;
    }
    
    /**
     * @param request
     * @return the current peer socket address; this will use the SNATIP, the
     *         original remote address, or the getRemoteAddr if the others are not
     *         found
     */
    public static String getPeerSocketAddress(RequestInterface request) {
        if (null == request) {
            throw new IllegalArgumentException("request should not be null");
        }
        
        // The SNAT attribute is checked first, then the original address that saveRequest stores,
        // and only then the current remote address, which translate may already have rewritten.
        String snatAddress = (String) request
                .getAttribute("yahoo.snatip.remote.addr");
        if (snatAddress != null) {
            if(LOG.isDebugEnabled()){LOG.debug("THREADID:"+Thread.currentThread().getId()+" getPeerSocketAddress using address from snatAddress: "+snatAddress);}
            return snatAddress;
        }

        String originalAddress = (String) request
                .getAttribute("yahoo.original.remote.addr");
        if (originalAddress != null) {
            if(LOG.isDebugEnabled()){LOG.debug("THREADID:"+Thread.currentThread().getId()+" getPeerSocketAddress using address from originalAddress: "+originalAddress);}
            return originalAddress;
        }

        if(LOG.isDebugEnabled()){LOG.debug("THREADID:"+Thread.currentThread().getId()+" getPeerSocketAddress using address from getRemoteAddr: "+request.getRemoteAddr());}
        return request.getRemoteAddr();
    }

}
