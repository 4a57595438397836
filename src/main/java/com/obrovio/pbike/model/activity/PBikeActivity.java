package com.obrovio.pbike.model.activity;

import java.util.Date;

/**
 * A ride read from the device's stored route: the bike, the start date, the distance in metres,
 * the duration in milliseconds and the GPX file it was saved to. The activity id is the id Strava
 * gives the upload; 0 means the ride has not been sent yet.
 */
public class PBikeActivity {
    private int id;
    private int bikeId;
    private Integer activityId;
    private Date creationDate;
    private double distance;
    private long duration;
    private String filePath;

    public PBikeActivity() {
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBikeId() {
        return this.bikeId;
    }

    public void setBikeId(int bikeId) {
        this.bikeId = bikeId;
    }

    public Integer getActivityId() {
        return this.activityId;
    }

    public void setActivityId(Integer activityId) {
        this.activityId = activityId;
    }

    public Date getCreationDate() {
        return this.creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public double getDistance() {
        return this.distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * Adds the metres between two consecutive points of the route.
     */
    public void incrementDistance(float distance) {
        this.distance += distance;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Adds the milliseconds between two consecutive points of the route.
     */
    public void incrementDuration(long duration) {
        this.duration += duration;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
