/*
 * Picks the client address that remote-IP checks should use. It prefers the SNAT request attribute
 * when the flag allows it, then the original remote-address attribute, and finally the request's
 * own remote address. The instance method passes the subclass's configured flag to the static
 * method, so code without an instance can supply the flag itself. The flag starts false, so the
 * SNAT attribute is ignored until it is enabled.
 */
package syrenia.filter.address;

import org.apache.log4j.Logger;

import syrenia.filter.RequestInterface;

public abstract class IPCheckingFilter {
    private static final Logger LOG = Logger.getLogger(IPCheckingFilter.class);
    /**
     * Defaults to false, so a present SNAT attribute is skipped until
     * setEnableRemoteSNATIPCheck(true) is called.
     */
    protected boolean enableRemoteSNATIPCheck = false;

    public String getIPAddressToCheck(RequestInterface request) {
        return getIPAddressToCheck(request, enableRemoteSNATIPCheck);
    }
    
    /**
     * get the remote address found from SNAT if not found fallback to
     * yahoo.original.remote.addr
     * 
     * @param enableRemoteSNATIPCheck
     *            whether snat-ip is enabled
     * @return the address to use for remote ip checks
     */
    public static String getIPAddressToCheck(RequestInterface request, boolean enableRemoteSNATIPCheck) {
        String rtn = null;
        // Both attributes are cast to String, so a non-String value stored under either name
        // throws ClassCastException here.
        String snatip = (String)request.getAttribute("yahoo.snatip.remote.addr");
        String original = (String)request
                .getAttribute("yahoo.original.remote.addr");

        if (LOG.isDebugEnabled()) {
            LOG.debug("THREADID:" + Thread.currentThread().getId() + " RequestInterface.getAttribute(" + "yahoo.snatip.remote.addr" + ")" + snatip);
            LOG.debug("THREADID:" + Thread.currentThread().getId() + " RequestInterface.getAttribute(" + "yahoo.original.remote.addr" + ")" + original);		
        }
        // Precedence example: with both attributes set and the flag on, the SNAT value is
        // returned; with the flag off, the same request yields the original attribute instead.
        if (enableRemoteSNATIPCheck && snatip != null) {
            rtn = snatip;
            if (LOG.isDebugEnabled()) {
                LOG.debug("THREADID:" + Thread.currentThread().getId() + " valid " + "yahoo.snatip.remote.addr"
                        + " attribute found, using ip: " + rtn + " for all remote ip checks");
            }
        } else if (original != null) {
            rtn = original;
            if (LOG.isDebugEnabled()) {
                LOG.debug("THREADID:" + Thread.currentThread().getId() + " valid " + "yahoo.original.remote.addr"
                        + " attribute not found or use of snatip is disabled, using ip: " + rtn
                        + " for all remote ip checks");
            }
        } else {
            // Last resort, reached only when the SNAT attribute is unusable and the original
            // attribute is absent.
            rtn = request.getRemoteAddr();
            if (LOG.isDebugEnabled()) {
                LOG.debug("THREADID:" + Thread.currentThread().getId() + " using " + rtn + " for all remote ip checks");
            }
        }
        return rtn;
    }

    /**
     * @return Returns the enableRemoteSNATIPCheck.
     */
    public boolean isEnableRemoteSNATIPCheck() {
        return this.enableRemoteSNATIPCheck;
    }

    /**
     * @param enableRemoteSNATIPCheck
     *            The enableRemoteSNATIPCheck to set.
     */
    public void setEnableRemoteSNATIPCheck(boolean enableRemoteSNATIPCheck) {
        this.enableRemoteSNATIPCheck = enableRemoteSNATIPCheck;
    }
}
