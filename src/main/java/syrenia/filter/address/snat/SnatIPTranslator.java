/*
 * Turns a SNAT header on a request into a client address and encodes it as a path value for later
 * Y-Path processing. translate refuses to run twice on one request and calls getSnatIPAddress.
 * That method finds the single header whose name starts with the SNAT prefix in any letter case
 * and requires an IPv4 peer and enabled SNAT. It also checks that the value is an IP literal with
 * an optional port and that the header name validates against the peer, then records address and
 * port as request attributes. translate then builds a path from that address to the request's
 * remote address and stores the generated string in the silent-proxy attribute, which
 * YPathProcessor.processProxy adds as a header. checkAccess enforces the configured policy using
 * the recorded address attribute.
 */
package syrenia.filter.address.snat;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import sun.net.util.IPAddressUtil;

import syrenia.filter.RequestInterface;
import syrenia.security.yhdrs.YPathInterface;
import syrenia.security.yhdrs.YahooHeaders;
import syrenia.security.yhdrs.YahooHeadersException;
import syrenia.security.yhdrs.YhdrsProvider;
import syrenia.security.yhdrs.YpathParam;

public class SnatIPTranslator {

	private static final Logger   LOG              = Logger.getLogger(SnatIPTranslator.class);
	private static final String   YAHOO_SNATIP_PREFIX = "YahooSNATIP-";
	/**
	 * Minimum header-name length for the prefix test, so the prefix substring taken in
	 * getSnatIPKeyAndValue cannot run past the end of the name.
	 */
	private static final int      SNAT_LEN = YAHOO_SNATIP_PREFIX.length();

	private final boolean         _snatEnabled;
	/**
	 * When true, checkAccess accepts every request regardless of _snatEnabled or the presence of
	 * SNAT headers.
	 */
	private final boolean         _snatOptional;

	public SnatIPTranslator(boolean snatEnabled, boolean snatOptional) {
		_snatEnabled  = snatEnabled;
		_snatOptional = snatOptional;
	}

	/**
	 * Returns the validated SNAT address, or null when the request carries no SNAT header, in
	 * which case no path attribute is set.
	 */
	public String translate(RequestInterface request, InetSocketAddress peer) throws SnatIPTranslationException {
        // The attribute being present means this request was already translated, so a second call
        // is rejected instead of building the path again.
        if(request.getAttribute("syrenia.remote.ip.RemoteIPFilter::YahooSilentProxy") != null)
        {
            throw new SnatIPTranslationException( "Cannot process YahooSilentProxy twice" );
        }
		String remoteAddr = getSnatIPAddress(request, peer);
        if(remoteAddr != null)
        {
            Integer snatPortInteger = (Integer)request.getAttribute("yahoo.snatip.remote.port");
            int snatPort = (snatPortInteger != null) ? snatPortInteger.intValue() : 80;
            if(snatPort < 0 || snatPort > 65535)
            {
                if(LOG.isDebugEnabled())
                {
                    LOG.debug("YahooSNATIP had bad port of " + snatPort + ", resetting to 80.");
                }
                snatPort = 80;
            }

            YPathInterface ypath = null;
            try
            {
                ypath = YhdrsProvider.newYPathInstance();
                // remoteAddr has already passed ensureValidIPAddress, so it is an IP literal
                // rather than a host name.
                ypath.setSocketAddress(YpathParam.FROM_SA, new InetSocketAddress(remoteAddr, snatPort));
                // BY pairs the request's remote address with the port of the peer socket.
                ypath.setSocketAddress(YpathParam.BY_SA, new InetSocketAddress(InetAddress.getByName(request.getRemoteAddr()), peer.getPort()));
                request.setAttribute("syrenia.remote.ip.RemoteIPFilter::YahooSilentProxy", ypath.generate());
            }
            catch(YahooHeadersException e)
            {
                throw new SnatIPTranslationException(e);
            }
            catch(UnknownHostException uhe)
            {
                throw new SnatIPTranslationException(uhe);
            }
            finally
            {
                if(null != ypath)
                    ypath.close();
            }
        }

        if(LOG.isDebugEnabled())
        {
            LOG.debug("THREADID:"+Thread.currentThread().getId()+" returning SNATIP: " + remoteAddr );
        }

		return remoteAddr;
	}

	/**
	 * Accepts when SNAT is optional, when SNAT is enabled and the address attribute is present, or
	 * when SNAT is disabled and it is absent; otherwise it throws. Example: enabled, not optional,
	 * no attribute gives "did not receive". The attribute is set by getSnatIPAddress, so this is
	 * meaningful only after translate has run.
	 */
	public void checkAccess(RequestInterface request) throws SnatIPTranslationException {

		boolean hasSnat = request.getAttribute("yahoo.snatip.remote.addr") != null;

		// If snat is optional, every request is accepted
		if(_snatOptional) {
			return;
		}

		// If using a snat network, accept only if the request has a snat ip
		if(_snatEnabled && hasSnat) {
			return;
		}

		// If NOT using a snat network, accept only if the request does not have snat ip
		if(!_snatEnabled && !hasSnat) {
			return;
		}

		throw new SnatIPTranslationException("Snat enabled: (" + _snatEnabled + ") but " + (hasSnat ? "received" : "did not receive") + " SNAT headers.");
	}

