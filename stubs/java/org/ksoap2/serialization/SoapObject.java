package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ksoap2's SoapObject: a named element with ordered, named properties. Sent, it is a
 * request body whose properties become child elements; received, its properties are the reply's
 * child elements (a SoapObject for an element with children, a SoapPrimitive for one with text).
 */
public class SoapObject {

    private final String namespace;
    private final String name;
    private final List<String> names = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public int getPropertyCount() {
        return values.size();
    }

    String getPropertyName(int index) {
        return names.get(index);
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    /** The first property of that name, or null when there is none. */
    public Object getProperty(String name) {
        int index = names.indexOf(name);
        // An absent name gives null in this stub, unlike ksoap2, which throws a RuntimeException.
        return index < 0 ? null : values.get(index);
    }

    public boolean hasProperty(String name) {
        return names.contains(name);
    }

    /** The text of the named property; null when it is absent or nil. */
    public String getPropertyAsString(String name) {
        Object value = getProperty(name);
        if (value instanceof SoapPrimitive) {
            return (String) ((SoapPrimitive) value).getValue();
        }
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < values.size(); i++) {
            sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
