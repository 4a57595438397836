/*
 * Holds the ordered track points of one segment and writes each as a trkpt child, in list order.
 * The list given to the constructor is kept, not copied, and GPXBuilder adds points to it
 * directly.
 */
package com.obrovio.pbike.util.gpx;

import com.obrovio.pbike.util.xmlserializer.ISerializable;
import com.obrovio.pbike.util.xmlserializer.SerializedNode;
import com.obrovio.pbike.util.xmlserializer.Serializer;

import java.util.ArrayList;

class GPXTrackSegment implements ISerializable {

    private ArrayList<GPXTrackPoint> mTrackPoints;

    public GPXTrackSegment(ArrayList<GPXTrackPoint> trackPoints) {
        this.mTrackPoints = trackPoints;
    }

    public ArrayList<GPXTrackPoint> getTrackPoints() {
        return mTrackPoints;
    }

    public void setTrackPoints(ArrayList<GPXTrackPoint> trackPoints) {
        this.mTrackPoints = trackPoints;
    }

    @Override
    public void serialize(Serializer serializer, boolean newDataSet) {
        serializer.initData(newDataSet ? "trkseg" : "");

        // A null or empty list still leaves an empty trkseg element, since the caller added that
        // element before this call.
        if(mTrackPoints != null && mTrackPoints.size() > 0) {
            for (GPXTrackPoint trackPoint : mTrackPoints) {
                // Each point needs its own trkpt node first; the point's serialize call opens that
                // node's list with initData("").
                serializer.addProperty("trkpt", null);
                trackPoint.serialize(serializer, false);
            }
        }

        serializer.endData(newDataSet);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> properties) {

    }
}
