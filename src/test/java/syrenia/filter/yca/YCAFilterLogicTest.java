/*
 * Exercises YCAFilterLogic's static helpers and nested classes on hand-built input. It covers the
 * client address found by walking X-Forwarded-For past trusted proxies, the YahooAppAuth value
 * that the SAX handler and the XPath namespace context take out of SOAP 1.1 and 1.2 envelopes, the
 * JSON and header error texts, and the splitting of a file list.
 */
package syrenia.filter.yca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import syrenia.filter.example.MemoryRequest;

class YCAFilterLogicTest {

    /**
     * Wraps the given header content in an Envelope of the given SOAP namespace, with an empty x
     * element as the body, so the same header can be tried under both SOAP versions.
     */
    private static String envelope(String soapNs, String header) {
        return "<s:Envelope xmlns:s='" + soapNs + "'><s:Header>" + header + "</s:Header><s:Body><x/></s:Body></s:Envelope>";
    }

    /**
     * A wsse Security element holding one YahooAppAuth element whose text is the expected key.
     */
    private static final String SECURITY = "<w:Security xmlns:w='" + YCAFilterLogic.WSSE_NS + "'><a:YahooAppAuth xmlns:a='"
            + YCAFilterLogic.YAHOOAUTH_NS + "'>v=1;a=app;s=sig</a:YahooAppAuth></w:Security>";

    /**
     * Feeds the XML through a namespace-aware SAX reader using the handler and returns whatever
     * key it holds, whether the parse ended by exception or ran to the end; with no Security
     * header the test below expects an empty string.
     */
    private static String key(String xml) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        YCAFilterLogic.SoapHeaderContentHandler handler = new YCAFilterLogic.SoapHeaderContentHandler();
        reader.setContentHandler(handler);
        try {
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (SAXException done) {
            // the handler stops the parse once it has the key
        }
        return handler.getKey();
    }

    @Test
    void remoteAddressWalksForwardedForPastTrustedProxies() throws Exception {
        MemoryRequest request = new MemoryRequest("203.0.113.9", "ws.example");
        request.addHeader("X-Forwarded-For", "192.0.2.1, 198.51.100.2");
        YCAFilterLogic logic = new YCAFilterLogic();
        assertEquals(InetAddress.getByName("192.0.2.1"), logic.getRemoteAddress(request, Arrays.asList("203.0.113.9", "198.51.100.2")));
        // The remote address itself is not in the trusted list, so it is the answer and the header
        // is not consulted.
        assertEquals(InetAddress.getByName("203.0.113.9"), logic.getRemoteAddress(request, Arrays.asList("198.51.100.2")));
        // Every hop is trusted, so no client address is left and the result is null.
        assertNull(logic.getRemoteAddress(request, Arrays.asList("203.0.113.9", "198.51.100.2", "192.0.2.1")));
        // The remote address is trusted but there is no X-Forwarded-For header to fall back on,
        // which also gives null.
        assertNull(logic.getRemoteAddress(new MemoryRequest("203.0.113.9", "ws.example"), Arrays.asList("203.0.113.9")));
    }

    @Test
    void soapHeaderHandlerTakesTheKeyOutOfSoap11And12() throws Exception {
        assertEquals("v=1;a=app;s=sig", key(envelope(YCAFilterLogic.SOAP11_NS, SECURITY)));
        assertEquals("v=1;a=app;s=sig", key(envelope(YCAFilterLogic.SOAP12_NS, SECURITY)));
        assertEquals("", key(envelope(YCAFilterLogic.SOAP12_NS, "")));
    }

    @Test
    void namespaceContextResolvesTheYahooAppAuthPath() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(envelope(YCAFilterLogic.SOAP11_NS, SECURITY))));
        XPath xpath = XPathFactory.newInstance().newXPath();
        // The context binds the soap prefix to the namespace passed in, alongside the wsse and
        // yahooauth prefixes that the path below uses.
        xpath.setNamespaceContext(new YCAFilterLogic.SOAPYCANamespaceContext(YCAFilterLogic.SOAP11_NS));
        // Evaluating as a string gives the text content of the matched YahooAppAuth element.
        assertEquals("v=1;a=app;s=sig", xpath.evaluate("/soap:Envelope/soap:Header/wsse:Security/yahooauth:YahooAppAuth", doc));
    }

    @Test
    void errorOutputsAndFileList() {
        // The invalid-signature constant maps to code 82 with a 401 certificate-error URI, and the
        // forward slashes in the JSON string come out escaped as \/.
        assertEquals("{\"error\":{\"uri\":\"http:\\/\\/api.example\\/v1\\/error\\/401\\/certificate-error#code82\",\"lang\":\"en-US\","
                + "\"description\":\"Valid certificate required\"}}", YCAFilterLogic.formatJsonResponse(YCAFilterLogic.YWS_AUTH_YCA_INVALID_SIGNATURE));
        // The header value is the error page address with the given code appended after ErrorCode.
        assertEquals("http://wiki.corp.example/view/Platform/WebServiceErrors#ErrorCode80", YCAFilterLogic.generateErrorHeader("80"));
        List<File> files = new ArrayList<File>();
        // Entries separated by a comma or by spaces alike become one file each under the
        // directory, appended to the list in order.
        YCAFilterLogic.initFileList(new File("/yca"), "a.txt, b.txt c.txt", files);
        assertEquals(Arrays.asList(new File("/yca/a.txt"), new File("/yca/b.txt"), new File("/yca/c.txt")), files);
    }
}
