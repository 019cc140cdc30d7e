/*
 * Serializes a LumpSumOrderRequest with Simple XML's Persister and parses the text back with a
 * namespace-aware DOM parser. It checks that the SOAP 1.2 envelope carries WS-Addressing Action
 * and To headers, with the order in the bsestarmf.in namespace. Checks match on namespace URI and
 * local name, so prefixes chosen by the serializer don't matter.
 */
package com.fenvora.finnsys.model.bse;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LumpSumOrderRequestTest {

    private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
    private static final String WSA = "http://www.w3.org/2005/08/addressing";
    private static final String BSES = "http://bsestarmf.in/";

    @Test
    public void writesTheSoapEnvelopeWithAddressingHeaderAndOrder() throws Exception {
        LumpSumOrderRequest request = new LumpSumOrderRequest();
        // The constructor must already have built the body and its order, since the test fills the
        // order's fields directly.
        LumpSumOrderRequest.LumpSumOrder order = request.body.object;
        order.bTransNo = "20261217000001";
        order.dUserId = "1234501";
        order.eMemberId = "12345";
        order.fClientCode = "FV0001";
        order.gSchemeCode = "LT-GR";
        order.hBuySell = "P";
        order.nFolioNo = "";
        order.sEUIN = "E123456";
        order.xPassword = "secret";
        order.kOrderVal = "5000";
        StringWriter xml = new StringWriter();
        new Persister().write(request, xml);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getLocalName returns null and getElementsByTagNameNS finds
        // nothing, so every check below would fail.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)));
        Element envelope = document.getDocumentElement();
        assertEquals(SOAP, envelope.getNamespaceURI());
        assertEquals("Envelope", envelope.getLocalName());
        Element header = child(envelope, SOAP, "Header");
        assertEquals("http://bsestarmf.in/MFOrderEntry/orderEntryParam", child(header, WSA, "Action").getTextContent());
        assertEquals("https://bsestarmf.in/MFOrderEntry/MFOrder.svc/Secure", child(header, WSA, "To").getTextContent());
        Element param = child(child(envelope, SOAP, "Body"), BSES, "orderEntryParam");
        // Element names differ from field names: bTransNo is written as TransNo and gSchemeCode as
        // SchemeCd.
        assertEquals("20261217000001", child(param, BSES, "TransNo").getTextContent());
        assertEquals("FV0001", child(param, BSES, "ClientCode").getTextContent());
        assertEquals("LT-GR", child(param, BSES, "SchemeCd").getTextContent());
        assertEquals("5000", child(param, BSES, "OrderVal").getTextContent());
        // Neither TransCode nor BuySellType is set above, so NEW and FRESH come from
        // LumpSumOrderRequest itself.
        assertEquals("NEW", child(param, BSES, "TransCode").getTextContent());
        assertEquals("FRESH", child(param, BSES, "BuySellType").getTextContent());
    }

    private static Element child(Element parent, String namespace, String name) {
        // getElementsByTagNameNS searches all descendants, not just direct children, and takes the
        // first match. If there is no match, item(0) is null and the next line throws, failing the
        // test.
        Element element = (Element) parent.getElementsByTagNameNS(namespace, name).item(0);
        assertEquals(name, element.getLocalName());
        return element;
    }
}
