/*
 * Part of the stand-in for the shop's JSON server (see ShopServer): the calls of the home screen
 * (home/MenuActivity, home/beranda/FragmentBeranda) and of the screens it opens — banners, the
 * home feed, the two highlight rows, health articles (info sehat), health videos, the products
 * seen last, and the "about us" text.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class HomeCalls {

    /** home/infosehat/InfoSehatActivity takes a page of fewer than 3 articles as the last one. */
    static final int INFO_SEHAT_PER_PAGE = 3;
    /** home/video/VideoActivity takes a page of fewer than 5 videos as the last one. */
    static final int VIDEO_PER_PAGE = 5;
    /** The home feed shows this many promo products, popular keywords and videos. */
    static final int HOME_PROMO = 10;
    static final int HOME_POPULAR_SEARCH = 5;
    static final int HOME_VIDEO = 5;
    /** The "seen last" row shows at most this many products. */
    static final int SEEN_MAX = 10;

    static void register(ShopServer server) {

        /*
         * getBanner (api2/banner): the active banners in their sort order.
         * Answer: {"success":1,"data":[{"id","image" (picture address),"url" (link it opens)}]}.
         */
        server.get("api2/banner", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                List<JsonObject> banners = active(ShopState.objects(state.list("banners")));
                sortBy(banners, "sort", false);
                JsonArray data = new JsonArray();
                for (JsonObject b : banners) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", b.get("id").getAsInt());
                    o.addProperty("image", state.imageUrl("banner", ShopState.str(b, "image", "")));
                    o.addProperty("url", ShopState.str(b, "url", ""));
                    data.add(o);
                }
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * homePageData / homePageDataUser (api2/homePageData[?user_id=]): the home feed.
         * "promo": the active products with an old price above the price (seed order, first 10);
         * "video_sehat": the newest 5 videos; "popular_search": the 5 most searched keywords,
         * most searched first, joined by ","; "balance_point": the user's point balance as text
         * ("0" without a known user); "inapp_biller_active": config INAPP_BILLER_ACTIVE is "1".
         */
        server.get("api2/homePageData", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject data = new JsonObject();

                JsonArray promo = new JsonArray();
                for (JsonObject p : active(ShopState.objects(state.list("products")))) {
                    if (ShopState.isPromo(p) && promo.size() < HOME_PROMO) promo.add(state.productJson(p));
                }
                data.add("promo", promo);

                List<JsonObject> videos = ShopState.objects(state.list("videos"));
                sortBy(videos, "date", true);
                data.add("video_sehat", videoList(state, ShopState.page(videos, 1, HOME_VIDEO)));

                List<JsonObject> searches = ShopState.objects(state.list("popular_search"));
                sortBy(searches, "count", true);
                StringBuilder popular = new StringBuilder();
                for (JsonObject s : ShopState.page(searches, 1, HOME_POPULAR_SEARCH)) {
                    if (popular.length() > 0) popular.append(",");
                    popular.append(ShopState.str(s, "keyword", ""));
                }
                data.addProperty("popular_search", popular.toString());

                JsonObject user = state.user(r.value("user_id"));
                double point = ShopState.num(user, "point_balance", 0);
                data.addProperty("balance_point", point == Math.floor(point) ? String.valueOf((long) point) : String.valueOf(point));

                data.addProperty("inapp_biller_active", "1".equals(ShopState.str(state.object("config"), "INAPP_BILLER_ACTIVE", "0")));

                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * getHighlights (api2/highlights) and getHighlights2 (api2/highlights2): the active
         * highlights of type 1 or 2, each with its active products.
         * Answer: {"success":1,"header":"<row title>","highlights":[{"id","title","products":[Product]}]},
         * read by home/beranda/highlight/HighlightHelper.
         */
        server.get("api2/highlights", highlights(1));
        server.get("api2/highlights2", highlights(2));

        /*
         * getInfoSehat (api2/infoSehat?page=): the health articles, newest first, 3 a page.
         * Answer: {"success":1,"page":n,"info_sehat":[{"id","title","image_url","url","date"}]}.
         */
        server.get("api2/infoSehat", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                List<JsonObject> articles = active(ShopState.objects(state.list("info_sehat")));
                sortBy(articles, "date", true);
                JsonArray list = new JsonArray();
                for (JsonObject a : ShopState.page(articles, r.page(), INFO_SEHAT_PER_PAGE)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", a.get("id").getAsInt());
                    o.addProperty("title", ShopState.str(a, "title", ""));
                    o.addProperty("image_url", state.imageUrl("infosehat", ShopState.str(a, "image", "")));
                    o.addProperty("url", ShopState.str(a, "url", ""));
                    o.addProperty("date", ShopState.str(a, "date", ""));
                    list.add(o);
                }
                JsonObject o = ShopServer.ok();
                o.addProperty("page", r.page());
                o.add("info_sehat", list);
                return o;
            }
        });

        /*
         * videoSehat (api2/videoSehat?page=): the health videos, newest first, 5 a page.
         * Answer: {"success":1,"page":n,"data":[{"url_image","description","video_id","url_video"}]}.
         */
        server.get("api2/videoSehat", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                List<JsonObject> videos = ShopState.objects(state.list("videos"));
                sortBy(videos, "date", true);
                JsonObject o = ShopServer.ok();
                o.addProperty("page", r.page());
                o.add("data", videoList(state, ShopState.page(videos, r.page(), VIDEO_PER_PAGE)));
                return o;
            }
        });

        /*
         * recentProduct (api2/productseen?id_user=&id_product=&list_id=): the products the user
         * saw last. list_id is the app's own list ("id,id,...", newest first); id_product, when
         * above 0, is the product just seen and goes in front. Unknown and inactive products are
         * left out, a repeated id counts once, at most 10. For a known user the list is also kept
         * on the user ("seen"). Answer: {"success":1,"data":[Product]}.
         */
        server.get("api2/productseen", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                Set<String> ids = new LinkedHashSet<>();
                if (r.integer("id_product", 0) > 0) ids.add(String.valueOf(r.integer("id_product", 0)));
                for (String id : r.value("list_id", "").split(",")) {
                    if (!id.trim().isEmpty()) ids.add(id.trim());
                }
                JsonArray data = new JsonArray();
                JsonArray seen = new JsonArray();
                for (String id : ids) {
                    JsonObject p = state.product(id);
                    if (p != null && ShopState.bool(p, "active") && data.size() < SEEN_MAX) {
                        data.add(state.productJson(p));
                        seen.add(p.get("id").getAsInt());
                    }
                }
                JsonObject user = state.user(r.value("id_user"));
                if (user != null) user.add("seen", seen);
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * getTentangKami (api2/tentangkami): the "about us" text (HTML) of the seed's "about".
         * Answer: {"success":1,"data":{"text":"..."}}.
         */
        server.get("api2/tentangkami", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject data = new JsonObject();
                data.addProperty("text", ShopState.str(state.object("about"), "text", ""));
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });
    }

    private static ShopServer.Handler highlights(final int type) {
        return new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonArray list = new JsonArray();
                for (JsonObject h : active(state.findAll("highlights", "type", String.valueOf(type)))) {
                    JsonArray products = new JsonArray();
                    for (com.google.gson.JsonElement id : h.getAsJsonArray("product_ids")) {
                        JsonObject p = state.product(id.getAsString());
                        if (p != null && ShopState.bool(p, "active")) products.add(state.productJson(p));
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("id", h.get("id").getAsInt());
                    o.addProperty("title", ShopState.str(h, "title", ""));
                    o.add("products", products);
                    list.add(o);
                }
                JsonObject o = ShopServer.ok();
                o.addProperty("header", ShopState.str(state.object("highlight_headers"), String.valueOf(type), ""));
                o.add("highlights", list);
                return o;
            }
        };
    }

    private static JsonArray videoList(ShopState state, List<JsonObject> videos) {
        JsonArray list = new JsonArray();
        for (JsonObject v : videos) {
            String id = ShopState.str(v, "video_id", "");
            JsonObject o = new JsonObject();
            o.addProperty("video_id", id);
            o.addProperty("description", ShopState.str(v, "description", ""));
            o.addProperty("url_image", state.imageUrl("video", id + ".jpg"));
            o.addProperty("url_video", "https://video.example/watch?v=" + id);
            list.add(o);
        }
        return list;
    }

    /** The records without "active": false. */
    static List<JsonObject> active(List<JsonObject> records) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject o : records) {
            if (!o.has("active") || ShopState.bool(o, "active")) result.add(o);
        }
        return result;
    }

    /** Sorts by a field, numbers as numbers and anything else as text ("yyyy-MM-dd HH:mm:ss" dates sort right). */
    static void sortBy(List<JsonObject> records, final String field, final boolean descending) {
        Collections.sort(records, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                int c;
                if (a.has(field) && b.has(field) && a.get(field).getAsJsonPrimitive().isNumber() && b.get(field).getAsJsonPrimitive().isNumber()) {
                    c = Double.compare(a.get(field).getAsDouble(), b.get(field).getAsDouble());
                } else {
                    c = ShopState.str(a, field, "").compareTo(ShopState.str(b, field, ""));
                }
                return descending ? -c : c;
            }
        });
    }
}
