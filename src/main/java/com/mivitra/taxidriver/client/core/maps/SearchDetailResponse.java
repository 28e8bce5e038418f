/*
 * Serializable wrapper around one BookingLocation, set at construction and replaceable through its
 * setter; Java serialization of it also needs the BookingLocation it holds to be serializable.
 */
package com.mivitra.taxidriver.client.core.maps;

import com.mivitra.taxidriver.client.core.model.book.BookingLocation;

import java.io.Serializable;

public class SearchDetailResponse implements Serializable{
    private BookingLocation searchDetail;
    public SearchDetailResponse(BookingLocation searchDetail) {
        this.searchDetail = searchDetail;
    }

    public BookingLocation getSearchDetail() {
        return searchDetail;
    }

    public void setSearchDetail(BookingLocation searchDetail) {
        this.searchDetail = searchDetail;
    }
}
