/*
 * Part of the stand-in for the shop's JSON server (see ShopServer): the calls of the app's start
 * and of its users — the API key, the start-up data (with the latest app version), login, the
 * notification badge, the push token and the rating event; the account's jobs: register, log in
 * by a one-time code sent to the phone, verify the phone, forgotten and changed passwords, the
 * profile's fields and the user's other addresses, and the FSoft outlet check.
 *
 * Users are stored with their password as the app sends it. A one-time code is kept in the list
 * "otp_codes" ({user_id, number, code, purpose, used, date}), where a test reads it as a user
 * reads the SMS; a number gets at most "otp_limit_per_day" codes a day (seed-account.json).
 * Reset links of forgotten passwords are kept in "password_resets" ({src, user_id, used}).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Locale;

class AccountCalls {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The profile fields that data[...] of api2/user/{id} and api/kk_{key}/user/{id} may change. */
    private static final String[] PROFILE_FIELDS = {"mobile_phone", "prefix", "address", "country_id", "province_id",
            "city_id", "district_id", "village", "zip_code", "latitude", "longitude", "name", "last_name", "gender", "birth_date"};

    /** The fields of an address as transaction/checkout/address/CheckoutAddress reads them. */
    private static final String[] ADDRESS_FIELDS = {"prefix", "name", "last_name", "mobile_phone", "country_id",
            "province_id", "city_id", "district_id", "village", "address", "zip_code", "latitude", "longitude"};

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
                return loginJson(user);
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
        /*
         * checkUsername (api2/checkusername?username=): whether a user has that e-mail (letter case
         * and surrounding spaces ignored). Answer: {"success":1,"exist":"1"|"0"}.
         */
        server.get("api2/checkusername", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject o = ShopServer.ok();
                o.addProperty("exist", byUsername(state, r.value("username", "")) != null ? "1" : "0");
                return o;
            }
        });

        /*
         * register / registerWithLatLng (api2/user, data[...]): a new user with the e-mail,
         * password, prefix, names, phone (unverified), birth date data[year]-data[month]-data[date]
         * and, when sent, the main address. A taken e-mail or an empty e-mail, password or name is
         * refused. Answer: {"success":1,"user_id":n,"message"}.
         */
        server.post("api2/user", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject data = data(r);
                String username = ShopState.str(data, "username", "").trim();
                if (username.isEmpty() || ShopState.str(data, "password", "").isEmpty() || ShopState.str(data, "name", "").trim().isEmpty()) {
                    return ShopServer.fail("Email, password dan nama harus diisi");
                }
                if (byUsername(state, username) != null) return ShopServer.fail("Email sudah terdaftar");
                int id = 0;
                for (JsonObject u : ShopState.objects(state.list("users"))) id = Math.max(id, u.get("user_id").getAsInt());
                JsonObject user = new JsonObject();
                user.addProperty("user_id", id + 1);
                user.addProperty("username", username);
                user.addProperty("password", ShopState.str(data, "password", ""));
                for (String f : PROFILE_FIELDS) {
                    if (data.has(f)) user.addProperty(f, ShopState.str(data, f, "").trim());
                }
                if (data.has("year")) {
                    user.addProperty("birth_date", ShopState.str(data, "year", "") + "-" + ShopState.str(data, "month", "") + "-" + ShopState.str(data, "date", ""));
                }
                user.addProperty("mobile_phone_verified", false);
                user.addProperty("referral_code", "");
                user.addProperty("point_balance", 0);
                state.list("users").add(user);
                JsonObject o = ShopServer.ok();
                o.addProperty("user_id", id + 1);
                o.addProperty("message", "Pendaftaran berhasil");
                return o;
            }
        });

        /*
         * checkPhoneNumber (api2/checkphonenumber?phone_number=): the users with that phone number
         * (written 08..., 628... or +628...). None: {"success":1,"exist":"0"}. Otherwise
         * {"success":1,"exist":"1","count_user":"n","chance_firebase":0,"chance_twilio":n,
         * "users":[{"user_id","username","name","last_name"}]}: this server sends every code by SMS
         * itself, so the client-side channel has no chance, and the SMS channel has the codes the
         * number may still get today.
         */
        server.get("api2/checkphonenumber", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                String number = phone(r.value("phone_number", ""));
                JsonArray users = new JsonArray();
                for (JsonObject u : ShopState.objects(state.list("users"))) {
                    if (!number.isEmpty() && phone(ShopState.str(u, "mobile_phone", "")).equals(number)) {
                        JsonObject item = new JsonObject();
                        item.addProperty("user_id", u.get("user_id").getAsInt());
                        for (String f : new String[]{"username", "name", "last_name"}) item.addProperty(f, ShopState.str(u, f, ""));
                        users.add(item);
                    }
                }
                JsonObject o = ShopServer.ok();
                o.addProperty("exist", users.size() > 0 ? "1" : "0");
                if (users.size() > 0) {
                    o.addProperty("count_user", String.valueOf(users.size()));
                    o.addProperty("chance_firebase", 0);
                    o.addProperty("chance_twilio", chance(state, number));
                    o.add("users", users);
                }
                return o;
            }
        });

        /*
         * otpLogin (api2/otplogin, user_id): sends a login code to the user's phone number (kept
         * in "otp_codes"). Unknown user, or no code left for the number today: refused.
         */
        server.post("api2/otplogin", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("user_id"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                return sendCode(state, user.get("user_id").getAsInt(), ShopState.str(user, "mobile_phone", ""), "login");
            }
        });

        /*
         * checkOTP (api2/checkotp, user_id, otp): the login code last sent to the user, if not
         * used yet, equals otp: it is used up and the user logged in, with the answer of login.
         * Otherwise refused, without user_id.
         */
        server.post("api2/checkotp", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("user_id"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                if (!useCode(state, r.value("user_id").trim(), "login", r.value("otp", ""))) {
                    return ShopServer.fail("Kode verifikasi salah");
                }
                return loginJson(user);
            }
        });

        /*
         * requestOtpTwilio (api2/verifynumber) and sendOTP (api2/sendotp), both user_id and number:
         * sends a code to the number for verify (kept in "otp_codes" under the user_id, 0 for one
         * without an app login). An empty number, or no code left for it today: refused.
         */
        ShopServer.Handler sendVerifyCode = new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                return sendCode(state, r.integer("user_id", 0), r.value("number", ""), "verify");
            }
        };
        server.post("api2/verifynumber", sendVerifyCode);
        server.post("api2/sendotp", sendVerifyCode);

        /*
         * verifyOtpTwilio (api2/verifyotp, user_id, otp, referral_code): the verify code last sent
         * under the user_id, if not used yet, equals otp. A referral code, when given, must be
         * another user's. Then the code is used up and, for a user, the number becomes the user's
         * verified number and the user gets a referral code of their own.
         * Answer: {"success":1,"message","referral_code"} (the code for a user only).
         */
        server.post("api2/verifyotp", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                String userId = r.value("user_id", "0").trim();
                JsonObject user = state.user(userId);
                String referral = r.value("referral_code", "").trim();
                JsonObject referrer = referral.isEmpty() ? null : state.find("users", "referral_code", referral);
                if (!referral.isEmpty() && (referrer == null || referrer == user)) return ShopServer.fail("Kode referral tidak ditemukan");
                JsonObject code = lastCode(state, userId, "verify");
                if (!useCode(state, userId, "verify", r.value("otp", ""))) return ShopServer.fail("Kode verifikasi salah");
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Nomor HP berhasil diverifikasi");
                if (user != null) {
                    user.addProperty("mobile_phone", ShopState.str(code, "number", ""));
                    user.addProperty("mobile_phone_verified", true);
                    if (ShopState.str(user, "referral_code", "").isEmpty()) {
                        String name = ShopState.str(user, "name", "").replaceAll("[^A-Za-z]", "").toUpperCase(Locale.US);
                        user.addProperty("referral_code", name.substring(0, Math.min(4, name.length())) + Integer.toString(100 + RANDOM.nextInt(900)));
                    }
                    if (referrer != null) user.addProperty("referred_by", referral);
                    o.addProperty("referral_code", ShopState.str(user, "referral_code", ""));
                }
                return o;
            }
        });

        /*
         * forgetPassword (api2/forgetpassword, email): a reset link for the user with that e-mail
         * (a new "src" in "password_resets"); unknown e-mail: refused.
         */
        server.post("api2/forgetpassword", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = byUsername(state, r.value("email", ""));
                if (user == null) return ShopServer.fail("Email tidak terdaftar");
                StringBuilder src = new StringBuilder();
                for (int i = 0; i < 16; i++) src.append(String.format("%02x", RANDOM.nextInt(256)));
                JsonObject reset = new JsonObject();
                reset.addProperty("src", src.toString());
                reset.addProperty("user_id", user.get("user_id").getAsInt());
                reset.addProperty("used", false);
                reset.addProperty("date", ShopState.now());
                state.list("password_resets").add(reset);
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Link reset password telah dikirim ke " + ShopState.str(user, "username", ""));
                return o;
            }
        });

        /*
         * resetPassword from the e-mail link (api2/resetPasswordFromEmail, src, new_password,
         * new_password_repeat): an unused link's user gets the new password and the link is used
         * up. An unknown or used link, an empty password or a repeat that differs: refused.
         */
        server.post("api2/resetPasswordFromEmail", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject reset = state.find("password_resets", "src", r.value("src", ""));
                if (reset == null || ShopState.bool(reset, "used")) return ShopServer.fail("Link reset password tidak berlaku");
                String password = r.value("new_password", "");
                if (password.isEmpty()) return ShopServer.fail("Password baru harus diisi");
                if (!password.equals(r.value("new_password_repeat", ""))) return ShopServer.fail("Konfirmasi password tidak sama");
                state.user(reset.get("user_id").getAsString()).addProperty("password", password);
                reset.addProperty("used", true);
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Password berhasil diubah");
                return o;
            }
        });

        /*
         * changePassword (api2/password/{id}, old_password, new_password): with the right old
         * password the new one is stored; a wrong old password is refused with the message
         * "forbidden", which the app shows as its own text. Answer: {"success":1,"data":<the
         * password as stored>}.
         */
        server.post("api2/password/{id}", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("id"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                if (!ShopState.str(user, "password", "").equals(r.value("old_password", ""))) return ShopServer.fail("forbidden");
                return setPassword(user, r.value("new_password", ""));
            }
        });

        /*
         * resetPassword (api2/resetpassword/{id}, new_password): after a login by a forgotten-
         * password code, the new password is stored without the old one. Answer as changePassword.
         */
        server.post("api2/resetpassword/{id}", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("id"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                return setPassword(user, r.value("new_password", ""));
            }
        });

        /*
         * profilUpdate, profilChangeAddressNote, profilUpdateAlamat (api2/user/{id}, data[...]):
         * the user's fields that were sent change; a new phone number is unverified.
         */
        server.post("api2/user/{id}", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                return updateProfile(state.user(r.value("id")), data(r));
            }
        });

        /*
         * profilUpdateName, -LastName, -Gender, -BirthDate (api/kk_{api_key}/user/{id},
         * data[...]): as api2/user/{id}, with the key in the path, which must be one this server
         * issued. A gender is "male" or "female", a birth date yyyy-MM-dd, else refused.
         */
        server.post("api/kk_{api_key}/user/{id}", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                if (!state.isIssuedKey("kk_" + r.value("api_key"))) return ShopServer.fail("Unauthorized");
                JsonObject data = data(r);
                if (data.has("gender") && !ShopState.str(data, "gender", "").matches("male|female")) return ShopServer.fail("Jenis kelamin tidak dikenal");
                if (data.has("birth_date") && !ShopState.str(data, "birth_date", "").matches("\\d{4}-\\d{2}-\\d{2}")) return ShopServer.fail("Tanggal lahir tidak valid");
                return updateProfile(state.user(r.value("id")), data);
            }
        });

        /*
         * getAddressList (api2/address/{id}): the user's other addresses ("addresses" of the
         * state), oldest first. Answer: {"success":1,"data":[CheckoutAddress]}; unknown user:
         * refused.
         */
        server.get("api2/address/{id}", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("id"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                JsonArray data = new JsonArray();
                for (JsonObject a : state.findAll("addresses", "user_id", user.get("user_id").getAsString())) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", a.get("id").getAsInt());
                    for (String f : ADDRESS_FIELDS) {
                        if (f.equals("latitude") || f.equals("longitude")) item.addProperty(f, ShopState.num(a, f, 0));
                        else item.addProperty(f, ShopState.str(a, f, ""));
                    }
                    data.add(item);
                }
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * profilAddAddress (api2/addAddress, data[user_id] and the address): a new address of the
         * user. Unknown user, no receiver name or no address text: refused.
         * Answer: {"success":1,"id":<the new address's id>}.
         */
        server.post("api2/addAddress", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject data = data(r);
                JsonObject user = state.user(ShopState.str(data, "user_id", null));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                if (ShopState.str(data, "name", "").trim().isEmpty() || ShopState.str(data, "address", "").trim().isEmpty()) {
                    return ShopServer.fail("Nama penerima dan alamat harus diisi");
                }
                int id = 0;
                for (JsonObject a : ShopState.objects(state.list("addresses"))) id = Math.max(id, a.get("id").getAsInt());
                JsonObject address = new JsonObject();
                address.addProperty("id", id + 1);
                address.addProperty("user_id", user.get("user_id").getAsInt());
                copyAddress(data, address);
                state.list("addresses").add(address);
                JsonObject o = ShopServer.ok();
                o.addProperty("id", id + 1);
                return o;
            }
        });

        /*
         * profilChangeAddress (api2/changeAddress, data[id] and the fields to change): the
         * address's fields that were sent change. Unknown address: refused.
         */
        server.post("api2/changeAddress", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject data = data(r);
                JsonObject address = state.find("addresses", "id", ShopState.str(data, "id", null));
                if (address == null) return ShopServer.fail("Alamat tidak ditemukan");
                copyAddress(data, address);
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Alamat berhasil diubah");
                return o;
            }
        });

        /*
         * profilDeleteAddress (api2/deleteAddress, address_id): the address is removed. Unknown
         * address: refused.
         */
        server.post("api2/deleteAddress", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject address = state.find("addresses", "id", r.value("address_id"));
                if (address == null) return ShopServer.fail("Alamat tidak ditemukan");
                state.list("addresses").remove(address);
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Alamat berhasil dihapus");
                return o;
            }
        });

        /*
         * checkUserFSoft (api2/checkUserFSoft, mobile_phone): the FSoft outlet user with that phone
         * number ("fsoft_users" of the state). Answer: {"success":1,"data":{"status":"sukses",
         * "kode","nama"}}, or {"success":1,"data":{"status":"gagal"}} for an unknown number.
         */
        server.post("api2/checkUserFSoft", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                String number = phone(r.value("mobile_phone", ""));
                JsonObject data = new JsonObject();
                data.addProperty("status", "gagal");
                for (JsonObject u : ShopState.objects(state.list("fsoft_users"))) {
                    if (!number.isEmpty() && phone(ShopState.str(u, "mobile_phone", "")).equals(number)) {
                        data.addProperty("status", "sukses");
                        data.addProperty("kode", ShopState.str(u, "kode", ""));
                        data.addProperty("nama", ShopState.str(u, "nama", ""));
                    }
                }
                JsonObject o = ShopServer.ok();
                o.add("data", data);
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
    /** The user as login and checkOTP answer it: user_id, username, names, phone... ("" for none). */
    static JsonObject loginJson(JsonObject user) {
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

    /** The user whose e-mail equals the one given, letter case and surrounding spaces ignored. */
    static JsonObject byUsername(ShopState state, String username) {
        String name = username.trim().toLowerCase(Locale.US);
        if (name.isEmpty()) return null;
        for (JsonObject u : ShopState.objects(state.list("users"))) {
            if (ShopState.str(u, "username", "").toLowerCase(Locale.US).equals(name)) return u;
        }
        return null;
    }

    /** The data[...] values of the request as one object. */
    private static JsonObject data(ApiRequest r) {
        JsonElement data = r.tree().get("data");
        return data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
    }

    /** A phone number in one form: its digits, with 62 at the start written as 0. */
    static String phone(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return digits.startsWith("62") ? "0" + digits.substring(2) : digits;
    }

    /** The codes the number may still get today. */
    private static int chance(ShopState state, String number) {
        int sent = 0;
        String today = ShopState.now().substring(0, 10);
        for (JsonObject c : ShopState.objects(state.list("otp_codes"))) {
            if (ShopState.str(c, "number", "").equals(number) && ShopState.str(c, "date", "").startsWith(today)) sent++;
        }
        return Math.max(0, (int) ShopState.num(state.data(), "otp_limit_per_day", 3) - sent);
    }

    /** Sends a new six-digit code to the number for the purpose, when the number has a chance left. */
    private static JsonObject sendCode(ShopState state, int userId, String number, String purpose) {
        String to = phone(number);
        if (to.isEmpty()) return ShopServer.fail("Nomor HP harus diisi");
        if (chance(state, to) <= 0) return ShopServer.fail("Batas pengiriman kode hari ini sudah habis");
        JsonObject code = new JsonObject();
        code.addProperty("user_id", userId);
        code.addProperty("number", to);
        code.addProperty("code", String.format("%06d", RANDOM.nextInt(1000000)));
        code.addProperty("purpose", purpose);
        code.addProperty("used", false);
        code.addProperty("date", ShopState.now());
        state.list("otp_codes").add(code);
        JsonObject o = ShopServer.ok();
        o.addProperty("message", "Kode verifikasi telah dikirim ke " + to);
        return o;
    }

    /** The code last sent under the user id for the purpose, or null. */
    private static JsonObject lastCode(ShopState state, String userId, String purpose) {
        JsonObject last = null;
        for (JsonObject c : state.findAll("otp_codes", "user_id", userId)) {
            if (ShopState.str(c, "purpose", "").equals(purpose)) last = c;
        }
        return last;
    }

    /** True, and the code used up, when the last code sent under the user id is unused and equals the one given. */
    private static boolean useCode(ShopState state, String userId, String purpose, String given) {
        JsonObject code = lastCode(state, userId, purpose);
        if (code == null || ShopState.bool(code, "used") || !ShopState.str(code, "code", "").equals(given.trim())) return false;
        code.addProperty("used", true);
        return true;
    }

    private static JsonObject setPassword(JsonObject user, String password) {
        if (password.isEmpty()) return ShopServer.fail("Password baru harus diisi");
        user.addProperty("password", password);
        JsonObject o = ShopServer.ok();
        o.addProperty("message", "Password berhasil diubah");
        o.addProperty("data", password);
        return o;
    }

    /** Stores the profile fields sent; a changed phone number is no longer verified. */
    private static JsonObject updateProfile(JsonObject user, JsonObject data) {
        if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
        if (data.size() == 0) return ShopServer.fail("Tidak ada data yang diubah");
        for (String f : PROFILE_FIELDS) {
            if (!data.has(f)) continue;
            if (f.equals("mobile_phone") && !phone(ShopState.str(data, f, "")).equals(phone(ShopState.str(user, f, "")))) {
                user.addProperty("mobile_phone_verified", false);
            }
            user.addProperty(f, ShopState.str(data, f, "").trim());
        }
        JsonObject o = ShopServer.ok();
        o.addProperty("message", "Profil berhasil diubah");
        return o;
    }

    /** Copies the address fields that were sent. */
    private static void copyAddress(JsonObject data, JsonObject address) {
        for (String f : ADDRESS_FIELDS) {
            if (!data.has(f)) continue;
            if (f.equals("latitude") || f.equals("longitude")) address.addProperty(f, ShopState.num(data, f, 0));
            else address.addProperty(f, ShopState.str(data, f, "").trim());
        }
    }
}