	/**
	 * Order matters: a request without a SNAT header returns null before the IPv4 and enabled
	 * checks, so it passes whatever the configuration is.
	 */
	private String getSnatIPAddress(RequestInterface request, InetSocketAddress peer) throws SnatIPTranslationException {
        String[] yahooSnatIPKeyAndValue = getSnatIPKeyAndValue(request);
        String yahooSnatIPKey = yahooSnatIPKeyAndValue[0];
        String yahooSnatIPValue = yahooSnatIPKeyAndValue[1];

		// There is no YahooSNATIP header; Not considering empty string
		if (yahooSnatIPValue == null) {
			if(LOG.isTraceEnabled()) {
				LOG.trace("THREADID:"+Thread.currentThread().getId()+" No snat header received");
			}
			return null;
		}

		// This check comes before the enabled check, so a non-IPv4 peer that sends the header gets
		// NotIPV4Exception even when SNAT is disabled.
		if (!(peer.getAddress() instanceof Inet4Address)) {
			throw new NotIPV4Exception(peer, request.getRequestURI());
		}

		if(_snatEnabled == false) {
			throw new SnatIPDisabledException(peer, request.getRequestURI());
		}

        // allow SNAT to set port
        int snatPort = request.isSecure() ? 443 : 80;
        int index = yahooSnatIPValue.lastIndexOf(":");
        // port means attempt to parse out addr:port such as 203.0.113.1:80; an IPv6 address has more than one colon
        if (index >= 1 && index < yahooSnatIPValue.length() && index == yahooSnatIPValue.indexOf(":")) {
            if(LOG.isTraceEnabled()) {
                LOG.trace("yahoooSnatIPValue appears to have a port.  Attempting to split into addr/port: " + yahooSnatIPValue);
            }
            try {
                snatPort = Integer.parseInt(yahooSnatIPValue.substring(index + 1));
            } catch (NumberFormatException e) {
                throw new SnatIPInvalidIPAddressException(yahooSnatIPValue);
            }
            yahooSnatIPValue = yahooSnatIPValue.substring(0, index);
        }
        ensureValidIPAddress(yahooSnatIPValue);



		// Validate snatip
		if (YahooHeaders.validateSNATIP(yahooSnatIPKey, peer.getAddress()) == false) {
			throw new SnatIPInvalidException(yahooSnatIPValue, peer.getAddress());
		}

        if(LOG.isTraceEnabled()) {
            LOG.trace("THREADID:"+Thread.currentThread().getId()+" Found valid YahooSNATIP header: " + yahooSnatIPKey + ": "+ yahooSnatIPValue);
        }

		// Record the snat address and port on the request
		request.setAttribute("yahoo.snatip.remote.addr", yahooSnatIPValue);
        request.setAttribute("yahoo.snatip.remote.port", snatPort);


		return yahooSnatIPValue;
	}

    /**
     * Accepts only IP literals: the dotted IPv4 forms of textToNumericFormatV4 first, then IPv6
     * through the JDK's IPAddressUtil; a host name yields null from both and throws.
     */
    private void ensureValidIPAddress(String addr) throws SnatIPInvalidIPAddressException
    {
        byte[] addressAsBytes = textToNumericFormatV4(addr);
        if(null == addressAsBytes)
        {
            addressAsBytes = IPAddressUtil.textToNumericFormatV6(addr);
        }

        if(null == addressAsBytes)
        {
            throw new SnatIPInvalidIPAddressException(addr);
        }
    }


    /**
     * Returns {headerName, value}, both null when no header matches. A second matching header
     * throws MultipleSnatIPHeadersException. The first match counts even if its value is null,
     * because found is set before the lookup.
     */
    private String[] getSnatIPKeyAndValue(RequestInterface request) throws MultipleSnatIPHeadersException
    {
        String[] rtn = new String[2];

        boolean found = false;
        Enumeration<String> headerNames = request.getHeaderNames();
        while(headerNames != null && headerNames.hasMoreElements())
        {
            String headerName = headerNames.nextElement();
            if(headerName != null && headerName.length() >= SNAT_LEN)
            {
                boolean check = false;
                if(headerName.startsWith(YAHOO_SNATIP_PREFIX))
                {
                    if(LOG.isTraceEnabled())
                        LOG.trace("header hit: "+headerName);
                    check = true;
                }
                // normalize header name casing
                if(!check)
                {
                    // A name that matches the prefix only when case is ignored gets the canonical
                    // prefix spelling and keeps its suffix as sent; that rewritten name is used
                    // for getHeader and returned as the key.
                    String headerPrefix = headerName.substring(0,YAHOO_SNATIP_PREFIX.length());
                    if(YAHOO_SNATIP_PREFIX.equalsIgnoreCase(headerPrefix))
                    {
                        headerName = YAHOO_SNATIP_PREFIX + headerName.substring(YAHOO_SNATIP_PREFIX.length());
                        check = true;
                    }
                    else
                    {
                        check = false;
                    }
                }
               if(check)
                {
                    if(found) throw new MultipleSnatIPHeadersException();
                    found = true;
                    rtn[1] = request.getHeader(headerName);
                    // The name is recorded only when the lookup returns a value, so a null value
                    // leaves both slots null.
                    if(rtn[1] != null)
                        rtn[0] = headerName;
                }
            }
        }
        if(LOG.isDebugEnabled())
           LOG.debug("SNATIP: " + Arrays.toString(rtn));
        return rtn;
    }

