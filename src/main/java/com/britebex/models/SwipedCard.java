/*
 * Adds the reader's raw track data to the card fields; it is kept as given and not parsed here.
 */
package com.britebex.models;

/**
 * A card read by a swiper. The track data is what the reader gave, as the gateway takes it.
 */
public class SwipedCard extends BritebexCard {

    private String trackData;

    public String getTrackData() {
        return trackData;
    }

    public void setTrackData(String trackData) {
        this.trackData = trackData;
    }
}
