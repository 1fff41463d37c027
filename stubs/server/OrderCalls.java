/*
 * Part of the stand-in for the shop's JSON server (see ShopServer): the orders — the purchase
 * history, and the order in the shape transaction/Transaction reads, which the later order calls
 * answer with too: an order's detail (also a prescription order's), cancelling it or marking it
 * received, its prescription upload, courier / Grab tracking and status history, the shop's
 * bank accounts and the transfer confirmation, and the KIE counselling form. Their changes are kept in the orders of the state
 * (status, history, kie) and in its "payment_confirmations".
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class OrderCalls {

    /** Must equal the app's AppUtils.HISTORY_PEMBELIAN_PERPAGE: a shorter page ends the list. */
    static final int HISTORY_PER_PAGE = 10;

    static void register(ShopServer server) {

        /*
         * getPembelian (api2/history/{id}?page=&show_resep=): the user's orders, newest first, 10
         * a page; prescription orders (is_request_resep) only when show_resep is 1.
         * Answer: {"success":1,"page":n,"data":[Transaction]}; unknown user: success 0.
         */
        server.get("api2/history/{id}", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("id"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                boolean withResep = r.integer("show_resep", 0) == 1;
                List<JsonObject> orders = new ArrayList<>();
                for (JsonObject order : state.findAll("orders", "user_id", user.get("user_id").getAsString())) {
                    if (withResep || !ShopState.bool(order, "is_request_resep")) orders.add(order);
                }
                HomeCalls.sortBy(orders, "date", true);
                JsonArray data = new JsonArray();
                for (JsonObject order : ShopState.page(orders, r.page(), HISTORY_PER_PAGE)) {
                    data.add(transactionJson(state, order));
                }
                JsonObject o = ShopServer.ok();
                o.addProperty("page", r.page());
                o.add("data", data);
                return o;
            }
        });

        /*
         * getTransaction (api2/tracking?order_code=&user_id=): the order with that code, in the
         * shape transactionJson gives, whoever it belongs to (the app compares user_id itself).
         * Unknown code: success 0, need_confirm false and the message the confirmation-code
         * screen shows.
         */
        server.get("api2/tracking", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = order(state, r.value("order_code"));
                if (order == null) return notFound();
                JsonObject o = transactionJson(state, order);
                o.addProperty("success", 1);
                return o;
            }
        });

        /*
         * getTransactionResep (api2/trackingResep?order_code=&user_id=): the same answer, only for
         * the user's own order.
         */
        server.get("api2/trackingResep", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = order(state, r.value("order_code"));
                if (order == null || !ShopState.str(order, "user_id", "").equals(r.value("user_id", ""))) return notFound();
                JsonObject o = transactionJson(state, order);
                o.addProperty("success", 1);
                return o;
            }
        });

        /*
         * cancelTransaction (POST api2/cancelorder, order_code, alasan): an order waiting for
         * payment, before its max_cancel, becomes failed (6) with the reason kept; a reason is
         * required.
         */
        server.post("api2/cancelorder", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = order(state, r.value("order_code"));
                if (order == null) return notFound();
                String alasan = r.value("alasan", "").trim();
                if (alasan.isEmpty() || alasan.equals("-")) return ShopServer.fail("Alasan pembatalan harus diisi");
                Date maxCancel = maxCancel(order);
                if (maxCancel == null || !maxCancel.after(new Date())) return ShopServer.fail("Pesanan ini tidak dapat dibatalkan lagi");
                order.addProperty("cancel_reason", alasan);
                setStatus(state, order, 6);
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Pesanan berhasil dibatalkan");
                return o;
            }
        });

        /*
         * closeOrder (api2/closeOrder?order_code=): the customer received a sent order (4), which
         * becomes finished (5).
         */
        server.get("api2/closeOrder", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = order(state, r.value("order_code"));
                if (order == null) return notFound();
                if (ShopState.integer(order, "cart_status_id", 1) != 4) return ShopServer.fail("Pesanan belum dikirim");
                setStatus(state, order, 5);
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Terima kasih, pesanan telah diterima");
                return o;
            }
        });

        /*
         * uploadTransactionResepMultipart (POST api2/resepordermultipart, order_code, name, file):
         * the prescription photo of an order held for one (13); the order is then processed (3).
         */
        server.post("api2/resepordermultipart", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = order(state, r.value("order_code"));
                if (order == null) return notFound();
                ApiRequest.FilePart file = r.file("file");
                if (file == null || file.bytes.length == 0) return ShopServer.fail("Foto resep belum dipilih");
                if (ShopState.integer(order, "cart_status_id", 1) != 13) return ShopServer.fail("Pesanan ini tidak menunggu resep");
                order.addProperty("resep_name", r.value("name", file.fileName));
                order.addProperty("resep_size", file.bytes.length);
                setStatus(state, order, 3);
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Resep berhasil diunggah");
                return o;
            }
        });

        /*
         * shippingStatus (POST api2/shippingStatus, no_resi, kurir): the courier's history of the
         * order with that receipt number and courier, newest first, as {day, time, status};
         * an unknown receipt has no history (empty data).
         */
        server.post("api2/shippingStatus", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = state.find("orders", "no_resi", r.value("no_resi", "").trim());
                JsonArray data = new JsonArray();
                if (order != null && ShopState.str(order, "shipper", "").equalsIgnoreCase(r.value("kurir", "").trim())
                        && order.has("shipping_history")) {
                    List<JsonObject> steps = ShopState.objects(order.getAsJsonArray("shipping_history"));
                    HomeCalls.sortBy(steps, "date", true);
                    for (JsonObject step : steps) {
                        Date date = ShopState.date(ShopState.str(step, "date", ""));
                        JsonObject row = new JsonObject();
                        row.addProperty("day", new SimpleDateFormat("EEEE, dd MMM yyyy", INDONESIA).format(date));
                        row.addProperty("time", new SimpleDateFormat("HH:mm", INDONESIA).format(date));
                        row.addProperty("status", ShopState.str(step, "status", ""));
                        data.add(row);
                    }
                }
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * grabDeliveryStatus (api2/grabDeliveryStatus?delivery_id=): the Grab delivery of the
         * order with that grab_id: status, driver, the customer's place and the driver's, which
         * starts at the outlet and comes a quarter of the way nearer at each later asking.
         */
        server.get("api2/grabDeliveryStatus", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = state.find("orders", "grab_id", r.value("delivery_id"));
                if (order == null) return ShopServer.fail("Pengiriman tidak ditemukan");
                JsonObject outlet = state.find("outlets", "id", ShopState.str(order, "outlet_id", null));
                JsonObject receiver = order.has("receiver") ? order.getAsJsonObject("receiver")
                        : state.user(ShopState.str(order, "user_id", null));
                int asked = ShopState.integer(order, "grab_asked", 0);
                order.addProperty("grab_asked", asked + 1);
                double part = Math.min(1, asked / 4.0);
                JsonObject data = new JsonObject();
                data.addProperty("status", part >= 1 ? "Pengemudi tiba di alamat pengiriman" : ShopState.str(order, "grab_status", ""));
                data.addProperty("courier_name", ShopState.str(order, "ojek_name", ""));
                data.addProperty("courier_phone", ShopState.str(order, "ojek_phone", ""));
                data.add("customer", point(ShopState.num(receiver, "latitude", 0), ShopState.num(receiver, "longitude", 0)));
                data.add("courier", point(
                        ShopState.num(outlet, "latitude", 0) + part * (ShopState.num(receiver, "latitude", 0) - ShopState.num(outlet, "latitude", 0)),
                        ShopState.num(outlet, "longitude", 0) + part * (ShopState.num(receiver, "longitude", 0) - ShopState.num(outlet, "longitude", 0))));
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * prepareConfirmation (api2/confirmation?order_code=): for a transfer order that still
         * needs a confirmation, the form's choices (seed "confirmation_form"), the order as
         * transactionJson gives it under "data", and nominal_terbayar, the sum already confirmed.
         */
        server.get("api2/confirmation", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = order(state, r.value("order_code"));
                if (order == null) return notFound();
                if (!needConfirm(state, order)) return ShopServer.fail(NO_NEED_CONFIRM);
                JsonObject o = ShopServer.ok();
                o.add("form", state.object("confirmation_form").deepCopy());
                o.add("data", transactionJson(state, order));
                o.addProperty("nominal_terbayar", confirmed(state, order));
                return o;
            }
        });

        /*
         * doConfirmation (POST api2/confirmation/{order_id}): records a transfer the customer
         * made: the banks and method must be choices of the form, the date a day (yyyy-MM-dd),
         * the sender's name given and the amount (its digits, as typed on a phone keypad) above
         * 0. The order stays waiting for payment until the shop checks the transfer; once the
         * confirmed sum covers the total it needs no more confirmations.
         */
        server.post("api2/confirmation/{order_id}", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = state.find("orders", "id", r.value("order_id"));
                if (order == null) return notFound();
                if (!needConfirm(state, order)) return ShopServer.fail(NO_NEED_CONFIRM);
                JsonObject form = state.object("confirmation_form");
                String[][] choices = {{"active_sender_bank_id", "confirm_sender_bank", "Bank pengirim"},
                        {"active_our_bank_id", "confirm_our_bank", "Bank tujuan"},
                        {"active_transfer_method_id", "confirm_transfer_method", "Metode transfer"}};
                for (String[] c : choices) {
                    JsonObject options = form.has(c[1]) ? form.getAsJsonObject(c[1]) : new JsonObject();
                    if (!options.has(r.value(c[0], ""))) return ShopServer.fail(c[2] + " tidak valid");
                }
                try {
                    SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    day.setLenient(false);
                    day.parse(r.value("tanggal_kirim", ""));
                } catch (java.text.ParseException e) {
                    return ShopServer.fail("Tanggal transfer tidak valid");
                }
                if (r.value("nama_pengirim", "").trim().isEmpty()) return ShopServer.fail("Nama pengirim harus diisi");
                String digits = r.value("jumlah_kirim", "").replaceAll("[^0-9]", "");
                long amount = digits.isEmpty() || digits.length() > 12 ? 0 : Long.parseLong(digits);
                if (amount <= 0) return ShopServer.fail("Jumlah transfer tidak valid");
                JsonObject record = new JsonObject();
                record.addProperty("order_id", ShopState.str(order, "id", ""));
                record.addProperty("order_code", ShopState.str(order, "order_code", ""));
                for (String[] c : choices) record.addProperty(c[0], r.value(c[0]));
                record.addProperty("tanggal_kirim", r.value("tanggal_kirim"));
                record.addProperty("nama_pengirim", r.value("nama_pengirim").trim());
                record.addProperty("jumlah_kirim", amount);
                record.addProperty("date", ShopState.now());
                state.list("payment_confirmations").add(record);
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Konfirmasi pembayaran diterima dan akan kami periksa");
                return o;
            }
        });

        /*
         * getRekening (api2/rekening): the shop's bank accounts for a transfer (seed "rekening"),
         * keyed by bank: {no_rekening, no_rekening_otomatis (TRANSFER BCA), kantor_cabang,
         * atas_nama, image (an address on this server)}.
         */
        server.get("api2/rekening", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject data = new JsonObject();
                JsonObject banks = state.object("rekening");
                for (String bank : banks.keySet()) {
                    JsonObject account = banks.getAsJsonObject(bank).deepCopy();
                    account.addProperty("image", state.imageUrl("bank", ShopState.str(account, "image", bank.toLowerCase() + ".png")));
                    data.add(bank, account);
                }
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * getKie (api2/kie?order_code=): the KIE form saved for an order that shows one, under
         * "kie" ({} when none is saved yet).
         */
        server.get("api2/kie", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = order(state, r.value("order_code"));
                if (order == null || !ShopState.bool(order, "show_kie_form")) return notFound();
                JsonObject o = ShopServer.ok();
                o.add("kie", order.has("kie") ? order.getAsJsonObject("kie").deepCopy() : new JsonObject());
                return o;
            }
        });

        /*
         * postKie (POST api2/kie): saves the KIE form of such an order as sent (the app checks
         * none of its fields); the recommendation is "1" or "0" when given.
         */
        server.post("api2/kie", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = order(state, r.value("order_code"));
                if (order == null || !ShopState.bool(order, "show_kie_form")) return notFound();
                JsonObject kie = new JsonObject();
                for (String f : new String[]{"nama_pasien", "usia_pasien", "keluhan", "aturan_minum", "rekomendasi_dokter", "alergi_obat"}) {
                    if (r.has(f)) kie.addProperty(f, r.value(f).trim());
                }
                order.add("kie", kie);
                JsonObject o = ShopServer.ok();
                o.addProperty("message", "Form KIE tersimpan");
                return o;
            }
        });
    }

    static final Locale INDONESIA = new Locale("id", "ID");
    static final String NO_NEED_CONFIRM = "Pesanan ini tidak memerlukan konfirmasi pembayaran.";

    /** The order with that code (spaces around it ignored), or null. */
    static JsonObject order(ShopState state, String orderCode) {
        return state.find("orders", "order_code", orderCode == null ? null : orderCode.trim());
    }

    static JsonObject notFound() {
        JsonObject o = ShopServer.fail("Pesanan tidak ditemukan");
        o.addProperty("need_confirm", false);
        o.addProperty("need_confirm_message", "Pesanan tidak ditemukan");
        return o;
    }

    static JsonObject point(double latitude, double longitude) {
        JsonObject p = new JsonObject();
        p.addProperty("latitude", latitude);
        p.addProperty("longitude", longitude);
        return p;
    }

    /** Until when an order waiting for payment may be cancelled: a day after it was made. */
    static Date maxCancel(JsonObject order) {
        if (ShopState.integer(order, "cart_status_id", 1) != 1) return null;
        Date ordered = ShopState.date(ShopState.str(order, "date", ""));
        return new Date(ordered.getTime() + 24L * 60 * 60 * 1000);
    }

    /** The sum of the transfers confirmed for the order. */
    static long confirmed(ShopState state, JsonObject order) {
        long sum = 0;
        for (JsonObject c : state.findAll("payment_confirmations", "order_id", ShopState.str(order, "id", ""))) {
            sum += c.get("jumlah_kirim").getAsLong();
        }
        return sum;
    }

    /** A bank-transfer order waiting for payment whose confirmed transfers don't cover the total yet. */
    static boolean needConfirm(ShopState state, JsonObject order) {
        return transactionJson(state, order).get("need_confirm").getAsBoolean();
    }

    /**
     * The order's status history ({date, status}), kept in the order: created with its first
     * entry (the order's date and status) when a call first changes the status.
     */
    static JsonArray history(ShopState state, JsonObject order) {
        if (!order.has("history")) {
            JsonArray history = new JsonArray();
            JsonObject first = new JsonObject();
            first.addProperty("date", ShopState.str(order, "date", ""));
            first.addProperty("status", statusName(state, ShopState.integer(order, "cart_status_id", 1)));
            history.add(first);
            order.add("history", history);
        }
        return order.getAsJsonArray("history");
    }

    static void setStatus(ShopState state, JsonObject order, int status) {
        JsonArray history = history(state, order);
        order.addProperty("cart_status_id", status);
        JsonObject step = new JsonObject();
        step.addProperty("date", ShopState.now());
        step.addProperty("status", statusName(state, status));
        history.add(step);
    }

    /** The status's name, from the seed's "cart_status" list (the same ids as the app's table). */
    static String statusName(ShopState state, int statusId) {
        return ShopState.str(state.find("cart_status", "id", String.valueOf(statusId)), "message", "");
    }

    /**
     * An order as transaction/Transaction reads it: {"data":{sums, flags, "cartdetail":{...},
     * "cart":[...], "merchandise":[]}, "is_request_resep", "need_confirm", ...}.
     * Each line costs its stored price (the price when ordered) times its quantity; subtotal is
     * their sum; total = subtotal + shipping + packing + admin fee - discount - voucher (never
     * below 0); potongan_point is sent when points paid part of it. The receiver is the order's
     * own "receiver", or the user's address. The flags follow the status: waiting for payment
     * (1) allows changing the payment method, paying again through a payment service (not COD,
     * transfer or virtual account) and, for a bank transfer, confirming it (until the
     * confirmed transfers cover the total) and showing the account; sent (4) allows closing the
     * order; waiting for a prescription (13) asks for one. The order's merchandise, KIE flag,
     * driver and Grab id pass through; a GoSend booking and a payment verification become
     * addresses on this server. An order with a delivery estimate gets the delivery window
     * (progress_bar_start = its date, progress_bar_end = the estimate); the app shows it only
     * for the statuses still on the way.
     */
    static JsonObject transactionJson(ShopState state, JsonObject order) {
        int status = ShopState.integer(order, "cart_status_id", 1);
        String payment = ShopState.str(order, "payment_method", "");
        boolean transfer = payment.equals("BANK TRANSFER");
        JsonObject user = state.user(ShopState.str(order, "user_id", null));
        JsonObject receiver = order.has("receiver") ? order.getAsJsonObject("receiver") : user;

        JsonArray cart = new JsonArray();
        double subtotal = 0;
        for (JsonElement e : order.has("items") ? order.getAsJsonArray("items") : new JsonArray()) {
            JsonObject item = e.getAsJsonObject();
            JsonObject p = state.product(ShopState.str(item, "product_id", null));
            double qty = ShopState.num(item, "qty", 1);
            double price = ShopState.num(item, "price", ShopState.num(p, "price", 0));
            JsonObject line = new JsonObject();
            line.addProperty("product_id", ShopState.str(item, "product_id", ""));
            line.addProperty("name", ShopState.str(p, "name", ShopState.str(item, "name", "")));
            line.addProperty("image", ShopState.str(p, "image", ""));
            line.addProperty("product_price", price);
            line.addProperty("max_qty", ShopState.integer(p, "max_qty", 0));
            line.addProperty("multiply_qty", ShopState.integer(p, "multiply_qty", 1));
            line.addProperty("resep", ShopState.bool(p, "resep"));
            line.addProperty("qty", qty);
            line.addProperty("price", price * qty);
            line.addProperty("satuan", ShopState.str(p, "satuan", ""));
            line.addProperty("packet", p == null || !p.has("packet") || ShopState.bool(p, "packet"));
            line.addProperty("is_bingkisan", false);
            cart.add(line);
            subtotal += price * qty;
        }

        double shipping = ShopState.num(order, "shipping_cost", 0);
        double packing = ShopState.num(order, "packing_kayu", 0);
        double admin = ShopState.num(order, "biaya_admin", 0);
        double potongan = ShopState.num(order, "potongan", 0);
        double voucher = ShopState.num(order, "voucher", 0);
        double total = Math.max(0, subtotal + shipping + packing + admin - potongan - voucher);
        boolean confirm = status == 1 && transfer && confirmed(state, order) < total;

        JsonObject detail = new JsonObject();
        detail.addProperty("id", ShopState.str(order, "id", ""));
        detail.addProperty("order_code", ShopState.str(order, "order_code", ""));
        detail.addProperty("user_id", ShopState.str(order, "user_id", ""));
        detail.addProperty("date", ShopState.str(order, "date", ""));
        for (String f : new String[]{"prefix", "name", "last_name", "country_id", "province_id", "city_id",
                "district_id", "village", "address", "mobile_phone"}) {
            detail.addProperty(f, ShopState.str(receiver, f, ""));
        }
        if (receiver != null && receiver.has("latitude")) {
            detail.addProperty("latitude_pasien", ShopState.num(receiver, "latitude", 0));
            detail.addProperty("longitude_pasien", ShopState.num(receiver, "longitude", 0));
        }
        detail.addProperty("cart_status_id", status);
        detail.addProperty("cart_status_name", statusName(state, status));
        detail.addProperty("payment_method", payment);
        detail.addProperty("shipping_method", ShopState.str(order, "shipping_method", ""));
        if (order.has("no_resi")) detail.addProperty("no_resi", ShopState.str(order, "no_resi", ""));
        if (order.has("shipper")) detail.addProperty("shipper", ShopState.str(order, "shipper", ""));
        if (order.has("waktu_estimasi")) detail.addProperty("waktu_estimasi", ShopState.str(order, "waktu_estimasi", ""));
        JsonObject outlet = state.find("outlets", "id", ShopState.str(order, "outlet_id", null));
        if (outlet != null) {
            detail.addProperty("outlet_id", ShopState.str(outlet, "id", ""));
            detail.addProperty("outlet_name", ShopState.str(outlet, "name", ""));
            detail.addProperty("outlet_address", ShopState.str(outlet, "address", ""));
            detail.addProperty("outlet_telp", ShopState.str(outlet, "telp", ""));
            detail.addProperty("outlet_lat", ShopState.num(outlet, "latitude", 0));
            detail.addProperty("outlet_long", ShopState.num(outlet, "longitude", 0));
        }
        detail.addProperty("notes", ShopState.str(order, "notes", ""));
        detail.addProperty("packing_kayu", packing);
        detail.addProperty("packing_kayu_terpotong", false);
        detail.addProperty("show_kie_form", ShopState.bool(order, "show_kie_form"));

        JsonObject data = new JsonObject();
        data.addProperty("subtotal", subtotal);
        if (order.has("shipping_cost")) data.addProperty("pengiriman", shipping);
        data.addProperty("total", total);
        data.addProperty("potongan", potongan);
        data.addProperty("voucher", voucher);
        data.addProperty("pembulatan", 0);
        data.addProperty("kode_bca", 0);
        data.addProperty("biaya_admin", admin);
        if (order.has("potongan_point")) data.addProperty("potongan_point", ShopState.num(order, "potongan_point", 0));
        data.addProperty("upload_resep", status == 13);
        data.addProperty("ganti_pembayaran", status == 1);
        // an unpaid order paid through a payment service may be paid again
        data.addProperty("ulangi_pembayaran", status == 1 && !payment.equals("COD") && !payment.contains("TRANSFER") && !payment.startsWith("VA "));
        data.addProperty("konfirmasi_pembayaran", confirm);
        data.addProperty("allow_close_order", status == 4);
        data.addProperty("allow_rekening", status == 1 && transfer);
        if (status == 1) data.addProperty("max_cancel", ShopState.format(maxCancel(order)));
        data.addProperty("va_active", false);
        for (String f : new String[]{"ojek_name", "ojek_phone", "grab_id"}) {
            if (order.has(f)) data.addProperty(f, ShopState.str(order, f, ""));
        }
        if (order.has("gosend_booking")) data.addProperty("gosend_url", state.baseUrl + "gosend/track/" + ShopState.str(order, "gosend_booking", ""));
        if (ShopState.bool(order, "verification")) data.addProperty("verification_url", state.baseUrl + "payment/verification/" + ShopState.str(order, "order_code", ""));
        data.add("cartdetail", detail);
        data.add("cart", cart);
        data.add("merchandise", order.has("merchandise") ? order.getAsJsonArray("merchandise").deepCopy() : new JsonArray());

        JsonObject o = new JsonObject();
        o.add("data", data);
        boolean resep = ShopState.bool(order, "is_request_resep");
        o.addProperty("is_request_resep", resep ? 1 : 0);
        if (resep) o.addProperty("url_image_resep", state.imageUrl("resep", ShopState.str(order, "order_code", "") + ".jpg"));
        o.addProperty("need_confirm", confirm);
        if (!confirm) o.addProperty("need_confirm_message", status == 1 && transfer
                ? "Konfirmasi pembayaran pesanan ini sudah kami terima" : NO_NEED_CONFIRM);
        o.addProperty("mt_allow_repay", false);
        if (order.has("waktu_estimasi")) {
            o.addProperty("progress_bar_start", ShopState.str(order, "date", ""));
            o.addProperty("progress_bar_end", ShopState.str(order, "waktu_estimasi", ""));
        }
        return o;
    }
}
