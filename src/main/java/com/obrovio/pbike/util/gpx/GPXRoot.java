/*
 * Represents the top gpx element: it sets the GPX 1.1 namespace, version and creator attributes,
 * then writes a metadata child and a trk child. Both children are emitted even when the object
 * behind them is null.
 */
package com.obrovio.pbike.util.gpx;

import com.obrovio.pbike.util.xmlserializer.ISerializable;
import com.obrovio.pbike.util.xmlserializer.SerializedNode;
import com.obrovio.pbike.util.xmlserializer.Serializer;

import java.util.ArrayList;

class GPXRoot implements ISerializable {

    private GPXMetadata metadata;

    private GPXTrack track;

    public GPXRoot(GPXMetadata metadata, GPXTrack track) {
        this.metadata = metadata;
        this.track = track;
    }

    public GPXMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(GPXMetadata metadata) {
        this.metadata = metadata;
    }

    public GPXTrack getTrack() {
        return track;
    }

    public void setTrack(GPXTrack track) {
        this.track = track;
    }

    @Override
    public void serialize(Serializer serializer, boolean newDataSet) {
        serializer.initData(newDataSet ? "gpx" : "");
        serializer.addAttribute("xmlns", "http://www.topografix.com/GPX/1/1");
        serializer.addAttribute("version", "1.1");
        serializer.addAttribute("creator", "Pbike");

        serializer.addProperty("metadata", null);
        if (metadata != null) {
            metadata.serialize(serializer, false);
        }

        serializer.addProperty("trk", null);
        if (track != null) {
            track.serialize(serializer, false);
        }

        serializer.endData(newDataSet);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> properties) {

    }

}
