package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2's SoapPrimitive: a reply element that holds only text.
 */
public class SoapPrimitive {

    private final String name;
    private final String value;

    public SoapPrimitive(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /** The element's text; null when it was marked nil. */
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
