/*
 * Parses place-detail and geocoding replies into a status and a single BookingLocation.
 * deserialize takes the "result" object, or the first entry of "results" when that is absent. The
 * static getBookingLocation, also called by the autocomplete parser, maps the geometry, address
 * components and formatted address onto BookingLocation fields. Failures are printed, which leaves
 * searchDetail null while status may already be set.
 */
package com.mivitra.taxidriver.client.core.maps;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivitra.taxidriver.client.core.model.book.BookingLocation;

import java.lang.reflect.Type;

public class PlaceDetailResponse {
    BookingLocation searchDetail;
    String status;

    public BookingLocation getSearchDetail() {
        return searchDetail;
    }

    public void setSearchDetail(BookingLocation searchDetail) {
        this.searchDetail = searchDetail;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public static class PlaceDetailResponseTypeAdapter implements JsonDeserializer<PlaceDetailResponse> {
        @Override
        public PlaceDetailResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            PlaceDetailResponse placeDetailResponse = new PlaceDetailResponse();
            try{
                JsonObject object = json.getAsJsonObject();
                // status
                if (object.has("status"))
                    placeDetailResponse.setStatus(object.get("status").getAsString());
                JsonObject jsonObject = object.getAsJsonObject("result");
                // Geocoding replies carry a "results" array instead of a single "result"; if that
                // array is empty, get(0) throws and searchDetail stays null.
                if (jsonObject == null) {
                    jsonObject =  json.getAsJsonObject().getAsJsonArray("results").get(0).getAsJsonObject();
                }
                BookingLocation location = getBookingLocation(jsonObject);
                placeDetailResponse.setSearchDetail(location);
            }catch (Exception ex){
                ex.printStackTrace();
            }
            return placeDetailResponse;
        }

        /**
         * Throws on a missing geometry, address_components or formatted_address, so each caller
         * wraps the call in its own catch.
         */
        public static BookingLocation getBookingLocation(JsonObject jsonObject) {
            BookingLocation location = new BookingLocation();
            JsonObject loc = jsonObject.getAsJsonObject("geometry").getAsJsonObject("location");
            // Geo is stored longitude first: lat 10.77 and lng 106.70 become {106.70, 10.77}.
            location.setGeo(new double[]{loc.get("lng").getAsDouble(), loc.get("lat").getAsDouble()});

            String country = "";
            String city = "";
            String state = "";
            JsonArray jsonArrayComponent = jsonObject.getAsJsonArray("address_components");
            // Components are scanned in order, so a later component of the same type overwrites an
            // earlier one; the zip code goes straight onto the location, and the other parts are
            // held locally until the city key is built.
            for (JsonElement jsonElementComponent : jsonArrayComponent) {
                JsonObject jsonObjComponent = jsonElementComponent.getAsJsonObject();
                JsonArray jsonArrayType = jsonObjComponent.getAsJsonArray("types");
                for (JsonElement jsonElementType : jsonArrayType) {
                    String type = jsonElementType.getAsString();
                    if (type.equals("postal_code")) {
                        location.setZipCode(jsonElementComponent.getAsJsonObject().get("long_name").getAsString());
                    } else if (type.equals("locality")) {
                        city = jsonElementComponent.getAsJsonObject().get("long_name").getAsString();
                    } else if (type.equals("administrative_area_level_1")) {
                        state = jsonElementComponent.getAsJsonObject().get("long_name").getAsString();
                    } else if (type.equals("country")) {
                        country = jsonElementComponent.getAsJsonObject().get("long_name").getAsString();
                    }
                }
            }

            String address = jsonObject.get("formatted_address").getAsString();
            if (!TextUtils.isEmpty(country)) {
                // Removes every ", <country>" occurrence: "1 Main St, Springfield, United States"
                // with country "United States" becomes "1 Main St, Springfield".
                address = address.replace(", " + country, "");
            }
            location.setAddress(address);
            // Vicinity is optional and is left unset when the reply lacks it.
            if (jsonObject.has("vicinity")) {
                location.setVicinity(jsonObject.get("vicinity").getAsString());
            }
            // Builds a zip_city_state_country key and keeps an empty slot for each missing part:
            // no zip, city "Springfield", state "Illinois" and country "United States" give
            // "_Springfield_Illinois_United States".
            location.setCity(((TextUtils.isEmpty(location.getZipCode())) ? "" : location.getZipCode()) + "_" + (TextUtils.isEmpty(city) ? "" : city) + "_" + (TextUtils.isEmpty(state) ? "" : state) + "_" + (TextUtils.isEmpty(country) ? "" : country));
            return location;
        }
    }
}
