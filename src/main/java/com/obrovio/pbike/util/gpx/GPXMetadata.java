/*
 * Holds the GPX metadata block, a link and a timestamp, and writes it as a metadata element whose
 * link child is always present, empty when no link is set.
 */
package com.obrovio.pbike.util.gpx;

import com.obrovio.pbike.util.xmlserializer.ISerializable;
import com.obrovio.pbike.util.xmlserializer.SerializedNode;
import com.obrovio.pbike.util.xmlserializer.Serializer;

import java.util.ArrayList;

class GPXMetadata implements ISerializable {

    private GPXLink link;

    private String time;

    public GPXMetadata(GPXLink link, String time) {
        this.link = link;
        // Appends Z when it is missing, so "T10:15:00" is stored as "T10:15:00Z"; a null time
        // throws NullPointerException.
        this.time = time.endsWith("Z") ? time : time.concat("Z");
    }

    public GPXLink getLink() {
        return link;
    }

    public void setLink(GPXLink link) {
        this.link = link;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time.endsWith("Z") ? time : time.concat("Z");
    }

    @Override
    public void serialize(Serializer serializer, boolean newDataSet) {
        serializer.initData(newDataSet ? "metadata" : "");
        serializer.addProperty("link", null);
        if (link != null) {
            link.serialize(serializer, false);
        }
        serializer.addProperty("time", time);
        serializer.endData(newDataSet);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> properties) {

    }

}
