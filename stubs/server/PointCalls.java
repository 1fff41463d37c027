/*
 * Part of the stand-in for the shop's JSON server (see ShopServer): K24Klik points (balance,
 * history, terms, the daily point, game chances, the KlikKado gift box, the member card), the gift
 * hampers (bingkisan) and Medicall home visits. A user's balance is its "point_balance"; every
 * change to it is written as a point transaction (CR in, DB out). The rules (game time and limit,
 * gift-box price and prizes, terms text) are the seed's "point_rules" and "kado_rewards".
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class PointCalls {

    static final String[] MEDICALL_SERVICES = {"Dokter", "Perawat", "Bidan", "Fisioterapis"};

    static void register(ShopServer server) {

        /*
         * pointhistory (user_id): the points home. "account" {id, balance}; "dailypoint"
         * {hasGotPoint "1" when today's daily point is claimed, else "0"; duration (today's game)
         * or next_duration (tomorrow's)}; "gamification_chance": the user's open chances whose
         * end date has not passed; "klikkado_active"; "transaction": the user's point
         * transactions, newest first; "cardless_member_available" and the user's "member_no"
         * when it has one; "caphy_background" (picture address). Unknown user: success 0 with
         * message_debug "account model is not exist".
         */
        server.post("api2/pointhistory", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("user_id"));
                if (user == null) {
                    JsonObject o = ShopServer.fail("Akun poin tidak ditemukan");
                    o.addProperty("message_debug", "account model is not exist");
                    return o;
                }
                String userId = user.get("user_id").getAsString();
                JsonObject rules = state.object("point_rules");
                JsonObject o = ShopServer.ok();
                JsonObject account = new JsonObject();
                account.addProperty("id", userId);
                account.addProperty("balance", ShopState.num(user, "point_balance", 0));
                o.add("account", account);

                JsonObject daily = new JsonObject();
                boolean claimed = dailyClaimedToday(state, userId);
                daily.addProperty("hasGotPoint", claimed ? "1" : "0");
                daily.addProperty(claimed ? "next_duration" : "duration", ShopState.integer(rules, "dailypoint_duration", 15));
                o.add("dailypoint", daily);

                JsonArray chances = new JsonArray();
                for (JsonObject c : state.findAll("gamification_chances", "user_id", userId)) {
                    if (isOpen(c)) chances.add(chanceJson(c));
                }
                o.add("gamification_chance", chances);
                o.addProperty("klikkado_active", ShopState.bool(rules, "klikkado_active"));

                List<JsonObject> transactions = state.findAll("point_transactions", "user_id", userId);
                HomeCalls.sortBy(transactions, "created_date", true);
                JsonArray list = new JsonArray();
                for (JsonObject t : transactions) list.add(t.deepCopy());
                o.add("transaction", list);

                o.addProperty("cardless_member_available", ShopState.str(rules, "cardless_member_available", "0"));
                JsonObject member = state.find("point_members", "user_id", userId);
                if (member != null) o.addProperty("member_no", ShopState.str(member, "member_no", ""));
                if (rules.has("caphy_background")) {
                    o.addProperty("caphy_background", state.imageUrl("caphy", ShopState.str(rules, "caphy_background", "")));
                }
                return o;
            }
        });

        /*
         * ketentuanpoin: the points terms. Answer: {"success":1,"data":[{"text":"<html>"}]}.
         */
        server.get("api2/ketentuanpoin", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject text = new JsonObject();
                text.addProperty("text", ShopState.str(state.object("point_rules"), "ketentuan", ""));
                JsonArray data = new JsonArray();
                data.add(text);
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * getDailyPoint (api2/dailypoint?user_id=): today's game: duration (seconds), limit (the
         * most points it can give) and hasGotPoint ("1" once today's point is claimed).
         */
        server.get("api2/dailypoint", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("user_id"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                JsonObject rules = state.object("point_rules");
                JsonObject o = ShopServer.ok();
                o.addProperty("duration", ShopState.integer(rules, "dailypoint_duration", 15));
                o.addProperty("limit", ShopState.num(rules, "dailypoint_limit", 100));
                o.addProperty("hasGotPoint", dailyClaimedToday(state, user.get("user_id").getAsString()) ? "1" : "0");
                return o;
            }
        });

        /*
         * postDailyPoint (user_id, point, [gamification_chance_id], source): claims the points
         * the game collected. Without a chance it is today's daily point: once a day, at most the
         * daily limit. With a chance: the user's open chance, at most its limit_max; the chance is
         * then used. The points (whole, never below 0) are added to the balance as a CR
         * transaction tagged KKLIK|DAILY or KKLIK|GAMEC. Answer: {"success":1,"point":n,
         * "balance":n}.
         */
        server.post("api2/dailypoint", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("user_id"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                String userId = user.get("user_id").getAsString();
                double point = Math.max(0, Math.floor(r.integer("point", 0)));
                String tags;
                if (r.has("gamification_chance_id")) {
                    JsonObject chance = state.find("gamification_chances", "id", r.value("gamification_chance_id"));
                    if (chance == null || !userId.equals(ShopState.str(chance, "user_id", "")) || !isOpen(chance)) {
                        return ShopServer.fail("Kesempatan bermain tidak berlaku");
                    }
                    point = Math.min(point, ShopState.num(chance, "limit_max", 0));
                    chance.addProperty("status", "USED");
                    chance.addProperty("used_date", ShopState.now());
                    tags = "KKLIK|GAMEC";
                } else {
                    if (dailyClaimedToday(state, userId)) return ShopServer.fail("Poin harian hari ini sudah diambil");
                    point = Math.min(point, ShopState.num(state.object("point_rules"), "dailypoint_limit", 100));
                    JsonObject claim = new JsonObject();
                    claim.addProperty("user_id", user.get("user_id").getAsInt());
                    claim.addProperty("date", ShopState.now());
                    claim.addProperty("point", point);
                    state.list("daily_points").add(claim);
                    tags = "KKLIK|DAILY";
                }
                addTransaction(state, user, "CR", tags, point, "");
                JsonObject o = ShopServer.ok();
                o.addProperty("point", point);
                o.addProperty("balance", ShopState.num(user, "point_balance", 0));
                return o;
            }
        });

        /*
         * gamificationChanceProperties (user_id, gamification_chance_key = the chance id,
         * phone_imei, phone_os_version_key, source): the game of one of the user's open chances:
         * duration, limit_max and multiplier. A used, expired or someone else's chance: success 0.
         */
        server.post("api2/gamificationChanceProperties", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject chance = state.find("gamification_chances", "id", r.value("gamification_chance_key"));
                if (chance == null || !ShopState.str(chance, "user_id", "").equals(r.value("user_id", "-")) || !isOpen(chance)) {
                    return ShopServer.fail("Kesempatan bermain tidak berlaku");
                }
                JsonObject o = ShopServer.ok();
                o.addProperty("duration", ShopState.integer(chance, "duration", 15));
                o.addProperty("limit_max", ShopState.num(chance, "limit_max", 0));
                o.addProperty("multiplier", ShopState.num(chance, "multiplier", 1));
                return o;
            }
        });

        /*
         * getKado (api2/kado): the price of one gift box in points. Answer: {"success":1,"pay":n}.
         */
        server.get("api2/kado", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject o = ShopServer.ok();
                o.addProperty("pay", kadoPay(state));
                return o;
            }
        });

        /*
         * postKado (user_id): opens one gift box. Refused when the box is not offered or the
         * balance is below the price. Otherwise the price is taken (DB KKLIK|KADO) and the user's
         * n-th box gives the n-th prize of "kado_rewards" (round and round): points, added as a CR
         * KKLIK|KADO transaction, or a voucher, added to the user's vouchers (valid 30 days).
         * Answer: got ("point"|"voucher"), got_point_amount, reward_header, reward_description,
         * reward_share_text and k24klikpoint_balance (the balance after the box).
         */
        server.post("api2/kado", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("user_id"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                if (!ShopState.bool(state.object("point_rules"), "klikkado_active")) return ShopServer.fail("KlikKado sedang tidak tersedia");
                double pay = kadoPay(state);
                if (ShopState.num(user, "point_balance", 0) < pay) {
                    return ShopServer.fail("Poin Anda tidak cukup untuk membuka KlikKado (butuh " + (long) pay + " poin)");
                }
                String userId = user.get("user_id").getAsString();
                addTransaction(state, user, "DB", "KKLIK|KADO", pay, "Membuka KlikKado");

                List<JsonObject> opens = state.findAll("kado_opens", "user_id", userId);
                JsonArray rewards = state.list("kado_rewards");
                JsonObject prize = rewards.get(opens.size() % rewards.size()).getAsJsonObject();
                JsonObject open = new JsonObject();
                open.addProperty("user_id", user.get("user_id").getAsInt());
                open.addProperty("date", ShopState.now());
                open.add("prize", prize.deepCopy());
                state.list("kado_opens").add(open);

                JsonObject o = ShopServer.ok();
                String got = ShopState.str(prize, "got", "point");
                o.addProperty("got", got);
                if (got.equals("voucher")) {
                    long value = (long) ShopState.num(prize, "value", 0);
                    JsonObject voucher = new JsonObject();
                    voucher.addProperty("code", "KADO" + userId + (opens.size() + 1));
                    voucher.addProperty("name", "Voucher KlikKado " + rupiah(value));
                    voucher.addProperty("type", "nominal");
                    voucher.addProperty("value", value);
                    voucher.addProperty("min_purchase", ShopState.num(prize, "min_purchase", 0));
                    voucher.addProperty("masa_berlaku", ShopState.format(new Date(System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000)));
                    voucher.addProperty("user_id", user.get("user_id").getAsInt());
                    voucher.addProperty("active", true);
                    state.list("vouchers").add(voucher);
                    o.addProperty("reward_header", "Selamat! Anda mendapat voucher " + rupiah(value));
                    o.addProperty("reward_description", "Voucher " + voucher.get("code").getAsString() + " sudah masuk ke Voucher Saya.");
                    o.addProperty("reward_share_text", "Aku dapat voucher " + rupiah(value) + " dari KlikKado di aplikasi Obat24!");
                } else {
                    double amount = ShopState.num(prize, "amount", 0);
                    addTransaction(state, user, "CR", "KKLIK|KADO", amount, "Hadiah KlikKado");
                    o.addProperty("got_point_amount", amount);
                    o.addProperty("reward_header", "Anda mendapat " + (long) amount + " poin");
                    o.addProperty("reward_description", amount < pay ? "Belum beruntung, coba lagi lain kali." : "Poin sudah masuk ke saldo Anda.");
                    o.addProperty("reward_share_text", "Aku dapat " + (long) amount + " poin dari KlikKado di aplikasi Obat24!");
                }
                o.addProperty("k24klikpoint_balance", ShopState.num(user, "point_balance", 0));
                return o;
            }
        });

        /*
         * getBingkisan (api2/bingkisan?id_user=): the active hampers, each with its contents
         * (see bingkisanJson), and "banner_bingkisan": the active hamper banners {id, gambar
         * (picture address), label}.
         */
        server.get("api2/bingkisan", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonArray data = new JsonArray();
                for (JsonObject b : HomeCalls.active(ShopState.objects(state.list("bingkisan")))) {
                    data.add(bingkisanJson(state, b));
                }
                JsonArray banners = new JsonArray();
                for (JsonObject b : HomeCalls.active(ShopState.objects(state.list("bingkisan_banners")))) {
                    JsonObject banner = new JsonObject();
                    banner.addProperty("id", b.get("id").getAsInt());
                    banner.addProperty("gambar", state.imageUrl("banner", ShopState.str(b, "image", "")));
                    banner.addProperty("label", ShopState.str(b, "label", ""));
                    banners.add(banner);
                }
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                o.add("banner_bingkisan", banners);
                return o;
            }
        });

        /*
         * detailBingkisan (api2/bingkisan/{id}?id_user=): one active hamper as "data"; an unknown
         * or inactive one: success 0.
         */
        server.get("api2/bingkisan/{id}", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject b = state.find("bingkisan", "id", r.value("id"));
                if (b == null || !ShopState.bool(b, "active")) return ShopServer.fail("Bingkisan tidak ditemukan");
                JsonObject o = ShopServer.ok();
                o.add("data", bingkisanJson(state, b));
                return o;
            }
        });

        /*
         * postMedicallForm: books a home visit. Needs a known maker_user_id, lat/lng, address,
         * name, phone, gender M/F, dob yyyy-MM-dd, email, chiefComplain and a service of
         * Dokter/Perawat/Bidan/Fisioterapis; patient_* (booking for someone else) all or none.
         * appointmentTime (yyyy-MM-dd HH:mm) books a later visit; without it the visit is now.
         * The booking is stored with a new medicall_transaction_id (MC + yyMMdd + number of the
         * day), status "0" (looking for a doctor). Answer: {"success":1,
         * "medicall_transaction_id":"..."}; missing fields: success 0 naming them.
         */
        server.post("api2/medicallForm", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("maker_user_id"));
                if (user == null) return ShopServer.fail("Silakan login terlebih dahulu");
                List<String> missing = new ArrayList<>();
                for (String f : new String[]{"lat", "lng", "address", "name", "phone", "dob", "email", "chiefComplain"}) {
                    if (r.value(f, "").trim().isEmpty()) missing.add(f);
                }
                if (!Arrays.asList("M", "F").contains(r.value("gender", ""))) missing.add("gender");
                if (!Arrays.asList(MEDICALL_SERVICES).contains(r.value("service", ""))) missing.add("service");
                boolean forOther = r.has("patient_name");
                if (forOther) {
                    for (String f : new String[]{"patient_name", "patient_phone", "patient_dob", "patient_email"}) {
                        if (r.value(f, "").trim().isEmpty()) missing.add(f);
                    }
                    if (!Arrays.asList("M", "F").contains(r.value("patient_gender", ""))) missing.add("patient_gender");
                }
                if (!missing.isEmpty()) return ShopServer.fail("Data pendaftaran belum lengkap: " + String.join(", ", missing));

                String day = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());
                int n = 1;
                for (JsonObject m : ShopState.objects(state.list("medicall_orders"))) {
                    if (ShopState.str(m, "medicall_transaction_id", "").startsWith("MC" + day)) n++;
                }
                JsonObject order = new JsonObject();
                order.addProperty("medicall_transaction_id", String.format(Locale.US, "MC%s%03d", day, n));
                order.addProperty("maker_user_id", user.get("user_id").getAsInt());
                order.addProperty("created", ShopState.now());
                order.addProperty("order_status", "0");
                for (String f : new String[]{"service", "name", "phone", "gender", "dob", "email", "address", "provinceId",
                        "chiefComplain", "allergy", "specificRequest", "appointmentTime"}) {
                    if (r.has(f)) order.addProperty(f, r.value(f));
                }
                order.addProperty("lat", Double.parseDouble(r.value("lat")));
                order.addProperty("lng", Double.parseDouble(r.value("lng")));
                if (forOther) {
                    for (String f : new String[]{"patient_name", "patient_phone", "patient_gender", "patient_dob", "patient_email"}) {
                        order.addProperty(f, r.value(f));
                    }
                }
                state.list("medicall_orders").add(order);
                JsonObject o = ShopServer.ok();
                o.addProperty("medicall_transaction_id", order.get("medicall_transaction_id").getAsString());
                o.addProperty("message", "Pendaftaran Medi-call berhasil dikirim");
                return o;
            }
        });

        /*
         * getMedicallData / getAllMedicallData (api2/medicallData): with medicall_transaction_id
         * that booking, with maker_user_id that user's bookings, newest first; as "orders" (see
         * medicallJson). An unknown booking: success 0.
         */
        server.post("api2/medicallData", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonArray orders = new JsonArray();
                if (r.has("medicall_transaction_id")) {
                    JsonObject m = state.find("medicall_orders", "medicall_transaction_id", r.value("medicall_transaction_id"));
                    if (m == null) return ShopServer.fail("Pesanan Medi-call tidak ditemukan");
                    orders.add(medicallJson(state, m));
                } else {
                    JsonObject user = state.user(r.value("maker_user_id"));
                    if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                    List<JsonObject> list = state.findAll("medicall_orders", "maker_user_id", user.get("user_id").getAsString());
                    HomeCalls.sortBy(list, "created", true);
                    for (JsonObject m : list) orders.add(medicallJson(state, m));
                }
                JsonObject o = ShopServer.ok();
                o.add("orders", orders);
                return o;
            }
        });

        /*
         * medicallConfirm (medicall_transaction_id): the patient accepts the doctor and fees;
         * only while the booking waits for it (status "1"). Status becomes "2".
         */
        server.post("api2/medicallConfirm", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject m = state.find("medicall_orders", "medicall_transaction_id", r.value("medicall_transaction_id"));
                if (m == null || !allowConfirm(m)) return ShopServer.fail("Pesanan tidak dapat dikonfirmasi");
                m.addProperty("order_status", "2");
                return ShopServer.ok();
            }
        });

        /*
         * medicallCancel (medicall_transaction_id): the patient cancels; only before it is
         * confirmed (status "0" or "1"). Status becomes "3".
         */
        server.post("api2/medicallCancel", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject m = state.find("medicall_orders", "medicall_transaction_id", r.value("medicall_transaction_id"));
                if (m == null || !allowCancel(m)) return ShopServer.fail("Pesanan tidak dapat dibatalkan");
                m.addProperty("order_status", "3");
                return ShopServer.ok();
            }
        });
    }

    // ---- points

    static boolean dailyClaimedToday(ShopState state, String userId) {
        String today = ShopState.now().substring(0, 10);
        for (JsonObject claim : state.findAll("daily_points", "user_id", userId)) {
            if (ShopState.str(claim, "date", "").startsWith(today)) return true;
        }
        return false;
    }

    /** A chance can be played while it is not used and its end date has not passed. */
    static boolean isOpen(JsonObject chance) {
        return ShopState.str(chance, "status", "").equals("OPEN")
                && ShopState.date(ShopState.str(chance, "end_date", "")).after(new Date());
    }

    static JsonObject chanceJson(JsonObject c) {
        JsonObject o = new JsonObject();
        for (String f : new String[]{"id", "user_id", "pointtransaction_id", "status", "multiplier", "duration", "limit_max", "end_date", "for_order_code"}) {
            if (c.has(f)) o.add(f, c.get(f).deepCopy());
        }
        return o;
    }

    static double kadoPay(ShopState state) {
        return ShopState.num(state.object("point_rules"), "klikkado_pay", 200);
    }

    /** Changes the balance by the amount (CR adds, DB takes) and records the transaction. */
    static void addTransaction(ShopState state, JsonObject user, String type, String tags, double amount, String description) {
        double balance = ShopState.num(user, "point_balance", 0);
        user.addProperty("point_balance", type.equals("CR") ? balance + amount : balance - amount);
        int id = 8000;
        for (JsonElement e : state.list("point_transactions")) id = Math.max(id, ShopState.integer(e.getAsJsonObject(), "id", 0));
        JsonObject t = new JsonObject();
        t.addProperty("id", id + 1);
        t.addProperty("user_id", user.get("user_id").getAsInt());
        t.addProperty("type", type);
        t.addProperty("tags", tags);
        t.addProperty("amount", amount);
        t.addProperty("header", "");
        t.addProperty("description", description);
        t.addProperty("created_date", ShopState.now());
        state.list("point_transactions").add(t);
    }

    static String rupiah(long value) {
        return "Rp " + String.format(Locale.US, "%,d", value).replace(',', '.');
    }

    // ---- hampers

    /**
     * A hamper as bingkisan/Bingkisan reads it: id, name, image (file name; the app joins it to
     * its hamper image base), price, max_qty (0 = sold out), satuan_bingkisan and isiBingkisan:
     * its products as product/objects/Product with isi_bingkisan_qty.
     */
    static JsonObject bingkisanJson(ShopState state, JsonObject b) {
        JsonObject o = new JsonObject();
        o.addProperty("id", b.get("id").getAsInt());
        o.addProperty("name", ShopState.str(b, "name", ""));
        o.addProperty("image", ShopState.str(b, "image", ""));
        o.addProperty("price", ShopState.num(b, "price", 0));
        o.addProperty("max_qty", ShopState.integer(b, "max_qty", 0));
        o.addProperty("satuan_bingkisan", ShopState.str(b, "satuan", ShopState.str(state.object("point_rules"), "satuan_bingkisan", "")));
        JsonArray items = new JsonArray();
        for (JsonElement e : b.has("items") ? b.getAsJsonArray("items") : new JsonArray()) {
            JsonObject item = e.getAsJsonObject();
            JsonObject p = state.product(ShopState.str(item, "product_id", null));
            if (p == null) continue;
            JsonObject product = state.productJson(p);
            product.addProperty("isi_bingkisan_qty", ShopState.integer(item, "qty", 1));
            items.add(product);
        }
        o.add("isiBingkisan", items);
        return o;
    }

    // ---- Medicall

    static final String[] MEDICALL_STATUS = {"Mencari dokter", "Menunggu konfirmasi pasien",
            "Pesanan telah dikonfirmasi oleh pasien", "Pesanan dibatalkan oleh pasien", "Invoice telah dikirim oleh dokter"};

    static boolean allowConfirm(JsonObject m) {
        return ShopState.str(m, "order_status", "").equals("1");
    }

    static boolean allowCancel(JsonObject m) {
        String status = ShopState.str(m, "order_status", "");
        return status.equals("0") || status.equals("1");
    }

    /**
     * A booking as medicall/MedicallOrder reads it: status and its text, the doctor once one is
     * assigned, the fees the doctor set, total_fee = each fee less its discount plus medication
     * and lab (only once a fee is set), the verification code and the detail HTML, and what the
     * status allows (confirm while "1", cancel while "0" or "1").
     */
    static JsonObject medicallJson(ShopState state, JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("medicall_transaction_id", ShopState.str(m, "medicall_transaction_id", ""));
        int status = ShopState.integer(m, "order_status", 0);
        o.addProperty("order_status", String.valueOf(status));
        o.addProperty("status_text", MEDICALL_STATUS[status]);
        for (String f : new String[]{"doctor_name", "doctor_idi_no", "doctor_qualification", "verification_code",
                "medication_detail", "procedure_detail"}) {
            if (m.has(f)) o.addProperty(f, ShopState.str(m, f, ""));
        }
        if (m.has("doctor_image")) o.addProperty("doctor_image_url", state.imageUrl("dokter", ShopState.str(m, "doctor_image", "")));
        double total = 0;
        boolean priced = false;
        for (String f : new String[]{"basic_fee", "distance_fee", "procedure_fee", "medication", "lab"}) {
            if (m.has(f)) {
                priced = true;
                o.addProperty(f, ShopState.num(m, f, 0));
                total += ShopState.num(m, f, 0);
            }
            if (m.has(f + "_disc")) {
                o.addProperty(f + "_disc", ShopState.num(m, f + "_disc", 0));
                total -= ShopState.num(m, f + "_disc", 0);
            }
        }
        if (priced) o.addProperty("total_fee", total);
        o.addProperty("allow_confirm", allowConfirm(m));
        o.addProperty("allow_cancel", allowCancel(m));
        return o;
    }
}
