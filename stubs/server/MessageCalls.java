/*
 * Part of the stand-in for the shop's JSON server (see ShopServer): the calls of notifications
 * and messages (home/notifikasi, home/notifikasi/pesan), my vouchers (home/voucher), help and
 * terms (bantuan), and the rating chain after an order (rate/).
 *
 * State it reads and writes: seed.json's "notifications" (type "update_pesanan" are the order
 * updates, "direct_messages" the message badges) and "orders"; from seed-messages.json the
 * conversations "messages" (one record per message: user_id, sender_id, sender, order_code,
 * type "Admin" or "User", text, date, read), "voucher_partner", "faq", "ketentuan_penggunaan",
 * "ketentuan_layanan", "ketentuan_transaksi", and reviews added to the catalogue's "product_reviews". What the calls store goes to
 * "nps_confirmations" and "nps_ratings".
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MessageCalls {

    /** Order updates a page of api2/notification holds. */
    static final int NOTIFICATION_PER_PAGE = 10;
    /** Conversations a page of api2/message holds; home/notifikasi/pesan/PesanActivity stops at an empty page. */
    static final int MESSAGE_PER_PAGE = 10;

    static void register(ShopServer server) {

        /*
         * notifikasiPemesanan (api2/notification/{id}?page=): the user's order updates, one row per
         * order, the order with the newest update first, 10 a page. Each row as
         * home/notifikasi/NotifikasiPemesanan reads it (statusRow). Unknown user: success 0.
         */
        server.get("api2/notification/{id}", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("id"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                Map<String, List<JsonObject>> byOrder = updatesByOrder(state, user.get("user_id").getAsString());
                JsonArray data = new JsonArray();
                for (String code : ShopState.page(new ArrayList<>(byOrder.keySet()), r.page(), NOTIFICATION_PER_PAGE)) {
                    data.add(statusRow(state, code, byOrder.get(code)));
                }
                JsonObject o = ShopServer.ok();
                o.addProperty("page", r.page());
                o.add("data", data);
                return o;
            }
        });

        /*
         * readNotification (order_code): marks the order's unread updates read. The app lowers its
         * unread count on success 1, so an order with nothing unread answers success 0.
         */
        server.post("api2/readNotification", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                int marked = 0;
                for (JsonObject note : state.findAll("notifications", "order_code", r.value("order_code", ""))) {
                    if ("update_pesanan".equals(ShopState.str(note, "type", "")) && !ShopState.bool(note, "read")) {
                        note.addProperty("read", true);
                        marked++;
                    }
                }
                if (marked == 0) return ShopServer.fail("Tidak ada notifikasi baru untuk pesanan ini");
                JsonObject o = ShopServer.ok();
                o.addProperty("message", marked + " notifikasi dibaca");
                return o;
            }
        });

        /*
         * getMessage (api2/message/{id}?page=): the user's conversations, one per sender and order
         * code, the newest first, 10 a page, as home/notifikasi/pesan/Pesan reads them:
         * {"sender_id","sender","order_code","position" (place in the whole list),"text_preview"
         * (the newest text),"message":[{"text","date","type"}] newest first,"is_read" (no unread
         * message from the shop)}. Unknown user: success 0.
         */
        server.get("api2/message/{id}", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("id"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                List<List<JsonObject>> conversations = new ArrayList<>(conversations(state, user.get("user_id").getAsString()).values());
                JsonArray data = new JsonArray();
                int position = (r.page() - 1) * MESSAGE_PER_PAGE;
                for (List<JsonObject> messages : ShopState.page(conversations, r.page(), MESSAGE_PER_PAGE)) {
                    JsonObject first = messages.get(0);
                    JsonObject o = new JsonObject();
                    o.addProperty("sender_id", first.get("sender_id").getAsInt());
                    o.addProperty("sender", ShopState.str(first, "sender", ""));
                    o.addProperty("order_code", ShopState.str(first, "order_code", ""));
                    o.addProperty("position", position++);
                    o.addProperty("text_preview", ShopState.str(first, "text", ""));
                    o.add("message", messageList(messages));
                    o.addProperty("is_read", unread(messages) == 0);
                    data.add(o);
                }
                JsonObject o = ShopServer.ok();
                o.addProperty("page", r.page());
                o.add("data", data);
                return o;
            }
        });

        /*
         * readMessage (user_id, sender_id, order_code): marks the shop's messages of that
         * conversation read, and the user's "direct_messages" notifications of that order with
         * them (the message badge counts those). Unknown conversation: success 0.
         */
        server.post("api2/readMessage", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("user_id"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                String userId = user.get("user_id").getAsString();
                List<JsonObject> messages = conversations(state, userId).get(r.value("sender_id", "") + "|" + r.value("order_code", ""));
                if (messages == null) return ShopServer.fail("Percakapan tidak ditemukan");
                for (JsonObject m : messages) m.addProperty("read", true);
                for (JsonObject note : state.findAll("notifications", "user_id", userId)) {
                    if ("direct_messages".equals(ShopState.str(note, "type", ""))
                            && r.value("order_code", "").equals(ShopState.str(note, "order_code", ""))) {
                        note.addProperty("read", true);
                    }
                }
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Pesan dibaca");
                return o;
            }
        });

        /*
         * orderStatus (user_id, order_code): one of the user's orders for the conversation screen:
         * "data" a one-row list in the shape of api2/notification (statusRow), "messages" the
         * order's conversation, newest first. Unknown user, or an order not the user's: success 0.
         */
        server.get("api2/orderStatus", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("user_id"));
                JsonObject order = state.find("orders", "order_code", r.value("order_code", ""));
                if (user == null || order == null || !ShopState.str(order, "user_id", "").equals(user.get("user_id").getAsString())) {
                    return ShopServer.fail("Pesanan tidak ditemukan");
                }
                String code = ShopState.str(order, "order_code", "");
                List<JsonObject> updates = updatesByOrder(state, user.get("user_id").getAsString()).get(code);
                JsonArray data = new JsonArray();
                data.add(statusRow(state, code, updates != null ? updates : new ArrayList<JsonObject>()));
                List<JsonObject> messages = new ArrayList<>();
                for (List<JsonObject> conversation : conversations(state, user.get("user_id").getAsString()).values()) {
                    if (code.equals(ShopState.str(conversation.get(0), "order_code", ""))) messages.addAll(conversation);
                }
                HomeCalls.sortBy(messages, "date", true);
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                o.add("messages", messageList(messages));
                return o;
            }
        });

        /*
         * replyMessage (user_id, order_code, message): adds the user's message (type "User", read)
         * to the user's newest conversation of that order code; without one, a new conversation
         * with the shop's customer service (the seed's "customer_service": sender_id, sender). Unknown user,
         * an empty message, or an order code of an order not the user's: success 0.
         */
        server.post("api2/replyMessage", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("user_id"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                String userId = user.get("user_id").getAsString();
                String code = r.value("order_code", "");
                String text = r.value("message", "");
                if (text.isEmpty()) return ShopServer.fail("Pesan tidak boleh kosong");
                JsonObject order = state.find("orders", "order_code", code);
                if (!code.isEmpty() && (order == null || !ShopState.str(order, "user_id", "").equals(userId))) {
                    return ShopServer.fail("Pesanan tidak ditemukan");
                }
                JsonObject to = null;
                for (List<JsonObject> conversation : conversations(state, userId).values()) {
                    if (to == null && code.equals(ShopState.str(conversation.get(0), "order_code", ""))) to = conversation.get(0);
                }
                JsonObject cs = state.object("customer_service");
                JsonObject m = new JsonObject();
                m.addProperty("id", state.list("messages").size() + 1);
                m.addProperty("user_id", Integer.parseInt(userId));
                m.addProperty("sender_id", to != null ? to.get("sender_id").getAsInt() : ShopState.integer(cs, "sender_id", 0));
                m.addProperty("sender", to != null ? ShopState.str(to, "sender", "") : ShopState.str(cs, "sender", ""));
                m.addProperty("order_code", code);
                m.addProperty("type", "User");
                m.addProperty("text", text);
                m.addProperty("date", ShopState.now());
                m.addProperty("read", true);
                state.list("messages").add(m);
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Pesan terkirim");
                return o;
            }
        });

        /*
         * getDataVoucher (api2/datavoucher?id_user=): the vouchers the user may use now (active,
         * not past masa_berlaku, for everyone or for this user), as home/voucher/InboxVoucherActivity
         * reads them: "voucher_k24klik" from the shop's "vouchers" ({"jenis_voucher" (the seed's
         * "jenis", else "Voucher Umum"),"kode_voucher","minimal_transaksi","fix_price" (a nominal
         * voucher),"produk" (names of the products it is limited to, else ""),"nominal" (0 for a
         * percent voucher),"persen" ("" for a nominal one),"masa_berlaku"}; the app reads every key
         * and this server writes no JSON nulls) and "voucher_partner" ({"jenis_voucher":"Voucher
         * Partner","kode_voucher","minimal_transaksi","partner","masa_berlaku"}).
         * Unknown user: success 0.
         */
        server.get("api2/datavoucher", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("id_user"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                String userId = user.get("user_id").getAsString();
                JsonArray shop = new JsonArray();
                for (JsonObject v : usable(state, "vouchers", userId)) {
                    boolean nominal = "nominal".equals(ShopState.str(v, "type", ""));
                    StringBuilder produk = new StringBuilder();
                    if (v.has("product_ids")) {
                        for (com.google.gson.JsonElement id : v.getAsJsonArray("product_ids")) {
                            if (produk.length() > 0) produk.append(", ");
                            produk.append(ShopState.str(state.product(id.getAsString()), "name", id.getAsString()));
                        }
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("jenis_voucher", ShopState.str(v, "jenis", "Voucher Umum"));
                    o.addProperty("kode_voucher", ShopState.str(v, "code", ""));
                    o.addProperty("minimal_transaksi", ShopState.integer(v, "min_purchase", 0));
                    o.addProperty("fix_price", nominal);
                    o.addProperty("produk", produk.toString());
                    o.addProperty("nominal", nominal ? ShopState.integer(v, "value", 0) : 0);
                    o.addProperty("persen", nominal ? "" : ShopState.str(v, "value", ""));
                    o.addProperty("masa_berlaku", ShopState.str(v, "masa_berlaku", ""));
                    shop.add(o);
                }
                JsonArray partner = new JsonArray();
                for (JsonObject v : usable(state, "voucher_partner", userId)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("jenis_voucher", "Voucher Partner");
                    o.addProperty("kode_voucher", ShopState.str(v, "code", ""));
                    o.addProperty("minimal_transaksi", ShopState.integer(v, "min_purchase", 0));
                    o.addProperty("partner", ShopState.str(v, "partner", ""));
                    o.addProperty("masa_berlaku", ShopState.str(v, "masa_berlaku", ""));
                    partner.add(o);
                }
                JsonObject data = new JsonObject();
                data.add("voucher_k24klik", shop);
                data.add("voucher_partner", partner);
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * getFaq (api2/faq) and getKetentuanPenggunaan (api2/ketentuanpenggunaan): the entries of
         * the seed's "faq" / "ketentuan_penggunaan", in order. Answer: {"success":1,"data":[{"title",
         * "description"}]} (HTML), read as bantuan/object/BantuanObject.Data.
         */
        server.get("api2/faq", entries("faq"));
        server.get("api2/ketentuanpenggunaan", entries("ketentuan_penggunaan"));

        /*
         * getKetentuanLayanan (api2/ketentuanlayanan): the seed's "ketentuan_layanan" sections,
         * each one HTML text "<h3>title</h3>body", which bantuan/KetentuanLayananActivity splits
         * at the heading's end. Answer: {"success":1,"data":["..."]}.
         */
        server.get("api2/ketentuanlayanan", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonArray data = new JsonArray();
                for (JsonObject s : ShopState.objects(state.list("ketentuan_layanan"))) {
                    data.add("<h3>" + ShopState.str(s, "title", "") + "</h3>" + ShopState.str(s, "body", ""));
                }
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * getKetentuanTransaksi (api2/ketentuantransaksi): the transaction terms, one HTML text.
         * Answer: {"success":1,"data":{"text":"..."}}.
         */
        server.get("api2/ketentuantransaksi", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject data = new JsonObject();
                data.addProperty("text", ShopState.str(state.object("ketentuan_transaksi"), "text", ""));
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * npsConfirmation (user_id, order_code, response): the user's answer whether the order
         * arrived ("sudah" or "belum"), kept in "nps_confirmations"; "sudah" also marks the order
         * received ("diterima"). An order not the user's, or another answer: success 0.
         */
        server.post("api2/npsConfirmation", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = state.find("orders", "order_code", r.value("order_code", ""));
                if (order == null || !ShopState.str(order, "user_id", "").equals(r.value("user_id", ""))) {
                    return ShopServer.fail("Pesanan tidak ditemukan");
                }
                String response = r.value("response", "");
                if (!response.equals("sudah") && !response.equals("belum")) return ShopServer.fail("Jawaban tidak dikenal");
                JsonObject c = new JsonObject();
                c.addProperty("user_id", order.get("user_id").getAsInt());
                c.addProperty("order_code", ShopState.str(order, "order_code", ""));
                c.addProperty("response", response);
                c.addProperty("date", ShopState.now());
                state.list("nps_confirmations").add(c);
                if (response.equals("sudah")) order.addProperty("diterima", true);
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Terima kasih atas konfirmasi Anda");
                return o;
            }
        });

        /*
         * nps (value, order_code, comment, comment_outlet): the service rating of an order, 1 to
         * 10, with the two comments, kept in "nps_ratings". An unknown order, a value outside 1-10,
         * or an order rated before: success 0.
         */
        server.post("api2/nps", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                String code = r.value("order_code", "");
                if (state.find("orders", "order_code", code) == null) return ShopServer.fail("Pesanan tidak ditemukan");
                int value = r.integer("value", 0);
                if (value < 1 || value > 10) return ShopServer.fail("Nilai harus 1 sampai 10");
                if (state.find("nps_ratings", "order_code", code) != null) return ShopServer.fail("Pesanan ini sudah dinilai");
                JsonObject n = new JsonObject();
                n.addProperty("order_code", code);
                n.addProperty("value", value);
                n.addProperty("comment", r.value("comment", ""));
                n.addProperty("comment_outlet", r.value("comment_outlet", ""));
                n.addProperty("date", ShopState.now());
                state.list("nps_ratings").add(n);
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Terima kasih atas penilaian Anda");
                return o;
            }
        });
    }

    /**
     * getProductRatings (GET api2/productRating?product_ids=a,b&user_id=, the route of
     * CatalogueCalls' getProductRating, which hands it here): the user's own reviews of those
     * products, from "product_reviews", as rate/RateProductPopUpActivity reads them:
     * {"success":1,"data":[{"id" (the product id),"rate","judul","deskripsi"}]}. Without a known
     * user the list is empty.
     */
    static JsonObject ownRatings(ShopState state, ApiRequest r) {
        JsonArray data = new JsonArray();
        JsonObject user = state.user(r.value("user_id"));
        for (String id : r.value("product_ids", "").split(",")) {
            JsonObject rating = user == null ? null : CatalogueCalls.ownReview(state, id.trim(), r.value("user_id"));
            if (rating == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", rating.get("product_id").getAsInt());
            o.addProperty("rate", ShopState.num(rating, "rate", 0));
            o.addProperty("judul", ShopState.str(rating, "judul", ""));
            o.addProperty("deskripsi", ShopState.str(rating, "deskripsi", ""));
            data.add(o);
        }
        JsonObject o = ShopServer.ok();
        o.add("data", data);
        return o;
    }

    /**
     * The user's order updates ("update_pesanan" notifications) grouped by order code, each
     * group newest first, the group with the newest update first.
     */
    static Map<String, List<JsonObject>> updatesByOrder(ShopState state, String userId) {
        List<JsonObject> notes = new ArrayList<>();
        for (JsonObject note : state.findAll("notifications", "user_id", userId)) {
            if ("update_pesanan".equals(ShopState.str(note, "type", ""))) notes.add(note);
        }
        HomeCalls.sortBy(notes, "date", true);
        Map<String, List<JsonObject>> byOrder = new LinkedHashMap<>();
        for (JsonObject note : notes) {
            String code = ShopState.str(note, "order_code", "");
            if (!byOrder.containsKey(code)) byOrder.put(code, new ArrayList<JsonObject>());
            byOrder.get(code).add(note);
        }
        return byOrder;
    }

    /**
     * One order's row as home/notifikasi/NotifikasiPemesanan reads it: {"order_code","url_image"
     * (the picture of the order's first product, or null),"is_read","show_detail" (the order
     * exists, so its detail can open),"list":[{"date","status","is_read"}]} with the updates
     * newest first (an order without updates gets its current status, at its order date).
     * The app shows its unread mark while "is_read" is true and clears it when the row is opened,
     * so "is_read" here is true while the order has an update not yet read.
     */
    static JsonObject statusRow(ShopState state, String code, List<JsonObject> updates) {
        JsonObject order = state.find("orders", "order_code", code);
        JsonArray list = new JsonArray();
        int unread = 0;
        for (JsonObject note : updates) {
            JsonObject item = new JsonObject();
            item.addProperty("date", ShopState.str(note, "date", ""));
            item.addProperty("status", ShopState.str(note, "message", ShopState.str(note, "title", "")));
            item.addProperty("is_read", ShopState.bool(note, "read"));
            list.add(item);
            if (!ShopState.bool(note, "read")) unread++;
        }
        if (updates.isEmpty() && order != null) {
            JsonObject item = new JsonObject();
            item.addProperty("date", ShopState.str(order, "date", ""));
            item.addProperty("status", OrderCalls.statusName(state, ShopState.integer(order, "cart_status_id", 0)));
            item.addProperty("is_read", true);
            list.add(item);
        }
        String image = null;
        if (order != null && order.getAsJsonArray("items").size() > 0) {
            JsonObject product = state.product(order.getAsJsonArray("items").get(0).getAsJsonObject().get("product_id").getAsString());
            if (product != null && product.has("image")) image = state.imageUrl("product", ShopState.str(product, "image", ""));
        }
        JsonObject o = new JsonObject();
        o.addProperty("order_code", code);
        o.addProperty("url_image", image);
        o.addProperty("is_read", unread > 0);
        o.addProperty("show_detail", order != null);
        o.add("list", list);
        return o;
    }

    /**
     * The user's messages grouped into conversations, keyed "sender_id|order_code", each newest
     * first, the conversation with the newest message first.
     */
    static Map<String, List<JsonObject>> conversations(ShopState state, String userId) {
        List<JsonObject> messages = state.findAll("messages", "user_id", userId);
        HomeCalls.sortBy(messages, "date", true);
        Map<String, List<JsonObject>> result = new LinkedHashMap<>();
        for (JsonObject m : messages) {
            String key = ShopState.str(m, "sender_id", "") + "|" + ShopState.str(m, "order_code", "");
            if (!result.containsKey(key)) result.put(key, new ArrayList<JsonObject>());
            result.get(key).add(m);
        }
        return result;
    }

    /** Messages as home/notifikasi/pesan/Pesan.Message reads them: {"text","date","type"}. */
    static JsonArray messageList(List<JsonObject> messages) {
        JsonArray list = new JsonArray();
        for (JsonObject m : messages) {
            JsonObject o = new JsonObject();
            o.addProperty("text", ShopState.str(m, "text", ""));
            o.addProperty("date", ShopState.str(m, "date", ""));
            o.addProperty("type", ShopState.str(m, "type", ""));
            list.add(o);
        }
        return list;
    }

    /** The shop's messages of the conversation not read yet. */
    static int unread(List<JsonObject> messages) {
        int n = 0;
        for (JsonObject m : messages) {
            if (!"User".equals(ShopState.str(m, "type", "")) && !ShopState.bool(m, "read")) n++;
        }
        return n;
    }

    /** The vouchers of the list usable now by the user: active, not expired, for all or for the user. */
    static List<JsonObject> usable(ShopState state, String list, String userId) {
        Date now = new Date();
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject v : HomeCalls.active(ShopState.objects(state.list(list)))) {
            String owner = ShopState.str(v, "user_id", null);
            if ((owner == null || owner.equals(userId)) && ShopState.date(ShopState.str(v, "masa_berlaku", "")).after(now)) result.add(v);
        }
        return result;
    }

    /** The entries of a seed list as {"data":[{"title","description"}]}. */
    private static ShopServer.Handler entries(final String name) {
        return new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonArray data = new JsonArray();
                for (JsonObject e : ShopState.objects(state.list(name))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("title", ShopState.str(e, "title", ""));
                    o.addProperty("description", ShopState.str(e, "description", ""));
                    data.add(o);
                }
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        };
    }
}
