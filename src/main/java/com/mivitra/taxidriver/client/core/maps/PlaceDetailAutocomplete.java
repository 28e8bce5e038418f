/*
 * Parses an autocomplete reply into a status and a list of PlaceAutocomplete entries. Each
 * prediction's description becomes the entry text. Its embedded "result" object is turned into a
 * BookingLocation by the static getBookingLocation helper that PlaceDetailResponse also uses.
 * Unlike the other deserializers, any failure discards the whole response and yields null, so
 * callers must check for null.
 */
package com.mivitra.taxidriver.client.core.maps;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mivitra.taxidriver.client.core.model.book.BookingLocation;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PlaceDetailAutocomplete {
    String status;
    List<PlaceAutocomplete> autocompleteList;

    public List<PlaceAutocomplete> getAutocompleteList() {
        return autocompleteList;
    }

    public void setAutocompleteList(List<PlaceAutocomplete> autocompleteList) {
        this.autocompleteList = autocompleteList;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public static class PlaceDetailAutocompleteTypeAdapter implements JsonDeserializer<PlaceDetailAutocomplete> {
        @Override
        public PlaceDetailAutocomplete deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Stays null unless the full parse succeeds, because the catch returns null rather
            // than a partly filled object.
            PlaceDetailAutocomplete placeDetailAutocomplete = null;
            try {
                placeDetailAutocomplete = new PlaceDetailAutocomplete();

                JsonObject object = json.getAsJsonObject();
                // status
                if (object.has("status"))
                    placeDetailAutocomplete.setStatus(object.get("status").getAsString());
                // If "predictions" is missing, the loop throws and the result is null; an empty
                // array gives an empty list.
                JsonArray jsonArray = object.getAsJsonArray("predictions");
                List<PlaceAutocomplete> list = new ArrayList<>();
                for (JsonElement jsonElement: jsonArray) {
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    PlaceAutocomplete place = new PlaceAutocomplete(jsonObject.get("description").getAsString());
                    // Each prediction must carry a full "result" object with geometry,
                    // address_components and formatted_address, and one incomplete prediction
                    // fails the whole list.
                    BookingLocation location = PlaceDetailResponse.PlaceDetailResponseTypeAdapter.getBookingLocation(jsonObject.get("result").getAsJsonObject());
                    place.setSearchDetail(location);
                    list.add(place);
                }
                placeDetailAutocomplete.setAutocompleteList(list);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            return placeDetailAutocomplete;
        }
    }
}
