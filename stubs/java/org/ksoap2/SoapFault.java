package org.ksoap2;

import java.io.IOException;

/**
 * Stand-in for ksoap2's SoapFault: a Fault element received in a reply's Body.
 */
public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;
    public String faultactor;

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        // Unlike ksoap2's SoapFault, this stub has no detail field and prints none.
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring
                + "' faultactor: '" + faultactor + "'";
    }
}
