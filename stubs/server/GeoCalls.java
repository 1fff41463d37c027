/*
 * Stand-in for Google's geocoding web service (maps/api/geocode/json), which map/MapActivity asks
 * through tools/AppUtils (base address: the system property "geocode.base.url" when set): an
 * address text to a position (GetLatLngAsync, when a search suggestion is picked) and a position
 * to the address components that pre-fill the address note (GetDetailAsync, on save). That
 * service can't be reached here, so this answers from the places the state holds with a street and
 * a position: the users' own addresses and their address books'. The answer has the service's
 * shape: {"status":"OK" or "ZERO_RESULTS","results":[{"formatted_address","address_components":
 * [{"long_name","short_name","types"}],"geometry":{"location":{"lat","lng"}}}]}. The key the app
 * adds is not checked; unlike the shop's calls, these need no Authorization.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class GeoCalls {

    static void register(ShopServer server) {

        /*
         * ?address=<text>: the first place whose street the text contains (case ignored), at its
         * position. ?latlng=<lat>,<lng>: the nearest place within CartCalls.AREA_RADIUS_KM, with
         * its street ("route"), village ("administrative_area_level_4") and district
         * ("administrative_area_level_3", from the seed's map_areas) as components.
         * No such place: "ZERO_RESULTS" with no results.
         */
        server.get("maps/api/geocode/json", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject found = null;
                if (r.value("address") != null) {
                    String text = r.value("address").toLowerCase(Locale.US);
                    for (JsonObject p : places(state)) {
                        if (text.contains(ShopState.str(p, "address", "").toLowerCase(Locale.US))) {
                            found = p;
                            break;
                        }
                    }
                } else if (r.value("latlng") != null) {
                    String[] latLng = r.value("latlng").split(",");
                    double lat = Double.parseDouble(latLng[0]), lng = Double.parseDouble(latLng[1]);
                    double nearest = CartCalls.AREA_RADIUS_KM;
                    for (JsonObject p : places(state)) {
                        double d = CartCalls.km(lat, lng, ShopState.num(p, "latitude", 0), ShopState.num(p, "longitude", 0));
                        if (d <= nearest) {
                            nearest = d;
                            found = p;
                        }
                    }
                }
                JsonArray results = new JsonArray();
                if (found != null) results.add(result(state, found));
                JsonObject o = new JsonObject();
                o.add("results", results);
                o.addProperty("status", found == null ? "ZERO_RESULTS" : "OK");
                return o;
            }
        });
    }

    /** The places with a street and a position: the users' own addresses and their address books'. */
    private static List<JsonObject> places(ShopState state) {
        List<JsonObject> places = new ArrayList<>();
        for (String list : new String[]{"users", "addresses"}) {
            for (JsonObject p : ShopState.objects(state.list(list))) {
                if (!ShopState.str(p, "address", "").isEmpty() && p.has("latitude")) places.add(p);
            }
        }
        return places;
    }

    /** One result of the service: the place's street, village and district, and its position. */
    private static JsonObject result(ShopState state, JsonObject place) {
        JsonObject area = state.find("map_areas", "district_id", ShopState.str(place, "district_id", null));
        JsonArray components = new JsonArray();
        component(components, ShopState.str(place, "address", ""), "route");
        component(components, ShopState.str(place, "village", ""), "administrative_area_level_4", "political");
        component(components, ShopState.str(area, "district", ""), "administrative_area_level_3", "political");
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < components.size(); i++) {
            formatted.append(i > 0 ? ", " : "").append(components.get(i).getAsJsonObject().get("long_name").getAsString());
        }
        JsonObject location = new JsonObject();
        location.addProperty("lat", ShopState.num(place, "latitude", 0));
        location.addProperty("lng", ShopState.num(place, "longitude", 0));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject o = new JsonObject();
        o.addProperty("formatted_address", formatted.toString());
        o.add("address_components", components);
        o.add("geometry", geometry);
        return o;
    }

    /** Adds an address component of the given types, unless its name is empty. */
    private static void component(JsonArray components, String name, String... types) {
        if (name.isEmpty()) return;
        JsonObject c = new JsonObject();
        c.addProperty("long_name", name);
        c.addProperty("short_name", name);
        JsonArray t = new JsonArray();
        for (String type : types) t.add(type);
        c.add("types", t);
        components.add(c);
    }
}
