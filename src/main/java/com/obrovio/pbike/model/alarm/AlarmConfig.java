/*
 * Holds the alarm settings for one PBike: the theft and fall-detection states, the sensitivity,
 * the warning time and the bike's id as a string. It has no serialization annotations, so any
 * mapping to storage or JSON goes by these field names as written.
 */
package com.obrovio.pbike.model.alarm;

public class AlarmConfig {

    private int theftState=0;
    private int fallDetectionState=0;
    /**
     * Starts at 1, while a new UserPBikeAlarm starts its sensitivity at 3.
     */
    private int sensitivity=1;
    private int warningTime=2;
    private String pbikeId;


    /**
     * Leaves pbikeId null and keeps the field defaults above.
     */
    public AlarmConfig(){

    }

    public AlarmConfig(String pbikeId, int theftState, int fallDetectionState, int sensitivity, int warningTime){
        this.pbikeId = pbikeId;
        this.theftState = theftState;
        this.fallDetectionState = fallDetectionState;
        this.sensitivity = sensitivity;
        this.warningTime = warningTime;
    }

    public String getPbikeId() {
        return pbikeId;
    }

    public void setPbikeId(String pbikeId) {
        this.pbikeId = pbikeId;
    }

    public int getTheftState() {
        return theftState;
    }

    public void setTheftState(int theftState) {
        this.theftState = theftState;
    }

    public int getFallDetectionState() {
        return fallDetectionState;
    }

    public void setFallDetectionState(int fallDetectionState) {
        this.fallDetectionState = fallDetectionState;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public int getWarningTime() {
        return warningTime;
    }

    public void setWarningTime(int warningTime) {
        this.warningTime = warningTime;
    }
}
