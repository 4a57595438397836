/*
 * One node of the Serializer tree: a name, a text value, a child list, attributes, a namespace
 * prefix, and an xml flag that switches the node to escaped-markup output.
 */
package com.obrovio.pbike.util.xmlserializer;

import java.util.ArrayList;

public class SerializedNode {
    public String name;

    public String value;

    public ArrayList<SerializedNode> list = null;

    public ArrayList<SerializerAttribute> attrs = null;

    public String namespace;

    public boolean xml = false;

    /**
     * Recursively drops children and attributes and clears the xml flag; name, value and namespace
     * are kept.
     */
    public void release() {
        if (list != null) {
            for (SerializedNode node : list) {
                node.release();
            }
        }

        list = null;
        attrs = null;
        xml = false;
    }
}
