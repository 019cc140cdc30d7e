/*
 * Builds a SOAP 1.2 envelope for a lump-sum order entry call, mapped to XML by the Simple XML
 * framework. The constructor chain creates the header, the body and the order, so a new request is
 * a complete object tree and callers only fill in order fields before serializing.
 */
package com.fenvora.finnsys.model.bse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * These declarations bind the "soap" and "bses" prefixes that the element names below spell out
 * literally.
 */
@NamespaceList({
        @Namespace(prefix = "soap", reference = "http://www.w3.org/2003/05/soap-envelope"),
        @Namespace(prefix = "bses", reference = "http://bsestarmf.in/")
})
@Root(name = "soap:Envelope")
public class LumpSumOrderRequest {
    // The header element declares its own "wsa" addressing namespace for whatever it contains.
    @Element(name = "soap:Header")
    @NamespaceList({@Namespace(prefix = "wsa", reference = "http://www.w3.org/2005/08/addressing")})
    public Header aHeader;

    @Element(name = "soap:Body")
    public LumpSumOrderBody body;

    // Both parts are created eagerly because Simple XML elements are required by default, and a
    // null required element makes serialization fail.
    public LumpSumOrderRequest() {
        aHeader = new Header();
        body = new LumpSumOrderBody();
    }

    // Nests the order inside the orderEntryParam element of the body.
    public static class LumpSumOrderBody {

        @Element(name= "bses:orderEntryParam")
        public LumpSumOrder object;

        public LumpSumOrderBody() {
            this.object = new LumpSumOrder();
        }
    }

    // Fields from TransNo through Password start as null and must be set before serializing, or
    // the required-element check fails.
    public static class LumpSumOrder {
        @Element(name = "bses:TransNo")
        public String bTransNo;

        @Element(name = "bses:UserID")
        public String dUserId;

        @Element(name = "bses:MemberId")
        public String eMemberId;

        @Element(name = "bses:ClientCode")
        public String fClientCode;

        @Element(name = "bses:SchemeCd")
        public String gSchemeCode;

        @Element(name = "bses:BuySell")
        public String hBuySell;

        @Element(name = "bses:FolioNo")
        public String nFolioNo;

        @Element(name = "bses:EUIN")
        public String sEUIN;

        @Element(name = "bses:Password")
        public String xPassword;

        /**
         * Empty-string defaults serialize as empty elements instead of being left out.
         */
        @Element(name = "bses:OrderVal")
        public String kOrderVal = "";

        @Element(name = "bses:Qty")
        public String lQty = "";

        @Element(name = "bses:AllRedeem")
        public String mAllRedeem = "N";

        @Element(name = "bses:Param3")
        public String zbParam3 = "";

        /**
         * Private fields have no accessor in this class, so their initial values are what every
         * request sends.
         */
        @Element(name = "bses:IPAdd")
        private String ipAdd = "";

        @Element(name = "bses:DPC")
        private String dpc = "N";

        @Element(name = "bses:MinRedeem")
        private String minRedeem = "N";

        @Element(name = "bses:EUINVal")
        private String euinVal = "Y";

        @Element(name = "bses:SubBrCode")
        private String subBrCode = "";

        @Element(name = "bses:RefNo")
        private String refNo = "";

        @Element(name = "bses:KYCStatus")
        private String kycStatus = "Y";

        @Element(name = "bses:Remarks")
        private String remarks = "";

        @Element(name = "bses:DPTxn")
        private String dpTxn = "P";

        @Element(name = "bses:BuySellType")
        public String iBuySellType = "FRESH";

        @Element(name = "bses:OrderId")
        private String orderId = "";

        @Element(name = "bses:TransCode")
        private String transCode = "NEW";

        @Element(name = "bses:PassKey")
        private String passKey = "abcd1234";

        @Element(name = "bses:Parma1")
        private String parma1 = "";

        @Element(name = "bses:Param2")
        private String param2 = "";

    }

}
