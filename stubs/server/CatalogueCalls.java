/*
 * Part of the stand-in for the shop's JSON server (see ShopServer): the calls of the catalogue
 * (product/ and wishlist/) — live suggestions and the product search with its filter and sort,
 * the promo, last-seen, highlight and "Kotak P3K" lists, the product types of the filter, a
 * product's detail and photos, its reviews and questions, the "Kotak P3K" folders and the
 * pre-order form. The products are the seed's "products"; the reviews, questions, folders, product
 * types and pre-orders are the lists of seed-catalogue.json.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

class CatalogueCalls {

    /** tools/AppUtils.PRODUCT_LIST_PERPAGE: the app takes a shorter page as the last one. */
    static final int PER_PAGE = 20;
    /** The live suggestions, the related products and the pre-order recommendations show at most this many. */
    static final int SHORT_LIST = 10;
    /** A keyword is offered after a search without results when it is at least this similar. */
    static final double SUGGEST_SIMILARITY = 0.6;
    static final int SUGGEST_MAX = 5;

    static void register(ShopServer server) {

        /*
         * searchProductLite (api2/suggest?key=): the products whose name or tags have a word
         * starting with each word of the key, in seed order, at most 10.
         * Answer: {"success":1,"data":[Product]}.
         */
        server.get("api2/suggest", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                List<String> terms = terms(r.value("key", ""));
                JsonArray data = new JsonArray();
                if (!terms.isEmpty()) {
                    for (JsonObject p : ShopState.objects(state.list("products"))) {
                        if (data.size() < SHORT_LIST && matches(p, terms, true)) data.add(product(state, p));
                    }
                }
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * searchProduct and searchProductEncoded (api2/search?keyword=&page=&filter=&sort=[&destination=]).
         * The typed search (no destination) keeps the products whose name or tags have a word
         * starting with every word of the keyword; the encoded one (destination sent, the words
         * of a home tile joined by '+') keeps those matching any of its words. The word "promo"
         * matches the products on promo. filter "product_type:<id>" keeps that product type;
         * sort name_asc, name_desc, price_asc or price_desc orders them (seed order otherwise).
         * Answer: {"success":1,"data":{"totalData":<all matches>,"output":[the page's Products]}},
         * and with no match "suggest": {"total","output":[{"value","persen"}]}, the known words
         * most like the keyword.
         */
        server.get("api2/search", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                StringBuilder keyword = new StringBuilder();
                for (String k : r.values("keyword")) keyword.append(keyword.length() > 0 ? " " : "").append(k);
                List<String> terms = terms(keyword.toString());
                boolean all = !r.has("destination");
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject p : ShopState.objects(state.list("products"))) {
                    if (!terms.isEmpty() && matches(p, terms, all) && passesFilter(p, r.value("filter", ""))) found.add(p);
                }
                sort(found, r.value("sort", ""));
                JsonObject o = ShopServer.ok();
                o.add("data", listData(state, found, r.page(), keyword.toString().trim()));
                return o;
            }
        });

        /*
         * listProductPromo (api2/listProductPromo?page=): the active products with an old price
         * above the price, a page of 20. Answer as api2/search.
         */
        server.get("api2/listProductPromo", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject p : HomeCalls.active(ShopState.objects(state.list("products")))) {
                    if (ShopState.isPromo(p)) found.add(p);
                }
                JsonObject o = ShopServer.ok();
                o.add("data", listData(state, found, r.page(), ""));
                return o;
            }
        });

        /*
         * listProductLastSeen (api2/listProductLastSeen?list_id=&page=): the active products of
         * the app's seen list ("id,id,...", newest first) in its order, a page of 20. Answer as
         * api2/search.
         */
        server.get("api2/listProductLastSeen", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                List<JsonObject> found = new ArrayList<>();
                for (String id : r.value("list_id", "").split(",")) {
                    JsonObject p = state.product(id);
                    if (p != null && ShopState.bool(p, "active") && !found.contains(p)) found.add(p);
                }
                JsonObject o = ShopServer.ok();
                o.add("data", listData(state, found, r.page(), ""));
                return o;
            }
        });

        /*
         * listProductHighlight (api2/listProductHighlight?id_highlight=&highlight_type=): the
         * active products of the active highlight with that id and type (1 or 2), all on one
         * page. Answer as api2/search.
         */
        server.get("api2/listProductHighlight", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                List<JsonObject> found = new ArrayList<>();
                JsonObject h = state.find("highlights", "id", r.value("id_highlight"));
                if (h != null && ShopState.str(h, "type", "").equals(r.value("highlight_type", "1")) && !HomeCalls.active(Collections.singletonList(h)).isEmpty()) {
                    for (JsonElement id : h.getAsJsonArray("product_ids")) {
                        JsonObject p = state.product(id.getAsString());
                        if (p != null && ShopState.bool(p, "active")) found.add(p);
                    }
                }
                JsonObject o = ShopServer.ok();
                o.add("data", listData(state, found, 1, ""));
                return o;
            }
        });

        /*
         * getProductType (api2/productType): the product types the filter offers.
         * Answer: {"success":1,"data":[{"id","name"}]}.
         */
        server.get("api2/productType", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject o = ShopServer.ok();
                o.add("data", state.list("product_types").deepCopy());
                return o;
            }
        });

        /*
         * detailProduct (api2/product/{id}?from_ads=&id_user=): one product, active or not.
         * "data" is the Product with "related" (the other active products of its category, at
         * most 10) and the cashback fields (offered as the cart check offers them, the text naming
         * the percent); beside it "productrating" (the average of its reviews, their number and
         * the newest one) when it has reviews, and "tanyajawab" (its newest
         * answered-or-own question, its first answer and the number of questions) when it has
         * questions. An unknown id is refused.
         */
        server.get("api2/product/{id}", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject p = state.product(r.value("id"));
                if (p == null) return ShopServer.fail("Produk tidak ditemukan.");
                JsonObject data = product(state, p);
                if (!data.has("product_type_id")) data.addProperty("product_type_id", "");
                if (!data.has("tag")) data.addProperty("tag", "");
                double cashback = CartCalls.cashback(state, r.value("id_user"));
                data.addProperty("potensi_cashback", cashback > 0);
                data.addProperty("potensi_cashback_text", cashback > 0 ? "Potensi cashback " + new DecimalFormat("0.##").format(cashback) + "% dari pembelian produk ini" : "");
                JsonArray related = new JsonArray();
                for (JsonObject other : HomeCalls.active(state.findAll("products", "category_id", ShopState.str(p, "category_id", "")))) {
                    if (other != p && related.size() < SHORT_LIST) related.add(product(state, other));
                }
                JsonObject relatedObject = new JsonObject();
                relatedObject.add("data", related);
                data.add("related", relatedObject);

                JsonObject o = ShopServer.ok();
                o.add("data", data);
                List<JsonObject> reviews = reviews(state, ShopState.str(p, "id", ""), 0);
                if (!reviews.isEmpty()) {
                    JsonObject rating = new JsonObject();
                    rating.addProperty("rating", average(reviews));
                    rating.addProperty("total", reviews.size());
                    rating.add("lastdata", reviewJson(state, reviews.get(0)));
                    o.add("productrating", rating);
                }
                JsonObject user = state.user(r.value("id_user"));
                List<JsonObject> questions = questions(state, ShopState.str(p, "id", ""), ShopState.str(user, "username", null));
                if (!questions.isEmpty()) {
                    JsonObject question = questionJson(state, questions.get(0), ShopState.str(user, "username", null));
                    JsonObject tanyajawab = new JsonObject();
                    JsonObject pertanyaan = new JsonObject();
                    for (String f : new String[]{"user", "date", "text"}) pertanyaan.add(f, question.get(f));
                    tanyajawab.add("pertanyaan", pertanyaan);
                    if (question.getAsJsonArray("jawaban").size() > 0) tanyajawab.add("jawaban", question.getAsJsonArray("jawaban").get(0));
                    tanyajawab.addProperty("counter", String.valueOf(questions.size()));
                    o.add("tanyajawab", tanyajawab);
                }
                return o;
            }
        });

        /*
         * getProductImages (api2/productImages?product_id=): the product's extra photos (its
         * "images" file names), served by this server under images/product/ and, large, under
         * images/product/large/. Answer: {"success":1,"images":[{"position","url","url_large"}]}.
         */
        server.get("api2/productImages", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject p = state.product(r.value("product_id"));
                JsonArray images = new JsonArray();
                if (p != null && p.has("images")) {
                    for (JsonElement file : p.getAsJsonArray("images")) {
                        JsonObject image = new JsonObject();
                        image.addProperty("position", String.valueOf(images.size() + 1));
                        image.addProperty("url", state.imageUrl("product", file.getAsString()));
                        image.addProperty("url_large", state.imageUrl("product/large", file.getAsString()));
                        images.add(image);
                    }
                }
                JsonObject o = ShopServer.ok();
                o.add("images", images);
                return o;
            }
        });

        /*
         * getProductRating (api2/productRating?product_id=&filter=&user_id=): the product's
         * reviews, newest first, only those of filter stars when filter is 1 to 5; "rate" the
         * average of all its reviews (one decimal); "user" the asking user's own review, or
         * false. Answer: {"success":1,"data":[review],"rate":4.5,"user":review|false}. With
         * product_ids it is getProductRatings (MessageCalls.ownRatings).
         */
        server.get("api2/productRating", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                if (r.value("product_ids") != null) return MessageCalls.ownRatings(state, r);
                String productId = r.value("product_id", "");
                JsonArray data = new JsonArray();
                for (JsonObject review : reviews(state, productId, r.integer("filter", 0))) data.add(reviewJson(state, review));
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                o.addProperty("rate", average(reviews(state, productId, 0)));
                JsonObject own = ownReview(state, productId, r.value("user_id"));
                if (own != null) o.add("user", reviewJson(state, own));
                else o.addProperty("user", false);
                return o;
            }
        });

        /*
         * addProductRating (POST api2/productRating: product_id, user_id, rate, judul, deskripsi):
         * stores the user's review of the product, or replaces the one the user wrote before.
         * Refused for an unknown user or product, stars outside 1..5, or a blank title or text.
         * A review is "verified" when the user has a finished order (status 5) with the product.
         */
        server.post("api2/productRating", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("user_id"));
                JsonObject p = state.product(r.value("product_id"));
                int rate = r.integer("rate", 0);
                if (user == null) return ShopServer.fail("Silakan masuk terlebih dahulu.");
                if (p == null) return ShopServer.fail("Produk tidak ditemukan.");
                if (rate < 1 || rate > 5) return ShopServer.fail("Nilai ulasan harus 1 sampai 5 bintang.");
                if (r.value("judul", "").trim().isEmpty() || r.value("deskripsi", "").trim().isEmpty()) {
                    return ShopServer.fail("Judul dan ulasan harus diisi.");
                }
                String productId = ShopState.str(p, "id", "");
                JsonObject review = ownReview(state, productId, r.value("user_id"));
                if (review == null) {
                    review = new JsonObject();
                    review.addProperty("id", nextId(state.list("product_reviews")));
                    review.addProperty("product_id", p.get("id").getAsInt());
                    review.addProperty("user_id", user.get("user_id").getAsInt());
                    review.addProperty("helpfull", 0);
                    state.list("product_reviews").add(review);
                }
                review.addProperty("rate", rate);
                review.addProperty("judul", r.value("judul").trim());
                review.addProperty("deskripsi", r.value("deskripsi").trim());
                review.addProperty("date", ShopState.now());
                review.addProperty("verification", bought(state, user, productId) ? 1 : 0);
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Ulasan Anda telah kami terima.");
                return o;
            }
        });

        /*
         * likeProductRating (POST api2/likeRating: id): one more person found the review
         * helpful. Answer: {"success":1,"helpfull":<the review's new count>}; an unknown id is
         * refused.
         */
        server.post("api2/likeRating", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject review = state.find("product_reviews", "id", r.value("id"));
                if (review == null) return ShopServer.fail("Ulasan tidak ditemukan.");
                review.addProperty("helpfull", ShopState.integer(review, "helpfull", 0) + 1);
                JsonObject o = ShopServer.ok();
                o.addProperty("helpfull", review.get("helpfull").getAsInt());
                return o;
            }
        });

        /*
         * getTanyaJawab (api2/tanyajawab?product_id=&user_email=): the product's questions, newest
         * first, each with its answers: those the pharmacist has published and those the asking
         * user (user_email) sent, which wait for review.
         * Answer: {"success":1,"data":[{"id","user","date","text","jawaban":[{"user","date","text"}]}]}.
         */
        server.get("api2/tanyajawab", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonArray data = new JsonArray();
                for (JsonObject q : questions(state, r.value("product_id", ""), r.value("user_email"))) data.add(questionJson(state, q, r.value("user_email")));
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * postTanyaJawab (POST api2/tanyajawab: type, id, user_id, text): type PERTANYAAN stores
         * a question about product id, JAWABAN an answer to question id; both wait for review
         * (only their writer sees them until then). Refused for an unknown user, product or
         * question, another type, or a blank text.
         */
        server.post("api2/tanyajawab", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("user_id"));
                String text = r.value("text", "").trim();
                if (user == null) return ShopServer.fail("Silakan masuk terlebih dahulu.");
                if (text.isEmpty()) return ShopServer.fail("Tulisan harus diisi.");
                JsonObject entry = new JsonObject();
                entry.addProperty("user_id", user.get("user_id").getAsInt());
                entry.addProperty("text", text);
                entry.addProperty("date", ShopState.now());
                entry.addProperty("approved", false);
                if ("PERTANYAAN".equals(r.value("type"))) {
                    JsonObject p = state.product(r.value("id"));
                    if (p == null) return ShopServer.fail("Produk tidak ditemukan.");
                    entry.addProperty("id", nextId(state.list("product_questions")));
                    entry.addProperty("product_id", p.get("id").getAsInt());
                    entry.add("answers", new JsonArray());
                    state.list("product_questions").add(entry);
                } else if ("JAWABAN".equals(r.value("type"))) {
                    JsonObject q = state.find("product_questions", "id", r.value("id"));
                    if (q == null) return ShopServer.fail("Pertanyaan tidak ditemukan.");
                    q.getAsJsonArray("answers").add(entry);
                } else {
                    return ShopServer.fail("Jenis tidak dikenal.");
                }
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Terima kasih, tulisan Anda akan tampil setelah ditinjau.");
                return o;
            }
        });

        /*
         * getWishlist (api2/wishlist?user_id=): the user's "Kotak P3K" folders in the order they
         * were made, each with the pictures of its first four products.
         * Answer: {"success":1,"wishlist":[{"id","label","image_urls":[...]}]}.
         */
        server.get("api2/wishlist", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonArray list = new JsonArray();
                JsonObject user = state.user(r.value("user_id"));
                if (user == null) return ShopServer.fail("Silakan masuk terlebih dahulu.");
                for (JsonObject w : state.findAll("wishlists", "user_id", ShopState.str(user, "user_id", ""))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", w.get("id").getAsInt());
                    o.addProperty("label", ShopState.str(w, "label", ""));
                    JsonArray images = new JsonArray();
                    for (JsonObject p : folderProducts(state, w)) {
                        if (images.size() < 4 && p.has("image")) images.add(state.imageUrl("product", ShopState.str(p, "image", "")));
                    }
                    o.add("image_urls", images);
                    list.add(o);
                }
                JsonObject o = ShopServer.ok();
                o.add("wishlist", list);
                return o;
            }
        });

        /*
         * wishlistAdd (POST api2/wishlistAdd: user_id, product_id, label): puts the product in the
         * user's folder of that name (the same name in any case), making the folder when the user
         * has none; a product already there stays once. Refused for an unknown user or product,
         * or a blank name.
         */
        server.post("api2/wishlistAdd", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("user_id"));
                JsonObject p = state.product(r.value("product_id"));
                String label = r.value("label", "").trim();
                if (user == null) return ShopServer.fail("Silakan masuk terlebih dahulu.");
                if (p == null) return ShopServer.fail("Produk tidak ditemukan.");
                if (label.isEmpty()) return ShopServer.fail("Nama kotak P3K harus diisi.");
                JsonObject folder = null;
                for (JsonObject w : state.findAll("wishlists", "user_id", ShopState.str(user, "user_id", ""))) {
                    if (ShopState.str(w, "label", "").equalsIgnoreCase(label)) folder = w;
                }
                if (folder == null) {
                    folder = new JsonObject();
                    folder.addProperty("id", nextId(state.list("wishlists")));
                    folder.addProperty("user_id", user.get("user_id").getAsInt());
                    folder.addProperty("label", label);
                    folder.add("product_ids", new JsonArray());
                    state.list("wishlists").add(folder);
                }
                JsonArray ids = folder.getAsJsonArray("product_ids");
                if (!ids.contains(p.get("id"))) ids.add(p.get("id").getAsInt());
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Obat telah masuk ke kotak P3K Anda");
                return o;
            }
        });

        /*
         * wishlistDetail (api2/wishlistDetail?wishlist_id=): the products of the folder, in the
         * order they were put in, all on one page. Answer as api2/search.
         */
        server.get("api2/wishlistDetail", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject folder = state.find("wishlists", "id", r.value("wishlist_id"));
                JsonObject o = ShopServer.ok();
                o.add("data", listData(state, folder == null ? new ArrayList<JsonObject>() : folderProducts(state, folder), 1, ""));
                return o;
            }
        });

        /*
         * wishlistRemove (POST api2/wishlistRemove: user_id, wishlist_id, product_id): takes the
         * product out of the user's folder, or deletes the whole folder for product_id "ALL".
         * Refused when the folder is not the user's.
         */
        server.post("api2/wishlistRemove", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject folder = state.find("wishlists", "id", r.value("wishlist_id"));
                if (folder == null || !ShopState.str(folder, "user_id", "").equals(r.value("user_id", "").trim())) {
                    return ShopServer.fail("Kotak P3K tidak ditemukan.");
                }
                if ("ALL".equals(r.value("product_id"))) {
                    state.list("wishlists").remove(folder);
                } else {
                    JsonArray ids = folder.getAsJsonArray("product_ids");
                    for (int i = ids.size() - 1; i >= 0; i--) {
                        if (ids.get(i).getAsString().equals(r.value("product_id", ""))) ids.remove(i);
                    }
                }
                return ShopServer.ok();
            }
        });

        /*
         * preorder (POST api2/preorder: data[product_name], data[name], data[email],
         * data[mobile_phone], data[source], force): a request for a product the catalogue lacks.
         * Refused, with "message" {"<field>":["..."]}, for a blank field, a malformed e-mail or a
         * phone of fewer than 10 digits. When the name matches only products not on sale it is
         * stored and answered "exception": 1; when it matches products on sale and force is 0 it
         * is answered "isRecommend": 1 with those products under "recommend" (at most 10);
         * otherwise it is stored and answered with a message. Stored requests are "preorders".
         */
        server.post("api2/preorder", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                String productName = r.value("data[product_name]", "").trim();
                JsonObject errors = new JsonObject();
                if (productName.isEmpty()) error(errors, "product_name", "Nama produk harus diisi.");
                if (r.value("data[name]", "").trim().isEmpty()) error(errors, "name", "Nama pemesan harus diisi.");
                if (!r.value("data[email]", "").trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) error(errors, "email", "Email tidak valid.");
                if (r.value("data[mobile_phone]", "").replaceAll("\\D", "").length() < 10) error(errors, "mobile_phone", "Nomor telepon minimal 10 angka.");
                if (errors.size() > 0) {
                    JsonObject o = new JsonObject();
                    o.addProperty("success", 0);
                    o.add("message", errors);
                    return o;
                }
                List<String> terms = terms(productName);
                JsonArray onSale = new JsonArray();
                boolean notOnSale = false;
                for (JsonObject p : ShopState.objects(state.list("products"))) {
                    if (!matches(p, terms, true)) continue;
                    if (ShopState.bool(p, "active")) {
                        if (onSale.size() < SHORT_LIST) onSale.add(product(state, p));
                    } else notOnSale = true;
                }
                JsonObject o = ShopServer.ok();
                if (onSale.size() > 0 && r.integer("force", 0) == 0) {
                    o.addProperty("isRecommend", 1);
                    o.add("recommend", onSale);
                    return o;
                }
                JsonObject request = new JsonObject();
                request.addProperty("id", nextId(state.list("preorders")));
                for (String f : new String[]{"product_name", "name", "email", "mobile_phone", "source"}) {
                    request.addProperty(f, r.value("data[" + f + "]", "").trim());
                }
                request.addProperty("date", ShopState.now());
                state.list("preorders").add(request);
                if (notOnSale && onSale.size() == 0) o.addProperty("exception", 1);
                else o.addProperty("message", "Permintaan produk berhasil dikirim.");
                return o;
            }
        });
    }

    // ---- products and lists

    /** A product as the app reads it, with its "request" flag (an out-of-stock product people may ask for). */
    static JsonObject product(ShopState state, JsonObject p) {
        JsonObject o = state.productJson(p);
        o.addProperty("request", ShopState.bool(p, "request"));
        return o;
    }

    /** The lower-case words of a text, split at anything but letters and digits. */
    static List<String> terms(String text) {
        List<String> result = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) result.add(w);
        }
        return result;
    }

    /**
     * True when a word of the product's name or tags (or "promo", for a product on promo) starts
     * with every term (all) or with any term.
     */
    static boolean matches(JsonObject p, List<String> terms, boolean all) {
        List<String> words = terms(ShopState.str(p, "name", "") + " " + ShopState.str(p, "tag", ""));
        if (ShopState.isPromo(p)) words.add("promo");
        for (String term : terms) {
            boolean found = false;
            for (String w : words) {
                if (w.startsWith(term)) found = true;
            }
            if (found && !all) return true;
            if (!found && all) return false;
        }
        return all && !terms.isEmpty();
    }

    /** filter is "key:value" pairs joined by ","; the key the app sends is product_type. */
    static boolean passesFilter(JsonObject p, String filter) {
        for (String pair : filter.split(",")) {
            String[] kv = pair.split(":", 2);
            if (kv.length == 2 && kv[0].trim().equals("product_type") && !kv[1].trim().isEmpty()
                    && !ShopState.str(p, "product_type_id", "").equals(kv[1].trim())) return false;
        }
        return true;
    }

    static void sort(List<JsonObject> products, String sort) {
        if (sort.startsWith("name_")) HomeCalls.sortBy(products, "name", sort.equals("name_desc"));
        else if (sort.startsWith("price_")) HomeCalls.sortBy(products, "price", sort.equals("price_desc"));
    }

    /**
     * The "data" of a product list: all matches counted in "totalData", the page's products in
     * "output"; with no match, the suggestions for the keyword in "suggest".
     */
    static JsonObject listData(ShopState state, List<JsonObject> found, int page, String keyword) {
        JsonObject data = new JsonObject();
        data.addProperty("totalData", found.size());
        JsonArray output = new JsonArray();
        for (JsonObject p : ShopState.page(found, page, PER_PAGE)) output.add(product(state, p));
        data.add("output", output);
        if (found.isEmpty()) data.add("suggest", suggest(state, keyword));
        return data;
    }

    /**
     * The known words (product names' and tags' words, category keywords, popular searches) at
     * least 60% like the keyword, the most alike first, at most 5: {"total","output":[{"value","persen"}]}.
     */
    static JsonObject suggest(ShopState state, String keyword) {
        List<String> known = new ArrayList<>();
        for (JsonObject p : ShopState.objects(state.list("products"))) known.addAll(terms(ShopState.str(p, "name", "") + " " + ShopState.str(p, "tag", "")));
        for (JsonObject c : ShopState.objects(state.list("categories"))) known.add(ShopState.str(c, "keyword", "").toLowerCase(Locale.US));
        for (JsonObject s : ShopState.objects(state.list("popular_search"))) known.add(ShopState.str(s, "keyword", "").toLowerCase(Locale.US));
        String k = keyword.toLowerCase(Locale.US);
        List<JsonObject> output = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (String word : known) {
            if (word.isEmpty() || word.equals(k) || seen.contains(word)) continue;
            seen.add(word);
            double persen = 1 - (double) distance(k, word) / Math.max(k.length(), word.length());
            if (!k.isEmpty() && persen >= SUGGEST_SIMILARITY) {
                JsonObject o = new JsonObject();
                o.addProperty("value", word);
                o.addProperty("persen", Math.round(persen * 100) / 100.0);
                output.add(o);
            }
        }
        HomeCalls.sortBy(output, "persen", true);
        JsonArray list = new JsonArray();
        for (JsonObject o : ShopState.page(output, 1, SUGGEST_MAX)) list.add(o);
        JsonObject suggest = new JsonObject();
        suggest.addProperty("total", list.size());
        suggest.add("output", list);
        return suggest;
    }

    /** The number of one-letter edits from a to b. */
    static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int[] current = new int[b.length() + 1];
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            previous = current;
        }
        return previous[b.length()];
    }

    static List<JsonObject> folderProducts(ShopState state, JsonObject folder) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement id : folder.getAsJsonArray("product_ids")) {
            JsonObject p = state.product(id.getAsString());
            if (p != null) result.add(p);
        }
        return result;
    }

    static int nextId(JsonArray list) {
        int max = 0;
        for (JsonObject o : ShopState.objects(list)) max = Math.max(max, ShopState.integer(o, "id", 0));
        return max + 1;
    }

    private static void error(JsonObject errors, String field, String message) {
        JsonArray list = new JsonArray();
        list.add(message);
        errors.add(field, list);
    }

    // ---- reviews and questions

    /** The product's reviews, newest first; with stars 1 to 5 only those of that many stars. */
    static List<JsonObject> reviews(ShopState state, String productId, int stars) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject review : state.findAll("product_reviews", "product_id", productId)) {
            if (stars < 1 || stars > 5 || ShopState.integer(review, "rate", 0) == stars) result.add(review);
        }
        HomeCalls.sortBy(result, "date", true);
        return result;
    }

    static JsonObject ownReview(ShopState state, String productId, String userId) {
        for (JsonObject review : state.findAll("product_reviews", "product_id", productId)) {
            if (userId != null && ShopState.str(review, "user_id", "").equals(userId.trim())) return review;
        }
        return null;
    }

    static double average(List<JsonObject> reviews) {
        double sum = 0;
        for (JsonObject review : reviews) sum += ShopState.num(review, "rate", 0);
        return reviews.isEmpty() ? 0 : Math.round(sum / reviews.size() * 10) / 10.0;
    }

    static JsonObject reviewJson(ShopState state, JsonObject review) {
        JsonObject o = new JsonObject();
        o.addProperty("id", review.get("id").getAsInt());
        o.addProperty("product_id", review.get("product_id").getAsInt());
        o.addProperty("user_id", review.get("user_id").getAsInt());
        o.addProperty("user_name", userName(state, ShopState.str(review, "user_id", "")));
        o.addProperty("date", ShopState.str(review, "date", ""));
        o.addProperty("rate", ShopState.integer(review, "rate", 0));
        o.addProperty("judul", ShopState.str(review, "judul", ""));
        o.addProperty("deskripsi", ShopState.str(review, "deskripsi", ""));
        o.addProperty("helpfull", ShopState.integer(review, "helpfull", 0));
        o.addProperty("helpless", 0);
        o.addProperty("verification", ShopState.integer(review, "verification", 0));
        return o;
    }

    /** True when the user has a finished order (status 5) holding the product. */
    static boolean bought(ShopState state, JsonObject user, String productId) {
        for (JsonObject order : state.findAll("orders", "user_id", ShopState.str(user, "user_id", ""))) {
            if (ShopState.integer(order, "cart_status_id", 0) != 5) continue;
            for (JsonElement item : order.getAsJsonArray("items")) {
                if (ShopState.str(item.getAsJsonObject(), "product_id", "").equals(productId)) return true;
            }
        }
        return false;
    }

    /** The product's questions that are published or written by the user with this e-mail, newest first. */
    static List<JsonObject> questions(ShopState state, String productId, String userEmail) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject q : state.findAll("product_questions", "product_id", productId)) {
            if (visible(state, q, userEmail)) result.add(q);
        }
        HomeCalls.sortBy(result, "date", true);
        return result;
    }

    private static boolean visible(ShopState state, JsonObject entry, String userEmail) {
        if (ShopState.bool(entry, "approved")) return true;
        JsonObject writer = state.user(ShopState.str(entry, "user_id", null));
        return writer != null && userEmail != null && ShopState.str(writer, "username", "").equalsIgnoreCase(userEmail.trim());
    }

    /** A question as the app reads it, with the answers the user sees, in the order they came. */
    static JsonObject questionJson(ShopState state, JsonObject q, String userEmail) {
        JsonObject o = new JsonObject();
        o.addProperty("id", q.get("id").getAsInt());
        o.addProperty("user", userName(state, ShopState.str(q, "user_id", "")));
        o.addProperty("date", ShopState.str(q, "date", ""));
        o.addProperty("text", ShopState.str(q, "text", ""));
        JsonArray answers = new JsonArray();
        List<JsonObject> list = ShopState.objects(q.getAsJsonArray("answers"));
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return ShopState.str(a, "date", "").compareTo(ShopState.str(b, "date", ""));
            }
        });
        for (JsonObject a : list) {
            if (!visible(state, a, userEmail)) continue;
            JsonObject answer = new JsonObject();
            answer.addProperty("user", a.has("user_id") ? userName(state, ShopState.str(a, "user_id", "")) : ShopState.str(a, "user", ""));
            answer.addProperty("date", ShopState.str(a, "date", ""));
            answer.addProperty("text", ShopState.str(a, "text", ""));
            answers.add(answer);
        }
        o.add("jawaban", answers);
        return o;
    }

    /** "Name Last-name" of a seed user, or "Pengguna" for one not known. */
    static String userName(ShopState state, String userId) {
        JsonObject user = state.user(userId);
        if (user == null) return "Pengguna";
        return (ShopState.str(user, "name", "") + " " + ShopState.str(user, "last_name", "")).trim();
    }
}
