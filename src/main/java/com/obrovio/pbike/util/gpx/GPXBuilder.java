/*
 * Collects GPX metadata, an optional link and one track of points, then renders them as a GPX 1.1
 * XML string or file. Each build call wraps the current metadata and track in a fresh GPXRoot and
 * Serializer, so building can be repeated, and points added between builds appear in later output.
 */
package com.obrovio.pbike.util.gpx;

import com.obrovio.pbike.util.xmlserializer.Serializer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class GPXBuilder {
    private GPXMetadata mGpxMetadata;

    private GPXTrack mGpxTrack;

    private GPXLink mGpxLink;


    /**
     * The link is kept here and attached to the metadata only at build time, so it may be set
     * before or after setMetadata.
     */
    public GPXBuilder setLink(String url, String text) {
        mGpxLink = new GPXLink(url, text);

        return this;
    }

    public GPXBuilder setMetadata(String dateTime) {
        mGpxMetadata = new GPXMetadata(null, dateTime);

        return this;
    }

    /**
     * Replaces any earlier track, including points already added, with a named track whose segment
     * starts empty.
     */
    public GPXBuilder setTrack(String name, String type) {
        mGpxTrack = new GPXTrack(name, type, new GPXTrackSegment(new ArrayList<>()));

        return this;
    }

    /**
     * Without a prior setTrack this creates a track with no name or type; the point goes straight
     * into the segment's own list.
     */
    public void addTrackPoint(double latitude, double longitude, int elevation, String dateTime) {
        if (mGpxTrack == null) {
            mGpxTrack = new GPXTrack(null, null, new GPXTrackSegment(new ArrayList<>()));
        }

        mGpxTrack.getTrackSegment().getTrackPoints().add(new GPXTrackPoint(latitude, longitude, elevation, dateTime));
    }

    public String buildXml() {
        return serialize();
    }

    public File buildFile(File dir, String fileName) throws IOException {
        String gpx = serialize();
        File file = new File(dir, fileName);
        FileUtils.writeStringToFile(file, gpx);

        return file;
    }

    /**
     * setMetadata must have been called first, because the link is copied onto mGpxMetadata with
     * no null check.
     */
    private String serialize() {
        mGpxMetadata.setLink(mGpxLink);

        GPXRoot root = new GPXRoot(mGpxMetadata, mGpxTrack);

        String xmlStr;
        Serializer serializer = new Serializer();
        root.serialize(serializer, true);

        // toXML writes elements only, so the XML declaration is prepended here.
        xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        xmlStr = xmlStr.concat(serializer.toXML());

        return xmlStr;
    }
}
