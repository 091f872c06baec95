/*
 * Validates and rewrites the Y-Path request header for one connection. process rejects a header
 * that fails validation against the peer. If it passes, processProxy first appends any path value
 * stored in the silent-proxy request attribute. process then parses the incoming header and stamps
 * it with the original remote and local addresses read from request attributes. It sets the
 * signature and SSL flags and adds the regenerated value under the same header name. setClient
 * then reads the FROM address back out of the header and publishes it as the client IP attribute,
 * and every parsed path object is closed in a finally block.
 */
package syrenia.filter.address;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import syrenia.filter.RequestInterface;
import syrenia.security.yhdrs.YPathInterface;
import syrenia.security.yhdrs.YahooHeaders;
import syrenia.security.yhdrs.YahooHeadersException;
import syrenia.security.yhdrs.YhdrsProvider;
import syrenia.security.yhdrs.YpathParam;

public class YPathProcessor {

    private static final Logger LOG = Logger.getLogger(YPathProcessor.class);
    /**
     * Separate logger, named with a "-log" suffix, whose message level is chosen through
     * setInfoLogLevel, so the hostname-substitution message can be routed or silenced apart from
     * the class logger.
     */
    private static final Logger CONFIGURABLE_INFO_LOG = Logger.getLogger(YPathProcessor.class.getName()+"-log");

    private static final String HEADER_NAME = "Y-Path";

    /**
     * Level used for CONFIGURABLE_INFO_LOG messages; stays INFO unless setInfoLogLevel is called.
     */
    private Level _infoLogLevel = Level.INFO;
    
    public void setInfoLogLevel(Level l)
    {
        _infoLogLevel = l;
    }

    public void process(RequestInterface request, InetSocketAddress peer) throws YPathException {

        // With no Y-Path header the request is left untouched and no exception is thrown.
        String ypathValue = request.getHeader(HEADER_NAME);
        if (ypathValue == null) {
        	return;
        }

        // validate the [Y-Path xyz] from an IP
        if(!YahooHeaders.validateYpath(peer, ypathValue)) {
            // The header is removed before throwing so an unvalidated value is not left on the
            // request for later handlers.
            request.removeHeaders(HEADER_NAME);
            throw new YPathException("Invalid [Y-PATH " + ypathValue + "] from IP [" + peer + "].");
        }

        if(LOG.isDebugEnabled()) {
            LOG.debug("process ypath: " + ypathValue);
        }

        // ypathValue was captured before this call, so the proxy entry added here is not the value
        // parsed below.
        processProxy(request); // call first...

        YPathInterface ypath = null;

        // Both attributes are read as "host:port" strings; the port is taken after the last colon.
        String originalRemote = (String)request.getAttribute("syrenia.remote.ip.RemoteIPFilter::RequestRecRemoteOriginal");
        String originalLocal = (String)request.getAttribute("syrenia.remote.ip.RemoteIPFilter::RequestRecLocalOriginal");

        try {
            ypath = YhdrsProvider.newYPathInstance(null, ypathValue, 0);

            int originalRemoteIndex = originalRemote.lastIndexOf(":");
            int originalLocalIndex = originalLocal.lastIndexOf(":");

            int remotePort = (originalRemoteIndex < 0) ? 0 : Integer.parseInt(originalRemote.substring(originalRemoteIndex + 1));
            int localPort = (originalLocalIndex < 0) ? 0 : Integer.parseInt(originalLocal.substring(originalLocalIndex + 1));

            if(LOG.isDebugEnabled()) {
                LOG.debug("Got remotePort: " + remotePort + " and localPort: " + localPort);
            }

            // A zero or negative port, including the no-colon case, falls back to the port of the
            // peer socket.
            if (remotePort <= 0) {
                remotePort = peer.getPort();
                if(LOG.isDebugEnabled()) {
                    LOG.debug("Changed remote port to: " + remotePort);
                }
            }

            String localName = (originalLocalIndex < 0) ? originalLocal : originalLocal.substring(0, originalLocalIndex);

            // sometimes the local is NULL
            if("null".equals(localName) || localName.length() == 0)
            {
                // getLocalHost can throw UnknownHostException, which is wrapped in a
                // YPathException below.
                localName = InetAddress.getLocalHost().getCanonicalHostName();
                if(CONFIGURABLE_INFO_LOG.isEnabledFor(_infoLogLevel))
                    CONFIGURABLE_INFO_LOG.log(_infoLogLevel,"Replacing NULL local hostname with "+localName);
            }

            // getByName resolves a host name if the attribute holds one rather than a literal
            // address; a failed lookup ends in YPathException.
            ypath.setSocketAddress(YpathParam.FROM_SA, new InetSocketAddress(InetAddress.getByName((originalRemoteIndex < 0) ? originalRemote : originalRemote.substring(0, originalRemoteIndex)), remotePort));
            ypath.setSocketAddress(YpathParam.BY_SA, new InetSocketAddress(InetAddress.getByName(localName), localPort));
            ypath.setBoolean(YpathParam.SIG_BL, true);
            // The scheme is forced to https only when the incoming path is marked SSL; SSL_BL is
            // then set from isSecure, so the generated header reflects the request's final
            // security state.
            if ( ypath.isSSL() ) {
                // set it back so isSecure returns true
                request.setScheme("https", true);
            }

            if(LOG.isDebugEnabled()) {
                LOG.debug( "Set scheme to " + request.getScheme() + " and secure to " + request.isSecure() + " based on ypath.isSSL()=" + ypath.isSSL() + " from header " + request.getHeader(HEADER_NAME) );
            }

            // mark SSL according to whether the request is secure
            ypath.setBoolean(YpathParam.SSL_BL, request.isSecure());

            String generatedYPath = ypath.generate();
            request.addHeader(HEADER_NAME, generatedYPath);
            if(LOG.isDebugEnabled()) {
                LOG.debug( "changed ypath to: " + generatedYPath);
                LOG.debug( "got ypath header: " + request.getHeader(HEADER_NAME) );
            }

            // setClient receives whatever getHeader now returns, not generatedYPath itself.
            setClient(request, request.getHeader(HEADER_NAME));
        }
        catch (YahooHeadersException e) {
            throw new YPathException("Unable to process YPath remote ='" + originalRemote + "' local ='" + originalLocal + "'", e);
        } catch (UnknownHostException e) {
            throw new YPathException(e);
        } finally {
            if (ypath != null) {
                ypath.close();
                ypath = null;
            }
        }
    }


