/*
 * Part of the stand-in for the shop's JSON server (see ShopServer): its state, in memory. It starts
 * as a fresh copy of seed.json and the area seeds (class path resources beside this class) and the calls
 * read and change it. The seed's lists stay JSON objects; the helpers here find records and turn
 * them into the shapes the app reads (a product as product/objects/Product's Gson names).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ShopState {

    /** The date form of the seed and of every answer. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public final String baseUrl;
    private final JsonObject data;
    private final SecureRandom random = new SecureRandom();

    /** The seeds of the app's areas, beside seed.json: their lists are added to its lists. */
    private static final String[] AREA_SEEDS = {"seed-account.json", "seed-catalogue.json", "seed-cart.json",
            "seed-checkout.json", "seed-orders.json", "seed-messages.json", "seed-biller.json", "seed-points.json"};

    ShopState(String baseUrl) {
        this.baseUrl = baseUrl;
        data = read("seed.json");
        if (data == null) throw new IllegalStateException("seed.json is not on the class path beside server.ShopServer");
        for (String name : AREA_SEEDS) {
            JsonObject area = read(name);
            if (area == null) continue;
            for (String key : area.keySet()) {
                JsonElement value = area.get(key);
                if (value.isJsonArray() && data.has(key)) data.getAsJsonArray(key).addAll(value.getAsJsonArray());
                else if (value.isJsonObject() && data.has(key)) {
                    for (String field : value.getAsJsonObject().keySet()) data.getAsJsonObject(key).add(field, value.getAsJsonObject().get(field));
                } else data.add(key, value);
            }
        }
    }

    private static JsonObject read(String name) {
        try (InputStream in = ShopServer.class.getResourceAsStream(name)) {
            if (in == null) return null;
            Reader reader = new InputStreamReader(in, "UTF-8");
            return new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(name + ": " + e.getMessage(), e);
        }
    }

    /** The whole state, live: the seed's objects and lists as the calls have changed them. */
    public JsonObject data() {
        return data;
    }

    /** A top-level list of the state; an empty one is created when the seed has none. */
    public JsonArray list(String name) {
        if (!data.has(name) || !data.get(name).isJsonArray()) data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    /** A top-level object of the state; an empty one is created when the seed has none. */
    public JsonObject object(String name) {
        if (!data.has(name) || !data.get(name).isJsonObject()) data.add(name, new JsonObject());
        return data.getAsJsonObject(name);
    }

    /** The first record of the list whose field equals the value (compared as text), or null. */
    public JsonObject find(String list, String field, String value) {
        if (value == null) return null;
        for (JsonElement e : list(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) return o;
        }
        return null;
    }

    /** Every record of the list whose field equals the value (compared as text). */
    public List<JsonObject> findAll(String list, String field, String value) {
        List<JsonObject> result = new ArrayList<>();
        if (value == null) return result;
        for (JsonElement e : list(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) result.add(o);
        }
        return result;
    }

    public JsonObject user(String userId) {
        return find("users", "user_id", userId == null ? null : userId.trim());
    }

    public JsonObject product(String productId) {
        return find("products", "id", productId == null ? null : productId.trim());
    }

    // ---- api keys

    /**
     * Issues a new key and records who asked for it (api/requestToken). Public for a test that
     * opens a screen without going through the start: it stores such a key in the app's api table.
     */
    public String issueKey(JsonObject requestedBy) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) key.append(String.format("%02x", random.nextInt(256)));
        JsonObject record = requestedBy.deepCopy();
        record.addProperty("key", key.toString());
        record.addProperty("issued", now());
        list("api_keys").add(record);
        return key.toString();
    }

    /** True when the header is "kk_" followed by a key issued by issueKey. */
    boolean isIssuedKey(String authorization) {
        if (authorization == null || !authorization.startsWith("kk_")) return false;
        return find("api_keys", "key", authorization.substring(3)) != null;
    }

    // ---- values

    static String str(JsonObject o, String field, String def) {
        return o != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : def;
    }

    static double num(JsonObject o, String field, double def) {
        return o != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsDouble() : def;
    }

    static int integer(JsonObject o, String field, int def) {
        return o != null && o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsInt() : def;
    }

    static boolean bool(JsonObject o, String field) {
        return o != null && o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsBoolean();
    }

    static String now() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    static Date date(String text) {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /** The address of a picture this server serves, e.g. images/product/paracetamol-500.jpg. */
    String imageUrl(String folder, String file) {
        return baseUrl + "images/" + folder + "/" + file;
    }

    /**
     * The slice of a list that a page holds: page 1 is items 0..perPage-1, and a page past the
     * end is empty (the app stops asking when a page comes back short).
     */
    static <T> List<T> page(List<T> items, int page, int perPage) {
        int from = (Math.max(1, page) - 1) * perPage;
        if (from >= items.size()) return new ArrayList<>();
        return new ArrayList<>(items.subList(from, Math.min(items.size(), from + perPage)));
    }

    static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : array) result.add(e.getAsJsonObject());
        return result;
    }

    // ---- products

    /** A product is promo when it has an old price above its price. */
    static boolean isPromo(JsonObject p) {
        return num(p, "old_price", 0) > num(p, "price", 0);
    }

    /**
     * A product as the app's Product reads it. "image" is the bare file name (the app joins it to
     * its own image base), "image_url" the full address of the picture here.
     */
    JsonObject productJson(JsonObject p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.get("id").getAsInt());
        o.addProperty("name", str(p, "name", ""));
        o.addProperty("image", str(p, "image", ""));
        if (p.has("image")) {
            o.addProperty("image_url", imageUrl("product", str(p, "image", "")));
            o.addProperty("image_url_large", imageUrl("product/large", str(p, "image", "")));
        }
        o.addProperty("price", num(p, "price", 0));
        boolean promo = isPromo(p);
        o.addProperty("promo", promo);
        if (promo) o.addProperty("old_price", num(p, "old_price", 0));
        o.addProperty("label_promo", promo && bool(p, "label_promo") ? 1 : 0);
        o.addProperty("satuan", str(p, "satuan", ""));
        o.addProperty("max_qty", integer(p, "max_qty", 0));
        o.addProperty("multiply_qty", integer(p, "multiply_qty", 1));
        o.addProperty("active", bool(p, "active"));
        o.addProperty("resep", bool(p, "resep"));
        o.addProperty("packet", !p.has("packet") || bool(p, "packet"));
        o.addProperty("request", false);
        copy(p, o, "product_type_id", "kemasan", "jenis_obat", "tag", "description", "composition",
                "indication", "dosage", "serve", "factory", "storage", "attention", "side_effect",
                "need_resep_note");
        return o;
    }

    private static void copy(JsonObject from, JsonObject to, String... fields) {
        for (String f : fields) {
            if (from.has(f) && !from.get(f).isJsonNull()) to.add(f, from.get(f).deepCopy());
        }
    }
}
