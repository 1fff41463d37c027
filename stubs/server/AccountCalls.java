/*
 * Part of the stand-in for the shop's JSON server (see ShopServer): the calls of the app's start
 * and of its users — the API key, the start-up data (with the latest app version), login, the
 * notification badge, the push token and the rating event.
 */
package server;

import com.google.gson.JsonObject;

import java.util.Locale;

class AccountCalls {

    static void register(ShopServer server) {

        /*
         * requestToken(param1, param2, param3): issues a fresh API key and records the three values
         * with it. The app sends the key back as "Authorization: kk_<key>" on every later call.
         * Answer: {"success":1,"api_key":"<32 hex digits>"}.
         */
        server.post("api/requestToken", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject by = new JsonObject();
                by.addProperty("param1", r.value("param1"));
                by.addProperty("param2", r.value("param2"));
                by.addProperty("param3", r.value("param3"));
                JsonObject o = ShopServer.ok();
                o.addProperty("api_key", state.issueKey(by));
                return o;
            }
        });

        /*
         * getInit (api2/background?id_user=): what the app keeps locally — the config flags
         * (seed "config", strings "1"/"0"), the payment and shipping methods (in the Gson names of
         * transaction/PaymentMethod and ShippingMethod), the minimum payment and the latest app
         * version. id_user is accepted and not needed: the answer is the same for every user.
         */
        server.get("api2/background", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject o = ShopServer.ok();
                o.add("config", state.object("config").deepCopy());
                o.add("payment_method", state.list("payment_methods").deepCopy());
                o.add("shipping_method", state.list("shipping_methods").deepCopy());
                o.addProperty("minimum_payment", ShopState.num(state.data(), "minimum_payment", 0));
                o.add("version", versionJson(state));
                return o;
            }
        });

        /*
         * login(username, password): the user whose username equals the one sent (letter case and
         * surrounding spaces ignored) and whose stored password equals the one sent. Answer: the
         * user as account/login/LoginActivity reads it (user_id, name, last_name, gender,
         * mobile_phone, mobile_phone_verified, prefix, birth_date "yyyy-MM-dd", referral_code);
         * empty texts are sent as "". Otherwise success 0 with a message and no user_id.
         */
        server.post("api2/login", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                String username = r.value("username", "").trim().toLowerCase(Locale.US);
                String password = r.value("password", "");
                if (username.isEmpty() || password.isEmpty()) return ShopServer.fail("Username dan password harus diisi");
                JsonObject user = null;
                for (JsonObject u : ShopState.objects(state.list("users"))) {
                    if (ShopState.str(u, "username", "").toLowerCase(Locale.US).equals(username)) user = u;
                }
                if (user == null || !ShopState.str(user, "password", "").equals(password)) {
                    return ShopServer.fail("Username atau password salah");
                }
                user.addProperty("last_login", ShopState.now());
                JsonObject o = ShopServer.ok();
                o.addProperty("user_id", user.get("user_id").getAsInt());
                o.addProperty("username", ShopState.str(user, "username", ""));
                for (String f : new String[]{"prefix", "name", "last_name", "gender", "mobile_phone", "birth_date", "referral_code"}) {
                    o.addProperty(f, ShopState.str(user, f, ""));
                }
                o.addProperty("mobile_phone_verified", ShopState.bool(user, "mobile_phone_verified"));
                return o;
            }
        });

        /*
         * getNotificationBadge (api2/notificationbadge?id_user=): the user's unread notifications
         * counted by type. Answer: {"success":1,"total_message":{"all":n,"update_pesanan":n,
         * "k24klik_point":n,"direct_messages":n}}, "all" being their sum. Unknown user: success 0.
         */
        server.get("api2/notificationbadge", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("id_user"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                JsonObject total = new JsonObject();
                total.addProperty("all", unread(state, user, null));
                for (String type : new String[]{"update_pesanan", "k24klik_point", "direct_messages"}) {
                    total.addProperty(type, unread(state, user, type));
                }
                JsonObject o = ShopServer.ok();
                o.add("total_message", total);
                return o;
            }
        });

        /*
         * saveFirebaseToken(user_id, token): stores the push token on the user (the last one
         * sent wins). Unknown user or an empty token: success 0.
         */
        server.post("api2/savefirebasetoken", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("user_id"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                String token = r.value("token", "");
                if (token.isEmpty()) return ShopServer.fail("Token kosong");
                user.addProperty("firebase_token", token);
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Token berhasil disimpan");
                return o;
            }
        });

        /*
         * postRating(id_user, source): records that the user was asked to rate the app, from
         * which source (e.g. "android"), in the list "ratings". Unknown user: success 0.
         */
        server.post("api2/rating", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("id_user"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                JsonObject rating = new JsonObject();
                rating.addProperty("user_id", user.get("user_id").getAsInt());
                rating.addProperty("source", r.value("source", ""));
                rating.addProperty("date", ShopState.now());
                state.list("ratings").add(rating);
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Terima kasih atas penilaian Anda");
                return o;
            }
        });
    }

    /** The latest version from the seed: {"version_name":"...","critical":bool}. */
    static JsonObject versionJson(ShopState state) {
        JsonObject v = state.object("version");
        JsonObject o = new JsonObject();
        o.addProperty("version_name", ShopState.str(v, "version_name", ""));
        o.addProperty("critical", ShopState.bool(v, "critical"));
        return o;
    }

    /** The user's unread notifications of the type, or of every type for null. */
    static int unread(ShopState state, JsonObject user, String type) {
        int n = 0;
        for (JsonObject note : state.findAll("notifications", "user_id", user.get("user_id").getAsString())) {
            if (!ShopState.bool(note, "read") && (type == null || type.equals(ShopState.str(note, "type", "")))) n++;
        }
        return n;
    }
}
