package org.ksoap2;

import org.kxml2.kdom.Element;

/**
 * Stand-in for ksoap2's SoapEnvelope: the parts of one SOAP 1.1 exchange (header elements and the
 * body sent, the body received) and the namespaces the envelope is written in.
 */
public class SoapEnvelope {

    /** SOAP 1.1, the only version the app sends. */
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** Elements written, in order, inside the Header. */
    public Element[] headerOut;
    /** Object written inside the Body. */
    public Object bodyOut;
    /** What the reply's Body held: the response object, or a SoapFault. */
    public Object bodyIn;

    /** The version is always VER11 here; the envelope is written as SOAP 1.1. */
    public SoapEnvelope(int version) {
    }
}
