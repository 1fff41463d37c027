/*
 * Part of the stand-in for the shop's JSON server (see ShopServer): checkout and payment — the ways
 * to receive the goods at an address, the payment methods for a cart, the payment discount, the
 * vouchers, placing the order (which goes into the state's "orders" list in the shape
 * OrderCalls.transactionJson reads), changing an unpaid order's payment, the pay-again address, the
 * bank accounts, and the payment services' own calls (DANA, Midtrans, DOKU, Bebasbayar), which
 * always answer unpaid: an order stays waiting for payment. Also the product request.
 *
 * Rules it computes with (seed-checkout.json holds their numbers under "checkout_rules"):
 * - distances are straight-line (haversine) km from the address to an outlet;
 * - pickup at a pharmacy needs an outlet within pickup_km; delivery within one hour an outlet
 *   within one_hour_km (cost one_hour_base + one_hour_per_km per started km); same-day delivery
 *   an outlet in the address's city (flat langsung_cost); a parcel goes anywhere (paket_cost, the
 *   express one paket_express_cost) and may get packing kayu (packing_kayu_cost) when the cart holds
 *   a liquid in a bottle;
 * - a line costs the product's price here, not the price the app sends; a promo price holds for
 *   at most promo_max_qty of a product: with more, the order is priced without promo
 *   (force_price_without_promo);
 * - COD only for the shipping methods its record lists and up to max_cod; points are the user's
 *   point_balance.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class CheckoutCalls {

    static final String AMBIL = "AMBIL DI APOTEK", ONE_HOUR = "UNDER ONE HOUR", LANGSUNG = "LANGSUNG",
            PAKET = "PAKET", PAKET_EKSPRES = "PAKET EKSPRES";

    static void register(ShopServer server) {

        /*
         * checkoutNewShipping (troli[i][id|qty], address[city_id|latitude|longitude]): the ways to
         * receive the goods at that address, by category, each active or not with the reasons, its
         * cost, the nearest outlet for a pickup, the outlet that serves a delivery (delivery_source,
         * its id) and the packing kayu offer.
         */
        server.post("api2/checkoutNewShipping", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject tree = r.tree();
                JsonObject address = tree.has("address") ? tree.getAsJsonObject("address") : new JsonObject();
                if (!address.has("latitude")) return ShopServer.fail("Alamat belum memiliki lokasi pada peta");
                return shippingAnswer(state, ShopState.str(address, "city_id", ""), ShopState.num(address, "latitude", 0),
                        ShopState.num(address, "longitude", 0), lines(state, tree.get("troli"), false));
            }
        });

        /*
         * chooseNewShipping (order_code): the same ways for an unpaid order, from its receiver's
         * place and its lines.
         */
        server.get("api2/chooseNewShipping", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = unpaidOrder(state, r.value("order_code"));
                if (order == null) return ShopServer.fail("Pesanan tidak ditemukan atau sudah dibayar");
                JsonObject receiver = receiver(state, order);
                return shippingAnswer(state, ShopState.str(receiver, "city_id", ""), ShopState.num(receiver, "latitude", 0),
                        ShopState.num(receiver, "longitude", 0), order.getAsJsonArray("items"));
            }
        });

        /*
         * checkoutNewPayment (troli, address, shipping_method, user_id): the subtotal at this
         * server's prices, the user's points, the COD shipping cost and each payment method with
         * whether it can be used with this shipping and total.
         */
        server.post("api2/checkoutNewPayment", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject tree = r.tree();
                JsonArray lines = lines(state, tree.get("troli"), withoutPromo(r));
                if (lines.size() == 0) return ShopServer.fail("Troli kosong");
                JsonObject address = tree.has("address") ? tree.getAsJsonObject("address") : new JsonObject();
                String shipping = r.value("shipping_method", "");
                double cost = shippingCost(state, shipping, ShopState.num(address, "latitude", 0), ShopState.num(address, "longitude", 0));
                return paymentAnswer(state, state.user(r.value("user_id")), lines, shipping, cost, null);
            }
        });

        /*
         * chooseNewPayment (order_code, shipping_method): the same for an unpaid order; its
         * current method comes back as last_payment.
         */
        server.get("api2/chooseNewPayment", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = unpaidOrder(state, r.value("order_code"));
                if (order == null) return ShopServer.fail("Pesanan tidak ditemukan atau sudah dibayar");
                JsonObject receiver = receiver(state, order);
                String shipping = r.value("shipping_method", ShopState.str(order, "shipping_method", ""));
                double cost = shippingCost(state, shipping, ShopState.num(receiver, "latitude", 0), ShopState.num(receiver, "longitude", 0));
                return paymentAnswer(state, state.user(ShopState.str(order, "user_id", null)), order.getAsJsonArray("items"),
                        shipping, cost, ShopState.str(order, "payment_method", null));
            }
        });

        /*
         * postChoosePaymentData (order_code, payment_method, shipping_method, shipping_costs,
         * packing_kayu, outletapotek base64, type_paket): stores the new payment and shipping of an
         * unpaid order, which stays unpaid. A virtual account gets its number and expiry.
         */
        server.post("api2/choosepayment", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = unpaidOrder(state, r.value("order_code"));
                if (order == null) return ShopServer.fail("Pesanan tidak ditemukan atau sudah dibayar");
                JsonObject method = state.find("payment_methods", "metode", r.value("payment_method"));
                if (method == null || !ShopState.bool(method, "active")) return ShopServer.fail("Metode pembayaran tidak tersedia");
                order.addProperty("payment_method", r.value("payment_method"));
                order.addProperty("shipping_method", r.value("shipping_method", ShopState.str(order, "shipping_method", "")));
                double cost = number(r.value("shipping_costs"), -1);
                if (cost >= 0) order.addProperty("shipping_cost", cost);
                else order.remove("shipping_cost");
                order.addProperty("packing_kayu", number(r.value("packing_kayu"), 0));
                String outlet = decode(r.value("outletapotek"));
                if (outlet != null) order.addProperty("outlet_id", outlet);
                if (r.value("type_paket") != null) order.addProperty("type_paket", r.value("type_paket"));
                order.addProperty("biaya_admin", adminFee(method, beforeAdmin(state, order)));
                JsonObject o = ShopServer.ok();
                addPaymentFields(state, o, order);
                return o;
            }
        });

        /*
         * postPotonganPayment (metodePembayaran, metodePengiriman, items[i][id|qty], user_id):
         * the discount the payment method gives (its "potongan" rule: percent of the subtotal, up
         * to a maximum, from a minimum subtotal) and the subtotal at this server's prices.
         */
        server.post("api2/potonganpayment", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonArray lines = lines(state, r.tree().get("items"), withoutPromo(r));
                double subtotal = subtotal(lines);
                double potongan = potongan(state, r.value("metodePembayaran"), subtotal);
                JsonObject o = ShopServer.ok();
                o.addProperty("ada", potongan > 0 ? "1" : "0");
                if (potongan > 0) o.addProperty("potongan", potongan);
                o.addProperty("subtotal", subtotal);
                return o;
            }
        });

        /*
         * voucher (voucher, subtotal, troli[i][id|qty], email, login): checks a code against its rules —
         * known, active, not expired, the owner's if it has one, subtotal at least min_purchase —
         * and answers status "oke" with jenis "voucher" and the discount (a percent one up to
         * max_discount), or status "gagal" with the reason in voucher_fail_message.
         */
        server.post("api2/voucher", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = "1".equals(r.value("login")) ? state.find("users", "username", r.value("email")) : null;
                // the subtotal the order will be charged, as the confirm screen knows it
                double subtotal = number(r.value("subtotal"), subtotal(lines(state, r.tree().get("troli"), false)));
                String fail = null;
                JsonObject v = state.find("vouchers", "code", r.value("voucher", "").trim().toUpperCase());
                double discount = 0;
                if (v == null || !ShopState.bool(v, "active")) fail = "Kode voucher tidak ditemukan";
                else if (!usable(v)) fail = "Masa berlaku voucher sudah habis";
                else if (ShopState.str(v, "user_id", null) != null
                        && (user == null || !ShopState.str(v, "user_id", "").equals(ShopState.str(user, "user_id", "")))) fail = "Voucher ini bukan milik Anda";
                else if (subtotal < ShopState.num(v, "min_purchase", 0))
                    fail = "Minimal belanja untuk voucher ini Rp " + String.format(Locale.US, "%,d", ShopState.integer(v, "min_purchase", 0)).replace(',', '.');
                else discount = voucherDiscount(v, subtotal);
                JsonObject o = ShopServer.ok();
                o.addProperty("status", fail == null ? "oke" : "not oke");
                o.addProperty("jenis", "voucher");
                o.addProperty("biaya", discount);
                o.addProperty("fix_price", "0");
                if (fail != null) o.addProperty("voucher_fail_message", fail);
                return o;
            }
        });

        /*
         * postCheckout, form or multipart (model[...], items[i][id|qty], shipping_cost,
         * packing_kayu, voucher, k24klikpoint[use], outletapotek, delivery_source, notes,
         * kuitansi_nama, kuitansi_include_ongkir, pengirim[...] for a guest, with_resep + file):
         * places the order, at the pickup's outlet or else the delivery's. The lines cost this
         * server's prices; the voucher and the payment discount are checked again here; points pay
         * what they can (whole hundreds) and leave the user's balance. A guest becomes a user (the
         * username must be new). The order waits for payment (COD: being processed; paid in full by
         * points: paid). Answer: order_code, user_id, total_price, and what the payment needs (VA
         * number and expiry, DANA page, web gateway page).
         */
        server.post("api2/checkout", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                return checkout(state, r);
            }
        });

        /*
         * sendSmartTrigger (order_code): notes that the order's reminder was asked for.
         */
        server.post("api2/sendSmartTrigger", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = state.find("orders", "order_code", r.value("order_code"));
                if (order == null) return ShopServer.fail("Pesanan tidak ditemukan");
                order.addProperty("smart_trigger", ShopState.now());
                return ShopServer.ok();
            }
        });

        /*
         * listOutletADA (latitude, longitude, items[i][id|qty]): the outlets within pickup_km of
         * the place, nearest first, with their distance in km ("1.2"; the app adds " KM").
         */
        server.post("api2/listOutletADA", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                double lat = number(r.value("latitude"), 0), lng = number(r.value("longitude"), 0);
                JsonArray data = new JsonArray();
                for (JsonObject outlet : outletsByDistance(state, lat, lng)) {
                    double km = km(outlet, lat, lng);
                    if (km > rule(state, "pickup_km")) break;
                    JsonObject o = new JsonObject();
                    o.addProperty("id", ShopState.integer(outlet, "id", 0));
                    o.addProperty("name", ShopState.str(outlet, "name", ""));
                    o.addProperty("address", ShopState.str(outlet, "address", ""));
                    o.addProperty("distance", String.format(Locale.US, "%.1f", km));
                    data.add(o);
                }
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * getRepay (api2/ulangpembayaran?order_code=): the web gateway page to pay an unpaid order
         * again; a paid order is refused.
         */
        server.get("api2/ulangpembayaran", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = unpaidOrder(state, r.value("order_code"));
                if (order == null) return ShopServer.fail("Pesanan tidak ditemukan atau sudah dibayar");
                JsonObject o = ShopServer.ok();
                gateway(state, o, order);
                return o;
            }
        });

        /*
         * danaPayment (order_code): DANA's stand-in. The order is never paid there, so the answer
         * is payment_success false and the DANA page of the order to pay on.
         */
        server.post("api2/danaPayment", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = state.find("orders", "order_code", r.value("order_code"));
                if (order == null) return ShopServer.fail("Pesanan tidak ditemukan");
                JsonObject o = ShopServer.ok();
                o.addProperty("payment_success", false);
                o.addProperty("dana_checkout_url", state.baseUrl + "dana/checkout/" + ShopState.str(order, "order_code", ""));
                return o;
            }
        });

        /*
         * midtransToken / midtransQrCode (order_code): Midtrans' stand-in: a token for the unpaid
         * order, and the QR code link kept on it. Nothing is ever paid.
         */
        server.post("api2/midtransToken", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = unpaidOrder(state, r.value("order_code"));
                if (order == null) return ShopServer.fail("Pesanan tidak ditemukan atau sudah dibayar");
                JsonObject o = ShopServer.ok();
                o.addProperty("token", "mt-" + ShopState.str(order, "order_code", ""));
                o.addProperty("payment_success", false);
                return o;
            }
        });
        server.post("api2/midtransQrCode", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = unpaidOrder(state, r.value("order_code"));
                if (order == null) return ShopServer.fail("Pesanan tidak ditemukan atau sudah dibayar");
                order.addProperty("qr_code_link", r.value("qr_code_link", ""));
                return ShopServer.ok();
            }
        });

        /*
         * postBebasBayar (order_code, user_id, mobile_phone, payment_code + one action flag):
         * Bebasbayar's stand-in. Load: the order's reference, phone and data. request_order_reff:
         * a new reference. change_mobile_phone: a phone of 10-13 digits replaces the order's.
         * submit_payment_code: no code is ever valid here, so the order stays unpaid.
         */
        server.post("api2/bebasbayar", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = state.find("orders", "order_code", r.value("order_code"));
                if (order == null || !ShopState.str(order, "user_id", "").equals(r.value("user_id", "")))
                    return ShopServer.fail("Pesanan tidak ditemukan");
                JsonObject o = ShopServer.ok();
                if (!order.has("order_reff")) order.addProperty("order_reff", "BB" + ShopState.str(order, "id", "") + "1");
                if (r.has("request_order_reff")) {
                    String reff = ShopState.str(order, "order_reff", "");
                    order.addProperty("order_reff", reff.substring(0, reff.length() - 1) + (char) (reff.charAt(reff.length() - 1) + 1));
                    o.addProperty("action_success", "1");
                    o.addProperty("message", "Kode bayar baru dikirim ke " + ShopState.str(order, "bebasbayar_phone", ShopState.str(receiver(state, order), "mobile_phone", "")));
                } else if (r.has("change_mobile_phone")) {
                    boolean valid = r.value("mobile_phone", "").matches("0[0-9]{9,12}");
                    if (valid) order.addProperty("bebasbayar_phone", r.value("mobile_phone"));
                    o.addProperty("action_success", valid ? "1" : "0");
                    o.addProperty("message", valid ? "Nomor HP diganti dan kode bayar dikirim ulang" : "Nomor HP tidak valid");
                } else if (r.has("submit_payment_code")) {
                    o.addProperty("action_success", "0");
                    o.addProperty("message", "Pembayaran belum diterima");
                }
                o.addProperty("order_reff", ShopState.str(order, "order_reff", ""));
                o.addProperty("mobile_phone", ShopState.str(order, "bebasbayar_phone", ShopState.str(receiver(state, order), "mobile_phone", "")));
                o.addProperty("is_paid", ShopState.integer(order, "cart_status_id", 1) == 2);
                o.add("transaction_data", OrderCalls.transactionJson(state, order));
                return o;
            }
        });

        /*
         * The DOKU calls (wallet, credit card, the special cards, ATM, Mandiri Clickpay): DOKU's
         * stand-in. The order is never paid there: each answers res_response_code "5511" with
         * the order still waiting; the ATM call gives the order a payment code to pay at an ATM.
         */
        ShopServer.Handler doku = new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                String code = r.value("doku_invoice_no", r.value("trans_id", r.value("invoice_no")));
                JsonObject order = state.find("orders", "order_code", code);
                if (order == null) return ShopServer.fail("Pesanan tidak ditemukan");
                JsonObject o = ShopServer.ok();
                o.addProperty("res_response_code", "5511");
                o.addProperty("res_response_msg", "Pembayaran belum diterima");
                if (r.path.equalsIgnoreCase("Doku/bayarATM")) {
                    o.addProperty("payment_code", "8856" + ShopState.str(order, "id", ""));
                }
                return o;
            }
        };
        server.post("doku/dokuWallet", doku);
        server.post("doku/kartuKredit", doku);
        server.post("Doku/bayarATM", doku);
        server.post("Doku/MandiriClickpay", doku);
        server.post("Doku/{method}", doku);

        /*
         * requestProduct (multipart: user_id, product_id, qty, data[...] address, file): records a
         * request for a product that is not available, as an order with is_request_product, and
         * answers its order_code. The quantity must be above 0.
         */
        server.post("api2/requestproduct", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject p = state.product(r.value("product_id"));
                int qty = r.integer("qty", 0);
                if (p == null) return ShopServer.fail("Produk tidak ditemukan");
                if (qty <= 0) return ShopServer.fail("Jumlah harus lebih dari 0");
                JsonObject order = newOrder(state, r.value("user_id", ""));
                JsonArray items = new JsonArray();
                JsonObject item = new JsonObject();
                item.addProperty("product_id", ShopState.integer(p, "id", 0));
                item.addProperty("qty", qty);
                item.addProperty("price", ShopState.num(p, "price", 0));
                items.add(item);
                order.add("items", items);
                order.addProperty("is_request_product", true);
                order.addProperty("cart_status_id", 14);
                JsonObject data = r.tree().has("data") ? r.tree().getAsJsonObject("data") : null;
                if (data != null && data.has("name")) order.add("receiver", data);
                if (r.file("file") != null) order.addProperty("photo", r.file("file").fileName);
                JsonObject o = ShopServer.ok();
                o.addProperty("order_code", ShopState.str(order, "order_code", ""));
                return o;
            }
        });

    }

    // ---- shipping

    static double rule(ShopState state, String name) {
        return ShopState.num(state.object("checkout_rules"), name, 0);
    }

    static double km(JsonObject outlet, double lat, double lng) {
        double la1 = Math.toRadians(lat), la2 = Math.toRadians(ShopState.num(outlet, "latitude", 0));
        double dLa = la2 - la1, dLo = Math.toRadians(ShopState.num(outlet, "longitude", 0) - lng);
        double a = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static List<JsonObject> outletsByDistance(final ShopState state, final double lat, final double lng) {
        List<JsonObject> outlets = ShopState.objects(state.list("outlets"));
        outlets.sort((a, b) -> Double.compare(km(a, lat, lng), km(b, lat, lng)));
        return outlets;
    }

    /** The cost of a shipping method to this place; -1 when the method cannot reach it. */
    static double shippingCost(ShopState state, String metode, double lat, double lng) {
        List<JsonObject> outlets = outletsByDistance(state, lat, lng);
        double nearest = outlets.isEmpty() ? Double.MAX_VALUE : km(outlets.get(0), lat, lng);
        if (AMBIL.equals(metode)) return nearest <= rule(state, "pickup_km") ? 0 : -1;
        if (ONE_HOUR.equals(metode)) {
            return nearest <= rule(state, "one_hour_km") ? rule(state, "one_hour_base") + rule(state, "one_hour_per_km") * Math.ceil(nearest) : -1;
        }
        if (LANGSUNG.equals(metode)) return nearest <= rule(state, "pickup_km") ? rule(state, "langsung_cost") : -1;
        if (PAKET_EKSPRES.equals(metode)) return rule(state, "paket_express_cost");
        return rule(state, "paket_cost");
    }

    static JsonObject shippingAnswer(ShopState state, String cityId, double lat, double lng, JsonArray lines) {
        List<JsonObject> outlets = outletsByDistance(state, lat, lng);
        JsonObject nearest = outlets.isEmpty() ? null : outlets.get(0);
        boolean sameCity = false;
        for (JsonObject outlet : outlets) if (ShopState.str(outlet, "city_id", "").equals(cityId)) sameCity = true;
        boolean resep = false, liquid = false, force = false;
        for (JsonElement e : lines) {
            JsonObject p = state.product(ShopState.str(e.getAsJsonObject(), "product_id", null));
            force |= ShopState.isPromo(p) && ShopState.num(e.getAsJsonObject(), "qty", 0) > rule(state, "promo_max_qty");
            resep |= ShopState.bool(p, "resep");
            liquid |= "Botol".equals(ShopState.str(p, "satuan", "")) && ShopState.str(p, "kemasan", "").endsWith(" ml");
        }

        JsonArray shipping = new JsonArray();
        JsonObject ambil = category("Ambil di Apotek");
        double cost = shippingCost(state, AMBIL, lat, lng);
        method(ambil, AMBIL, AMBIL, "Ambil di Apotek", 0, cost < 0 ? "Tidak ada apotek dalam " + (int) rule(state, "pickup_km") + " km dari alamat" : null);
        shipping.add(ambil);

        JsonObject antar = category("Diantar Kurir Apotek");
        cost = shippingCost(state, ONE_HOUR, lat, lng);
        method(antar, "ANTAR", ONE_HOUR, "Antar 1 Jam", cost, cost < 0 ? "Jarak ke apotek terdekat lebih dari " + (int) rule(state, "one_hour_km") + " km"
                : resep ? "Obat dengan resep tidak dapat diantar 1 jam" : null);
        cost = shippingCost(state, LANGSUNG, lat, lng);
        method(antar, "ANTAR", LANGSUNG, "Antar Hari Ini", cost, cost < 0 || !sameCity ? "Tidak ada apotek di kota alamat" : null);
        shipping.add(antar);

        JsonObject paket = category("Kirim Paket");
        method(paket, PAKET, PAKET, "Paket Reguler", shippingCost(state, PAKET, lat, lng), null);
        method(paket, PAKET, PAKET_EKSPRES, "Paket Ekspres", shippingCost(state, PAKET_EKSPRES, lat, lng), null);
        shipping.add(paket);

        JsonObject o = ShopServer.ok();
        o.add("shipping", shipping);
        if (nearest != null && km(nearest, lat, lng) <= rule(state, "pickup_km")) {
            JsonObject outlet = new JsonObject();
            outlet.addProperty("id", ShopState.str(nearest, "id", ""));
            outlet.addProperty("name", ShopState.str(nearest, "name", ""));
            outlet.addProperty("address", ShopState.str(nearest, "address", ""));
            o.add("outlet", outlet);
        }
        if (nearest != null) {
            o.addProperty("delivery_source", ShopState.str(nearest, "id", ""));
            o.addProperty("delivery_source_type", "outlet");
        }
        JsonObject packing = new JsonObject();
        packing.addProperty("harga", rule(state, "packing_kayu_cost"));
        packing.addProperty("isBotol", liquid ? 1 : 0);
        o.add("packingkayu", packing);
        o.addProperty("force_price_without_promo", force);
        return o;
    }

    private static JsonObject category(String header) {
        JsonObject c = new JsonObject();
        c.addProperty("header", header);
        c.add("methods", new JsonArray());
        return c;
    }

    private static void method(JsonObject category, String cat, String metode, String name, double price, String reason) {
        JsonObject m = new JsonObject();
        m.addProperty("active", reason == null);
        m.addProperty("category", cat);
        m.addProperty("metode", metode);
        m.addProperty("name", name);
        m.addProperty("price", Math.max(0, price));
        JsonArray message = new JsonArray();
        if (reason != null) message.add(reason);
        m.add("message", message);
        category.getAsJsonArray("methods").add(m);
    }

    // ---- cart lines and sums

    /**
     * The cart lines the app sent (troli / items, an object by index or a list), each as
     * {"product_id","qty","price"} at this server's price; unknown products are left out.
     */
    static JsonArray lines(ShopState state, JsonElement sent, boolean withoutPromo) {
        JsonArray lines = new JsonArray();
        if (sent == null) return lines;
        List<JsonElement> entries = new ArrayList<>();
        if (sent.isJsonArray()) for (JsonElement e : sent.getAsJsonArray()) entries.add(e);
        else for (String k : sent.getAsJsonObject().keySet()) entries.add(sent.getAsJsonObject().get(k));
        for (JsonElement e : entries) {
            JsonObject item = e.getAsJsonObject();
            JsonObject p = state.product(ShopState.str(item, "id", null));
            if (p == null) continue;
            JsonObject line = new JsonObject();
            line.addProperty("product_id", ShopState.integer(p, "id", 0));
            line.addProperty("qty", (int) number(ShopState.str(item, "qty", "0"), 0));
            line.addProperty("price", withoutPromo && ShopState.isPromo(p) ? ShopState.num(p, "old_price", 0) : ShopState.num(p, "price", 0));
            lines.add(line);
        }
        return lines;
    }

    /** Sent by the app once checkoutNewShipping asked for prices without promo. */
    static boolean withoutPromo(ApiRequest r) {
        return "true".equals(r.value("force_price_without_promo"));
    }

    static double subtotal(JsonArray lines) {
        double sum = 0;
        for (JsonElement e : lines) sum += ShopState.num(e.getAsJsonObject(), "price", 0) * ShopState.num(e.getAsJsonObject(), "qty", 0);
        return sum;
    }

    static double potongan(ShopState state, String metode, double subtotal) {
        JsonObject method = state.find("payment_methods", "metode", metode);
        if (method == null || !method.has("potongan")) return 0;
        JsonObject rule = method.getAsJsonObject("potongan");
        if (subtotal < ShopState.num(rule, "min_subtotal", 0)) return 0;
        return Math.min(ShopState.num(rule, "max", Double.MAX_VALUE), Math.floor(subtotal * ShopState.num(rule, "persen", 0) / 100));
    }

    static boolean usable(JsonObject voucher) {
        return ShopState.bool(voucher, "active") && ShopState.date(ShopState.str(voucher, "masa_berlaku", "")).after(new Date());
    }

    static double voucherDiscount(JsonObject v, double subtotal) {
        if ("persen".equals(ShopState.str(v, "type", ""))) {
            return Math.min(ShopState.num(v, "max_discount", Double.MAX_VALUE), Math.floor(subtotal * ShopState.num(v, "value", 0) / 100));
        }
        return ShopState.num(v, "value", 0);
    }

    static double adminFee(JsonObject method, double total) {
        JsonObject fee = method != null && method.has("biaya_admin") ? method.getAsJsonObject("biaya_admin") : null;
        if (fee == null) return 0;
        // as the app estimates it: "persen" values are fractions (0.025 for 2.5 %), rounded up to 100
        if ("persen".equals(ShopState.str(fee, "type", ""))) return Math.ceil(ShopState.num(fee, "value", 0) * total / 100) * 100;
        return ShopState.num(fee, "value", 0);
    }

    /** The order's total before the admin fee, as OrderCalls.transactionJson sums it. */
    static double beforeAdmin(ShopState state, JsonObject order) {
        return Math.max(0, subtotal(order.getAsJsonArray("items")) + ShopState.num(order, "shipping_cost", 0)
                + ShopState.num(order, "packing_kayu", 0) - ShopState.num(order, "potongan", 0) - ShopState.num(order, "voucher", 0));
    }

    static JsonObject paymentAnswer(ShopState state, JsonObject user, JsonArray lines, String shipping, double cost, String lastPayment) {
        double subtotal = subtotal(lines);
        JsonObject o = ShopServer.ok();
        o.addProperty("subtotal", subtotal);
        if (cost >= 0) o.addProperty("shippingcod", cost);
        JsonObject points = new JsonObject();
        points.addProperty("exist", user != null);
        points.addProperty("balance", ShopState.num(user, "point_balance", 0));
        o.add("k24klikpoint", points);
        double maxCod = rule(state, "max_cod");
        boolean overCod = subtotal + Math.max(cost, 0) > maxCod;
        JsonObject cegah = new JsonObject();
        cegah.addProperty("cegah", overCod);
        cegah.addProperty("value", maxCod);
        o.add("cegahkarenamaxcod", cegah);
        JsonArray payment = new JsonArray();
        for (JsonObject m : ShopState.objects(state.list("payment_methods"))) {
            JsonObject p = new JsonObject();
            p.addProperty("metode", ShopState.str(m, "metode", ""));
            String message = "";
            if (!ShopState.bool(m, "active")) message = "Metode pembayaran tidak tersedia";
            else if ("LIST".equals(ShopState.str(m, "shipping_status", ""))
                    && !m.getAsJsonArray("shipping_list").toString().contains("\"" + shipping + "\"")) message = "Tidak tersedia untuk metode pengiriman ini";
            else if ("COD".equals(ShopState.str(m, "metode", "")) && overCod) message = "Total melebihi batas bayar di tempat";
            p.addProperty("active", message.isEmpty());
            p.addProperty("message", message);
            p.addProperty("fix_price", false);
            if (m.has("biaya_admin")) p.add("biaya_admin", m.get("biaya_admin").deepCopy());
            payment.add(p);
        }
        o.add("payment", payment);
        if (lastPayment != null) o.addProperty("last_payment", lastPayment);
        return o;
    }

    // ---- orders

    static JsonObject unpaidOrder(ShopState state, String code) {
        JsonObject order = state.find("orders", "order_code", code == null ? null : code.trim());
        return order != null && ShopState.integer(order, "cart_status_id", 1) == 1 ? order : null;
    }

    static JsonObject receiver(ShopState state, JsonObject order) {
        return order.has("receiver") ? order.getAsJsonObject("receiver") : state.user(ShopState.str(order, "user_id", null));
    }

    /** A new order record in "orders": the next id, a code OB<yyMMdd><4-digit id>, now. */
    static JsonObject newOrder(ShopState state, String userId) {
        int id = 5000;
        for (JsonObject o : ShopState.objects(state.list("orders"))) id = Math.max(id, ShopState.integer(o, "id", 0));
        id++;
        JsonObject order = new JsonObject();
        order.addProperty("id", String.valueOf(id));
        order.addProperty("order_code", "OB" + new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()) + String.format(Locale.US, "%04d", id % 10000));
        if (userId.matches("[0-9]+")) order.addProperty("user_id", Integer.parseInt(userId));
        else order.addProperty("user_id", userId);
        order.addProperty("date", ShopState.now());
        order.addProperty("cart_status_id", 1);
        state.list("orders").add(order);
        return order;
    }

    static JsonObject checkout(ShopState state, ApiRequest r) {
        JsonObject tree = r.tree();
        JsonObject model = tree.has("model") ? tree.getAsJsonObject("model") : new JsonObject();
        JsonArray lines = lines(state, tree.get("items"), withoutPromo(r));
        if (lines.size() == 0) return ShopServer.fail("Troli kosong");
        String metode = ShopState.str(model, "payment_method", "");
        JsonObject method = state.find("payment_methods", "metode", metode);
        if (method == null || !ShopState.bool(method, "active")) return ShopServer.fail("Metode pembayaran tidak tersedia");

        JsonObject user = state.user(r.value("user_id"));
        if (user == null) {
            // a guest: the sender becomes a user, with a username not taken yet
            String username = ShopState.str(model, "username", "").trim();
            boolean taken = false;
            for (JsonObject u : ShopState.objects(state.list("users"))) taken |= ShopState.str(u, "username", "").equalsIgnoreCase(username);
            if (username.isEmpty() || taken) {
                JsonObject fail = ShopServer.fail("Email sudah terdaftar");
                JsonObject errors = new JsonObject();
                JsonArray messages = new JsonArray();
                messages.add(username.isEmpty() ? "Email wajib diisi" : "Email sudah terdaftar");
                errors.add("username", messages);
                fail.add("error_user", errors);
                return fail;
            }
            int id = 100;
            for (JsonObject u : ShopState.objects(state.list("users"))) id = Math.max(id, ShopState.integer(u, "user_id", 0));
            user = new JsonObject();
            user.addProperty("user_id", id + 1);
            user.addProperty("username", username);
            user.addProperty("password", ShopState.str(model, "password", ""));
            JsonObject sender = tree.has("pengirim") ? tree.getAsJsonObject("pengirim") : model;
            for (String f : new String[]{"prefix", "name", "last_name", "mobile_phone", "gender"}) {
                user.addProperty(f, ShopState.str(sender, f, ""));
            }
            user.addProperty("point_balance", 0);
            state.list("users").add(user);
        }

        double subtotal = subtotal(lines);
        JsonObject order = newOrder(state, ShopState.str(user, "user_id", ""));
        order.add("items", lines);
        order.addProperty("payment_method", metode);
        order.addProperty("shipping_method", ShopState.str(model, "shipping_method", ""));
        double shipping = number(r.value("shipping_cost"), -1);
        if (shipping >= 0) order.addProperty("shipping_cost", shipping);
        order.addProperty("packing_kayu", number(r.value("packing_kayu"), 0));
        if (model.has("type_paket")) order.addProperty("type_paket", ShopState.str(model, "type_paket", ""));
        JsonObject receiver = new JsonObject();
        for (String f : new String[]{"prefix", "name", "last_name", "mobile_phone", "country_id", "province_id", "city_id",
                "district_id", "village", "address", "zip_code"}) {
            receiver.addProperty(f, ShopState.str(model, f, ""));
        }
        if (model.has("latitude")) {
            receiver.addProperty("latitude", ShopState.num(model, "latitude", 0));
            receiver.addProperty("longitude", ShopState.num(model, "longitude", 0));
        }
        order.add("receiver", receiver);
        String outlet = decode(r.value("outletapotek"));
        if (outlet != null && !outlet.equals("-")) order.addProperty("outlet_id", outlet);
        else if (r.value("delivery_source") != null) order.addProperty("outlet_id", r.value("delivery_source"));
        // the pickup time comes as "yyyy-MM-dd HH:mm"; the order's dates have seconds
        if (model.has("waktu_estimasi")) order.addProperty("waktu_estimasi", ShopState.str(model, "waktu_estimasi", "") + ":00");
        if (r.value("notes") != null) order.addProperty("notes", r.value("notes"));
        if (r.value("kuitansi_nama") != null) order.addProperty("kuitansi_nama", r.value("kuitansi_nama"));
        if (r.value("kuitansi_include_ongkir") != null) order.addProperty("kuitansi_include_ongkir", r.value("kuitansi_include_ongkir"));
        if (r.value("kuitansi_nama_dokter") != null) order.addProperty("kuitansi_nama_dokter", r.value("kuitansi_nama_dokter"));
        // the payment discount, a voucher and points never stack: points, then a voucher, win
        boolean points = "1".equals(r.value("k24klikpoint[use]"));
        JsonObject v = points ? null : state.find("vouchers", "code", r.value("voucher"));
        if (v == null && !points) order.addProperty("potongan", potongan(state, metode, subtotal));
        if (v != null && usable(v) && subtotal >= ShopState.num(v, "min_purchase", 0)) {
            order.addProperty("voucher", Math.min(subtotal, voucherDiscount(v, subtotal)));
            order.addProperty("voucher_code", ShopState.str(v, "code", ""));
        }
        if ("1".equals(r.value("with_resep"))) {
            order.addProperty("is_request_resep", true);
            order.addProperty("resep_file", r.file("file") != null ? r.file("file").fileName : r.value("resep_file_name", ""));
        }
        double total = beforeAdmin(state, order);
        if (points) {
            double balance = ShopState.num(user, "point_balance", 0);
            double used = Math.min(total, balance - balance % 100);
            if (used > 0) {
                order.addProperty("potongan_point", used);
                user.addProperty("point_balance", balance - used);
                total -= used;
            }
        }
        order.addProperty("biaya_admin", adminFee(method, total));
        if (total <= 0) order.addProperty("cart_status_id", 2);
        else if (metode.equals("COD")) order.addProperty("cart_status_id", 3);

        JsonObject o = ShopServer.ok();
        o.addProperty("user_id", ShopState.integer(user, "user_id", 0));
        addPaymentFields(state, o, order);
        return o;
    }

    /** order_code, total_price and what the order's payment method needs to be paid. */
    static void addPaymentFields(ShopState state, JsonObject o, JsonObject order) {
        String code = ShopState.str(order, "order_code", "");
        String metode = ShopState.str(order, "payment_method", "");
        double total = beforeAdmin(state, order) - ShopState.num(order, "potongan_point", 0) + ShopState.num(order, "biaya_admin", 0);
        o.addProperty("order_code", code);
        o.addProperty("total_price", Math.max(0, total));
        if (metode.startsWith("VA ")) {
            o.addProperty("va_code", (metode.equals("VA BCA") ? "39358" : "89508") + String.format(Locale.US, "%011d", Long.parseLong(ShopState.str(order, "id", "0"))));
            o.addProperty("expire_date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(
                    new Date(ShopState.date(ShopState.str(order, "date", "")).getTime() + 24L * 60 * 60 * 1000)));
        } else if (metode.equals("DANA")) {
            o.addProperty("dana_checkout_url", state.baseUrl + "dana/checkout/" + code);
        } else if (ShopState.bool(state.find("payment_methods", "metode", metode), "gateway")) {
            gateway(state, o, order);
        }
    }

    /**
     * The web gateway's page for the order: the form goes to gateway_url and leads to url; once
     * paid the gateway would go to a page under paymentGateway/success. No success_url is sent:
     * the app passes it on as the order's code.
     */
    static void gateway(ShopState state, JsonObject o, JsonObject order) {
        String code = ShopState.str(order, "order_code", "");
        o.addProperty("gateway_url", state.baseUrl + "paymentGateway/pay");
        o.addProperty("url", state.baseUrl + "paymentGateway/order/" + code);
    }

    static double number(String text, double def) {
        if (text == null || text.trim().isEmpty() || text.equals("null")) return def;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String decode(String base64) {
        if (base64 == null || base64.trim().isEmpty()) return null;
        try {
            return new String(Base64.getMimeDecoder().decode(base64.trim()), Charset.forName("UTF-8"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
