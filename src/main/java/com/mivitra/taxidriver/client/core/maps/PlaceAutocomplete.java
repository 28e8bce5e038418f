/*
 * Plain value object for one suggestion; the autocomplete parser builds it with the one-argument
 * constructor and then attaches a BookingLocation through setSearchDetail.
 */
package com.mivitra.taxidriver.client.core.maps;

import com.mivitra.taxidriver.client.core.model.book.BookingLocation;

import java.util.List;

/* An autocomplete prediction: place ID, human-readable description and place types,
    optionally with the resolved location details.
    */
public class PlaceAutocomplete {
    public CharSequence description;
    public CharSequence placeId;
    public List<Integer> placeTypes;
    BookingLocation searchDetail;

    public BookingLocation getSearchDetail() {
        return searchDetail;
    }

    public void setSearchDetail(BookingLocation searchDetail) {
        this.searchDetail = searchDetail;
    }

    public PlaceAutocomplete(CharSequence placeId, CharSequence description, List<Integer> placeTypes) {
        this.placeId = placeId;
        this.description = description;
        this.placeTypes = placeTypes;
    }

    /**
     * Leaves placeId and placeTypes null, so callers using this form must not rely on them.
     */
    public PlaceAutocomplete(CharSequence description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Returns the description text, so description must be non-null when this is called.
        return description.toString();
    }
}
