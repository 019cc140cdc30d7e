package com.fenvora.finnsys.model.bse;

import org.simpleframework.xml.Element;

/**
 * The SOAP header of an order entry: the WS-Addressing action and destination that the exchange's
 * SOAP 1.2 service asks for. The wsa prefix is declared where LumpSumOrderRequest holds this header.
 */
public class Header {

    @Element(name = "wsa:Action")
    public String action;

    @Element(name = "wsa:To")
    public String to;

    public Header() {
        action = "http://bsestarmf.in/MFOrderEntry/orderEntryParam";
        to = "https://bsestarmf.in/MFOrderEntry/MFOrder.svc/Secure";
    }
}