    /**
     * Precompiled splitter on a literal period, shared by every call to textToNumericFormatV4.
     */
    private static final Pattern PAT_PERIOD = Pattern.compile("\\.");

    /**
     * Parses one to four period-separated decimal parts into four bytes, or returns null for empty
     * input, a bad part count, a non-numeric part or an out-of-range part. Because the split limit
     * is -1, trailing empty parts are kept: "10.1.2." gives four parts whose last is "" and fails
     * parsing.
     */
    public static byte[] textToNumericFormatV4(String src)
    {
        if(src.length() == 0 )
            return null;
        byte[] res = new byte[4];
        String[] s = PAT_PERIOD.split(src, -1);
        try {
            long val;
            switch (s.length) {
                case 1:
                    /*
                     * When only one part is given, the value is stored directly in
                     * the network address without any byte rearrangement.
                     */

                    val = Long.parseLong(s[0]);
                    // Example: "3232235777" is 0xC0A80101 and yields bytes 192, 168, 1, 1;
                    // negative values are rejected by the range test.
                    if (val >= 0 && val <= 0xffffffffL) {
                        res[0] = (byte) ((val >> 24) & 0xff);
                        res[1] = (byte) (((val & 0xffffff) >> 16) & 0xff);
                        res[2] = (byte) (((val & 0xffff) >> 8) & 0xff);
                        res[3] = (byte) (val & 0xff);
                    } else
                        return null;
                    break;
                case 2:
                    /*
                     * When a two part address is supplied, the last part is
                     * interpreted as a 24-bit quantity and placed in the right
                     * most three bytes of the network address. This makes the
                     * two part address format convenient for specifying Class A
                     * network addresses as net.host.
                     */

                    val = Integer.parseInt(s[0]);
                    if (val >= 0 && val <= 0xff) {
                        res[0] = (byte) (val & 0xff);
                    } else
                        return null;
                    val = Integer.parseInt(s[1]);
                    // Example: "10.65537" gives 10, then 65537 = 0x010001 split into 1, 0, 1, i.e.
                    // 10.1.0.1.
                    if (val >= 0 && val <= 0xffffff) {
                        res[1] = (byte) ((val >> 16) & 0xff);
                        res[2] = (byte) (((val & 0xffff) >> 8) & 0xff);
                        res[3] = (byte) (val & 0xff);
                    } else
                        return null;
                    break;
                case 3:
                    /*
                     * When a three part address is specified, the last part is
                     * interpreted as a 16-bit quantity and placed in the right
                     * most two bytes of the network address. This makes the
                     * three part address format convenient for specifying
                     * Class B net- work addresses as 128.net.host.
                     */

                    for (int i = 0; i < 2; i++) {
                        val = Integer.parseInt(s[i]);
                        if (val >= 0 && val <= 0xff) {
                            res[i] = (byte) (val & 0xff);
                        } else
                            return null;
                    }
                    val = Integer.parseInt(s[2]);
                    // Example: "172.16.258" gives 172 and 16, then 258 = 0x0102 split into 1, 2,
                    // i.e. 172.16.1.2.
                    if (val >= 0 && val <= 0xffff) {
                        res[2] = (byte) ((val >> 8) & 0xff);
                        res[3] = (byte) (val & 0xff);
                    } else
                        return null;
                    break;
                case 4:
                    /*
                     * When four parts are specified, each is interpreted as a
                     * byte of data and assigned, from left to right, to the
                     * four bytes of an IPv4 address.
                     */

                    for (int i = 0; i < 4; i++) {
                        val = Integer.parseInt(s[i]);
                        if (val >= 0 && val <= 0xff) {
                            res[i] = (byte) (val & 0xff);
                        } else
                            return null;
                    }
                    break;
                // Five or more parts, such as "1.2.3.4.5", are rejected.
                default:
                    if(LOG.isDebugEnabled()) LOG.debug("Error parsing ipv4 len: "+s.length);
                    return null;
            }
        } catch (NumberFormatException e) {
            if(LOG.isDebugEnabled()) LOG.debug("Error parsing ipv4",e);
            return null;
        }
        if(LOG.isDebugEnabled()) LOG.debug("returning " + Arrays.toString(res));
        return res;
    }

}
