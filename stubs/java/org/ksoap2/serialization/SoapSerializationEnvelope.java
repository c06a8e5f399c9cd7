package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes a SOAP 1.1 envelope whose Body is a
 * SoapObject (its properties as child elements) and reads a reply envelope back into
 * SoapObject/SoapPrimitive trees, or into a SoapFault.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /**
     * When true the body element declares its namespace as the default one, so the parameters are
     * qualified in it too; otherwise the parameters are written without a namespace.
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The first property of the reply's body object, or null when it has none.
     *
     * @throws SoapFault when the reply was a Fault
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (bodyIn instanceof SoapObject) {
            SoapObject body = (SoapObject) bodyIn;
            // Only the first property is returned in this stub; ksoap2 returns a Vector of all of
            // them when there are several.
            return body.getPropertyCount() == 0 ? null : body.getProperty(0);
        }
        return bodyIn;
    }

    public void write(XmlSerializer xw) throws IOException {
        xw.setPrefix("i", XSI);
        xw.setPrefix("d", XSD);
        xw.setPrefix("v", ENV);
        xw.startTag(ENV, "Envelope");
        xw.startTag(ENV, "Header");
        if (headerOut != null) {
            for (Element element : headerOut) {
                element.write(xw);
            }
        }
        xw.endTag(ENV, "Header");
        xw.startTag(ENV, "Body");
        if (bodyOut instanceof SoapObject) {
            SoapObject body = (SoapObject) bodyOut;
            if (dotNet) {
                xw.setPrefix("", body.getNamespace());
            }
            xw.startTag(body.getNamespace(), body.getName());
            writeProperties(xw, body, dotNet ? body.getNamespace() : "");
            xw.endTag(body.getNamespace(), body.getName());
        }
        xw.endTag(ENV, "Body");
        xw.endTag(ENV, "Envelope");
    }

    private void writeProperties(XmlSerializer xw, SoapObject object, String namespace) throws IOException {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            String name = object.getPropertyName(i);
            Object value = object.getProperty(i);
            xw.startTag(namespace, name);
            if (value instanceof SoapObject) {
                writeProperties(xw, (SoapObject) value, namespace);
            } else if (value == null) {
                xw.attribute(XSI, "nil", "true");
            } else {
                // This stub never writes an xsi:type attribute, unlike ksoap2, which adds one
                // unless implicitTypes is set.
                xw.text(value.toString());
            }
            xw.endTag(namespace, name);
        }
    }

    /**
     * Reads a reply envelope (the parser must process namespaces). The reply's Header is skipped;
     * bodyIn becomes the Body's first element as a SoapObject, a SoapFault for a Fault, or null
     * for an empty Body.
     */
    public void parse(XmlPullParser xp) throws IOException, XmlPullParserException {
        xp.nextTag();
        xp.require(XmlPullParser.START_TAG, ENV, "Envelope");
        xp.nextTag();
        if (xp.getEventType() == XmlPullParser.START_TAG && "Header".equals(xp.getName())) {
            readElement(xp, false);
            xp.nextTag();
        }
        xp.require(XmlPullParser.START_TAG, ENV, "Body");
        bodyIn = null;
        if (xp.nextTag() == XmlPullParser.START_TAG) {
            boolean fault = ENV.equals(xp.getNamespace()) && "Fault".equals(xp.getName());
            SoapObject body = (SoapObject) readElement(xp, true);
            bodyIn = fault ? toFault(body) : body;
        }
    }

    /**
     * Reads the element the parser stands on, up to its end tag: a SoapObject when it has child
     * elements (or asObject is set), else a SoapPrimitive of its text.
     */
    private Object readElement(XmlPullParser xp, boolean asObject) throws IOException, XmlPullParserException {
        String namespace = xp.getNamespace();
        String name = xp.getName();
        boolean nil = "true".equals(xp.getAttributeValue(XSI, "nil"));
        SoapObject object = asObject ? new SoapObject(namespace, name) : null;
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = xp.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                String childName = xp.getName();
                object.addProperty(childName, readElement(xp, false));
            } else if (event == XmlPullParser.TEXT) {
                text.append(xp.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("reply ends inside <" + name + ">");
            }
        }
        if (object != null) {
            return object;
        }
        return new SoapPrimitive(name, nil ? null : text.toString());
    }

    private static SoapFault toFault(SoapObject body) {
        SoapFault fault = new SoapFault();
        fault.faultcode = body.getPropertyAsString("faultcode");
        fault.faultstring = body.getPropertyAsString("faultstring");
        fault.faultactor = body.getPropertyAsString("faultactor");
        return fault;
    }
}