    void setClient(RequestInterface request, String ypathValue) throws YPathException {
        String hdrValue = request.getHeader(HEADER_NAME);
        if(LOG.isDebugEnabled()) {
            if(hdrValue != null && !hdrValue.equals(ypathValue)) {
                LOG.debug( "Error: '" + hdrValue + "' != '" + ypathValue +"'");
            }
        }

        if (ypathValue != null) {
            YPathInterface ypath = null;
            try {
                ypath = YhdrsProvider.newYPathInstance(null, ypathValue, 0);
                InetSocketAddress sa = ypath.getSocketAddress(YpathParam.FROM_SA);
                String addr = sa.getAddress().getHostAddress() + ":" + sa.getPort();
                request.setAttribute("syrenia.remote.ip.RemoteIPFilter::ClientIPAddress", addr);

                if(LOG.isDebugEnabled()) {
                    LOG.debug("Set syrenia.remote.ip.RemoteIPFilter::ClientIPAddress to " + addr + " from ypath " + ypathValue);
                }
            }
            catch (YahooHeadersException e) {
                throw new YPathException(e);
            } finally {
                if (ypath != null) {
                    ypath.close();
                    ypath = null;
                }
            }
        }
    }

    /**
     * Adds the path value stored in the silent-proxy attribute as an extra Y-Path header. The
     * value is parsed only to confirm that it is well formed. On a parse failure, addHeader is
     * skipped and the error is only traced, so processing continues without the proxy entry.
     */
    private void processProxy(RequestInterface request) {
        String proxy = (String) request.getAttribute("syrenia.remote.ip.RemoteIPFilter::YahooSilentProxy");
        if (proxy != null) {
            YPathInterface ypath = null;
            try {
                ypath = YhdrsProvider.newYPathInstance(null, proxy, -1);
                if(LOG.isTraceEnabled()) {
                    LOG.trace("Adding proxy: " + proxy);
                }
                request.addHeader("Y-Path", proxy);
            }
            catch (YahooHeadersException e) {
                if(LOG.isTraceEnabled()) {
                    LOG.trace("Error parsing ypath: " + ypath, e);
                }
            } finally {
                if (ypath != null) {
                    ypath.close();
                    ypath = null;
                }
            }
        }
    }

}
