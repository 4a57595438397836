/*
 * Models one GPX track, an optional name and type plus a single segment, written as name, type and
 * trkseg children of a trk element.
 */
package com.obrovio.pbike.util.gpx;

import com.obrovio.pbike.util.xmlserializer.ISerializable;
import com.obrovio.pbike.util.xmlserializer.SerializedNode;
import com.obrovio.pbike.util.xmlserializer.Serializer;

import java.util.ArrayList;

class GPXTrack implements ISerializable {

    private String name;

    private String type;

    private GPXTrackSegment trackSegment;

    /**
     * Leaves every field null; serialize then writes empty name, type and trkseg elements.
     */
    public GPXTrack(){

    }

    public GPXTrack(String name, String type, GPXTrackSegment trackSegment){
        this.name = name;
        this.type = type;
        this.trackSegment = trackSegment;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public GPXTrackSegment getTrackSegment() {
        return trackSegment;
    }

    public void setTrackSegment(GPXTrackSegment trackSegment) {
        this.trackSegment = trackSegment;
    }

    @Override
    public void serialize(Serializer serializer, boolean newDataSet) {
        serializer.initData(newDataSet ? "trk" : "");
        serializer.addProperty("name", name);
        serializer.addProperty("type", type);

        serializer.addProperty("trkseg", null);
        if(trackSegment != null){
            trackSegment.serialize(serializer, false);
        }

        serializer.endData(newDataSet);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> properties) {

    }
}
