package com.obrovio.pbike.util.gpx;

import com.obrovio.pbike.util.xmlserializer.ISerializable;
import com.obrovio.pbike.util.xmlserializer.SerializedNode;
import com.obrovio.pbike.util.xmlserializer.Serializer;

import java.util.ArrayList;

/**
 * Holds a link element: the address becomes the href attribute and the text a child element.
 */
class GPXLink implements ISerializable {

    private String href;

    private String text;

    public GPXLink(String href, String text) {
        this.href = href;
        this.text = text;
    }

    /**
     * With newDataSet false, the href attribute lands on the "link" node that the metadata added
     * just before this call.
     */
    @Override
    public void serialize(Serializer serializer, boolean newDataSet) {
        serializer.initData(newDataSet ? "link" : "");
        serializer.addAttribute("href", href);

        serializer.addProperty("text", text);

        serializer.endData(newDataSet);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> properties) {

    }
}
