/*
 * Part of the stand-in for the shop's JSON server (see ShopServer): the calls of the cart
 * (cart/CartActivity), of the prescription upload (resep/ResepActivity and the order screen it
 * leads to) and of the address map (map/MapActivity): the cart check against the catalogue, the
 * suggestions beside the cart, the promo products of an empty cart, the prescription upload that
 * becomes an order, the order itself, and the map position turned into the app's location ids.
 * The receiver address screen of the upload reads the user's profile and saved addresses.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class CartCalls {

    /** The suggestion row beside the cart shows at most this many products. */
    static final int LINK_SELLING_MAX = 10;
    /** A map position this close (km) to an area's centre lies in that area. */
    static final double AREA_RADIUS_KM = 15;
    /** A pharmacist looks at one waiting prescription in this many minutes. */
    static final int RESEP_MINUTES_EACH = 15;
    /** The status of a prescription order waiting for the pharmacist (cart_status). */
    static final int STATUS_RESEP_WAITING = 10;

    static void register(ShopServer server) {

        /*
         * getCartValidation (api2/minimum?product_id=a|b&product_termasuk_bingkisan=a|b|BING_c
         * &id_user=): the check of the cart against the catalogue. The second list holds every
         * row; a "BING_<id>" row is a hamper. An active product with a price is answered under
         * "product" with its current max_qty, multiply_qty and price; an active hamper with
         * stock (max_qty above 0) under "bingkisan" (id without the prefix) with its max_qty.
         * Any other row is out of stock: "produkoos" {"success":"1","data":"id|id" (as the row
         * is stored),"data_name":"name, name"}, else {"success":"0","data":"","data_name":""}.
         * "minimum" is the seed's minimum payment; "potensi_cashback" is true for a known user
         * when the seed's cashback_percent is above 0, "potensi_cashback_value" that percent.
         * "produktidakbisapaket" names the products that cannot go as a parcel ("packet" false).
         */
        server.get("api2/minimum", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject products = new JsonObject();
                JsonObject hampers = new JsonObject();
                List<String> oosIds = new ArrayList<>();
                List<String> oosNames = new ArrayList<>();
                List<String> notPaket = new ArrayList<>();
                for (String id : ids(r.value("product_termasuk_bingkisan", r.value("product_id", "")), "\\|")) {
                    if (id.startsWith("BING_")) {
                        JsonObject b = state.find("bingkisan", "id", id.substring(5));
                        if (b != null && ShopState.bool(b, "active") && ShopState.integer(b, "max_qty", 0) > 0) {
                            JsonObject o = new JsonObject();
                            o.addProperty("max_qty", ShopState.integer(b, "max_qty", 0));
                            hampers.add(id.substring(5), o);
                            continue;
                        }
                        oosIds.add(id);
                        oosNames.add(ShopState.str(b, "name", id));
                    } else {
                        JsonObject p = state.product(id);
                        if (p != null && ShopState.bool(p, "active") && ShopState.num(p, "price", 0) > 0) {
                            if (p.has("packet") && !ShopState.bool(p, "packet")) notPaket.add(ShopState.str(p, "name", ""));
                            JsonObject o = new JsonObject();
                            o.addProperty("max_qty", ShopState.integer(p, "max_qty", 0));
                            o.addProperty("multiply_qty", ShopState.integer(p, "multiply_qty", 1));
                            o.addProperty("price", ShopState.num(p, "price", 0));
                            products.add(id, o);
                            continue;
                        }
                        oosIds.add(id);
                        oosNames.add(ShopState.str(p, "name", id));
                    }
                }
                JsonObject oos = new JsonObject();
                oos.addProperty("success", oosIds.isEmpty() ? "0" : "1");
                oos.addProperty("data", join(oosIds, "|"));
                oos.addProperty("data_name", join(oosNames, ", "));

                double cashback = cashback(state, r.value("id_user"));
                JsonObject o = ShopServer.ok();
                o.addProperty("minimum", ShopState.num(state.data(), "minimum_payment", 0));
                o.addProperty("potensi_cashback", cashback > 0);
                o.addProperty("potensi_cashback_value", cashback);
                o.add("product", products);
                o.add("bingkisan", hampers);
                o.add("produkoos", oos);
                JsonObject paket = new JsonObject();
                paket.addProperty("success", notPaket.isEmpty() ? "0" : "1");
                paket.addProperty("data", notPaket.isEmpty() ? "" : String.valueOf(notPaket.size()));
                paket.addProperty("data_name", join(notPaket, ", "));
                o.add("produktidakbisapaket", paket);
                return o;
            }
        });

        /*
         * getDataLinkSelling (api2/dataLinkSelling?product_ids=a,b): products that go with the
         * cart: the active products with a price of the same categories as the products sent,
         * the sent ones left out, in seed order, at most 10. Answer: {"success":1,"data":[Product]}.
         */
        server.get("api2/dataLinkSelling", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                Set<String> sent = new LinkedHashSet<>(ids(r.value("product_ids", ""), ","));
                Set<String> categories = new LinkedHashSet<>();
                for (String id : sent) {
                    JsonObject p = state.product(id);
                    if (p != null) categories.add(ShopState.str(p, "category_id", ""));
                }
                JsonArray data = new JsonArray();
                for (JsonObject p : ShopState.objects(state.list("products"))) {
                    if (data.size() < LINK_SELLING_MAX && categories.contains(ShopState.str(p, "category_id", ""))
                            && !sent.contains(ShopState.str(p, "id", "")) && ShopState.bool(p, "active")
                            && ShopState.num(p, "price", 0) > 0) {
                        data.add(state.productJson(p));
                    }
                }
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * sendResepMultipart (api2/resepmultipart/{id}, multipart: source, app_version, name
         * (file name), data[prefix|name|last_name|mobile_phone|address|country_id|province_id|
         * city_id|district_id|village|zip_code|latitude|longitude], file): a prescription photo
         * for a known user becomes a prescription order (is_request_resep, no items, status
         * waiting for the pharmacist) with the receiver sent and the photo's name and size. A
         * missing user, photo or receiver address is refused. Answer: {"success":1,"resep":
         * order code,"time": the wait, 15 minutes for each prescription waiting, this one
         * included, e.g. "30 menit"}.
         */
        server.post("api2/resepmultipart/{id}", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("id"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                ApiRequest.FilePart file = r.file("file");
                if (file == null || file.bytes.length == 0) return ShopServer.fail("Foto resep belum dipilih");
                JsonObject data = r.tree().has("data") ? r.tree().getAsJsonObject("data") : new JsonObject();
                if (ShopState.str(data, "address", "").trim().isEmpty()) return ShopServer.fail("Alamat penerima belum diisi");

                JsonObject receiver = new JsonObject();
                for (String f : new String[]{"prefix", "name", "last_name", "mobile_phone", "address", "country_id",
                        "province_id", "city_id", "district_id", "village", "zip_code"}) {
                    receiver.addProperty(f, ShopState.str(data, f, ""));
                }
                receiver.addProperty("latitude", Double.parseDouble(ShopState.str(data, "latitude", "0")));
                receiver.addProperty("longitude", Double.parseDouble(ShopState.str(data, "longitude", "0")));

                JsonObject photo = new JsonObject();
                photo.addProperty("name", r.value("name", file.fileName));
                photo.addProperty("size", file.bytes.length);

                String date = ShopState.now();
                JsonObject order = new JsonObject();
                order.addProperty("id", String.valueOf(nextOrderId(state)));
                order.addProperty("order_code", "OB" + date.substring(2, 10).replace("-", "")
                        + String.format(Locale.US, "%04d", state.list("orders").size() + 1));
                order.add("user_id", user.get("user_id"));
                order.addProperty("date", date);
                order.addProperty("cart_status_id", STATUS_RESEP_WAITING);
                order.addProperty("is_request_resep", true);
                order.addProperty("source", r.value("source", ""));
                order.add("receiver", receiver);
                order.add("resep_photo", photo);
                order.add("items", new JsonArray());
                state.list("orders").add(order);

                int waiting = 0;
                for (JsonObject o : ShopState.objects(state.list("orders"))) {
                    if (ShopState.bool(o, "is_request_resep") && ShopState.integer(o, "cart_status_id", 0) == STATUS_RESEP_WAITING) waiting++;
                }
                JsonObject o = ShopServer.ok();
                o.addProperty("resep", order.get("order_code").getAsString());
                o.addProperty("time", (waiting * RESEP_MINUTES_EACH) + " menit");
                return o;
            }
        });

        /*
         * mapAddress (api2/mapaddress, form: data "line|line|...|Indonesia" or "|-|-|-|<last
         * line>" or "", lat, long): the app's location ids of a map position. An area of the
         * seed's "map_areas" is found by name first (a line naming its district, and its city)
         * and else by the position (the nearest centre within 15 km). Answer: {"success":1,
         * "id_country":"1","id_province","id_city","id_district","address" (the village),
         * "zip_code"}. No area found in Indonesia: {"success":1,"id_country":"1",
         * "show_option_if_failed":true} (the user then picks the region); outside Indonesia:
         * success 0 with "show_option_if_failed" false.
         */
        server.post("api2/mapaddress", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                String data = r.value("data", "").toLowerCase(Locale.US);
                double lat = Double.parseDouble(r.value("lat", "0"));
                double lng = Double.parseDouble(r.value("long", "0"));
                JsonObject area = null;
                if (!data.startsWith("|-|-|-|")) {
                    for (JsonObject a : ShopState.objects(state.list("map_areas"))) {
                        if (data.contains(ShopState.str(a, "district", "?").toLowerCase(Locale.US))
                                && data.contains(ShopState.str(a, "city", "?").toLowerCase(Locale.US))) {
                            area = a;
                            break;
                        }
                    }
                }
                double nearest = AREA_RADIUS_KM;
                if (area == null) {
                    for (JsonObject a : ShopState.objects(state.list("map_areas"))) {
                        double d = km(lat, lng, ShopState.num(a, "latitude", 0), ShopState.num(a, "longitude", 0));
                        if (d <= nearest) {
                            nearest = d;
                            area = a;
                        }
                    }
                }
                boolean indonesia = lat >= -11 && lat <= 6 && lng >= 95 && lng <= 141;
                if (area == null && !indonesia) {
                    JsonObject o = ShopServer.fail("Alamat di luar Indonesia tidak dapat dilayani");
                    o.addProperty("show_option_if_failed", false);
                    return o;
                }
                if (area == null) {
                    JsonObject o = ShopServer.ok();
                    o.addProperty("id_country", "1");
                    o.addProperty("show_option_if_failed", true);
                    return o;
                }
                JsonObject o = ShopServer.ok();
                o.addProperty("id_country", "1");
                o.addProperty("id_province", ShopState.str(area, "province_id", ""));
                o.addProperty("id_city", ShopState.str(area, "city_id", ""));
                o.addProperty("id_district", ShopState.str(area, "district_id", ""));
                o.addProperty("address", ShopState.str(area, "village", ""));
                o.addProperty("zip_code", ShopState.str(area, "zip_code", ""));
                return o;
            }
        });

        /*
         * profil (api2/user/{id}): the user as account/Account reads it, without the password.
         * Unknown user: success 0. Answer: {"success":1,"data":{user}}.
         */
        server.get("api2/user/{id}", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("id"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                JsonObject data = user.deepCopy();
                data.remove("password");
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });
    }

    /** The cashback percent offered to a user: the seed's cashback_percent for a known user, 0 for a guest. */
    static double cashback(ShopState state, String userId) {
        return state.user(userId) != null ? ShopState.num(state.data(), "cashback_percent", 0) : 0;
    }

    /** The non-empty, trimmed parts of a list sent as text. */
    private static List<String> ids(String text, String separator) {
        List<String> result = new ArrayList<>();
        for (String s : text.split(separator)) {
            if (!s.trim().isEmpty()) result.add(s.trim());
        }
        return result;
    }

    private static String join(List<String> parts, String separator) {
        StringBuilder b = new StringBuilder();
        for (String s : parts) b.append(b.length() > 0 ? separator : "").append(s);
        return b.toString();
    }

    private static int nextOrderId(ShopState state) {
        int max = 0;
        for (JsonElement e : state.list("orders")) max = Math.max(max, ShopState.integer(e.getAsJsonObject(), "id", 0));
        return max + 1;
    }

    /** The distance in km between two positions (haversine). */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
