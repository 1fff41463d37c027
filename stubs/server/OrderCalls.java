/*
 * Part of the stand-in for the shop's JSON server (see ShopServer): the orders — the purchase
 * history, and the order in the shape transaction/Transaction reads, which later order calls
 * (detail, tracking) answer with too.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
     * (1) allows changing the payment method and, for a bank transfer, confirming it and showing
     * the account; sent (4) allows closing the order; waiting for a prescription (13) asks for
     * one.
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
            line.addProperty("packet", false);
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
        detail.addProperty("show_kie_form", false);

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
        data.addProperty("ulangi_pembayaran", false);
        data.addProperty("konfirmasi_pembayaran", status == 1 && transfer);
        data.addProperty("allow_close_order", status == 4);
        data.addProperty("allow_rekening", status == 1 && transfer);
        if (status == 1) {
            Date ordered = ShopState.date(ShopState.str(order, "date", ""));
            data.addProperty("max_cancel", ShopState.format(new Date(ordered.getTime() + 24L * 60 * 60 * 1000)));
        }
        data.addProperty("va_active", false);
        data.add("cartdetail", detail);
        data.add("cart", cart);
        data.add("merchandise", new JsonArray());

        JsonObject o = new JsonObject();
        o.add("data", data);
        boolean resep = ShopState.bool(order, "is_request_resep");
        o.addProperty("is_request_resep", resep ? 1 : 0);
        if (resep) o.addProperty("url_image_resep", state.imageUrl("resep", ShopState.str(order, "order_code", "") + ".jpg"));
        o.addProperty("need_confirm", status == 1 && transfer);
        if (!(status == 1 && transfer)) o.addProperty("need_confirm_message", "Pesanan ini tidak memerlukan konfirmasi pembayaran");
        o.addProperty("mt_allow_repay", false);
        return o;
    }
}
