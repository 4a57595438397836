package com.obrovio.pbike.util.xmlserializer;

/**
 * A key and value written as an attribute of a node.
 */
public class SerializerAttribute {

    private String key;

    private String value;

    public SerializerAttribute(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }
}
