/*
 * Holds the JSON body that pairs an integer Id with a nested LinkUserPbikeRequest carrying a CCID
 * and a MAC address; Gson turns each field into a key through SerializedName.
 */
package com.obrovio.pbike.apirest.request;

import com.google.gson.annotations.SerializedName;

public class CreateBikeLinkRequest
{
    @SerializedName("Id")
    private int id;

    /**
     * Gson matches this key exactly, case included, so the capital B in LinkUserPBikeRequest is
     * part of the wire format.
     */
    @SerializedName("LinkUserPBikeRequest")
    private LinkUserPbikeRequest linkUserPbikeRequest;

    public CreateBikeLinkRequest() {}

    public CreateBikeLinkRequest(int id, LinkUserPbikeRequest linkPbike)
    {
        this.id = id;
        this.linkUserPbikeRequest = linkPbike;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public LinkUserPbikeRequest getLinkUserPbikeRequest() { return linkUserPbikeRequest; }
    public void setLinkUserPbikeRequest(LinkUserPbikeRequest request) { this.linkUserPbikeRequest = request; }
}
