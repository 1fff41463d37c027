/*
 * Part of the stand-in for the shop's JSON server (see ShopServer): bills and top-up (the app's
 * biller/ screens) — the menu, the digital products by type and operator, the categories of a
 * type, the bill inquiry (the app's "tokopedia" call), the biller checkout, and the biller order
 * history and detail. The state lists are those of seed-biller.json: "biller_menu",
 * "biller_products" (bought straight away: phone credit, data packages, donations),
 * "biller_categories" (the choices of a type; those with "months" are billed after an inquiry),
 * "biller_customers" (the customer numbers an inquiry knows, with their monthly bill) and
 * "biller_orders". A biller order is paid through LinkAja's web page, which is not served here:
 * every order stays "Waiting Payment".
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class BillerCalls {

    /** biller/BillerMainActivity takes a history page of fewer than 5 orders as the last one. */
    static final int HISTORY_PER_PAGE = 5;
    /** BPJS Kesehatan numbers are 16 digits; shorter ones are read with zeros in front. */
    static final int BPJS_KESEHATAN_DIGITS = 16;
    static final String STATUS_WAITING = "Waiting Payment";

    static void register(ShopServer server) {

        /*
         * billerMenu (api2/billerMenu?user_id=): the bill and top-up types in their sort order,
         * inactive ones included (the app leaves them out of its grid).
         * Answer: {"success":1,"data":[{"title","type","active","inquiry"}]}.
         */
        server.get("api2/billerMenu", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                List<JsonObject> menu = ShopState.objects(state.list("biller_menu"));
                HomeCalls.sortBy(menu, "sort", false);
                JsonArray data = new JsonArray();
                for (JsonObject m : menu) {
                    JsonObject o = new JsonObject();
                    o.addProperty("title", ShopState.str(m, "title", ""));
                    o.addProperty("type", ShopState.str(m, "type", ""));
                    o.addProperty("active", ShopState.bool(m, "active"));
                    o.addProperty("inquiry", ShopState.bool(m, "inquiry"));
                    data.add(o);
                }
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * getDigitalProduct (api2/tokopediaProduct?type=&operator=): the active products of that
         * type and operator (compared without case; for a donation the operator is the
         * category's name), cheapest first. No product: an empty list.
         * Answer: {"success":1,"data":[{"product_code","product_name","note","price"}]}.
         */
        server.get("api2/tokopediaProduct", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                String type = r.value("type", "");
                String operator = r.value("operator", "");
                List<JsonObject> products = new ArrayList<>();
                for (JsonObject p : HomeCalls.active(ShopState.objects(state.list("biller_products")))) {
                    if (type.equals(ShopState.str(p, "type", null)) && operator.equalsIgnoreCase(ShopState.str(p, "operator", ""))) {
                        products.add(p);
                    }
                }
                HomeCalls.sortBy(products, "price", false);
                JsonArray data = new JsonArray();
                for (JsonObject p : products) {
                    JsonObject o = new JsonObject();
                    o.addProperty("product_code", ShopState.str(p, "product_code", ""));
                    o.addProperty("product_name", ShopState.str(p, "product_name", ""));
                    o.addProperty("note", ShopState.str(p, "note", ""));
                    o.addProperty("price", ShopState.integer(p, "price", 0));
                    data.add(o);
                }
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * getDigitalProductCategory (api2/tokopediaProductCategory?category=): the choices of a
         * type in the seed's order (a bill's period or operator, a donation's cause).
         * Answer: {"success":1,"data":[{"product_code","product_name"}]}.
         */
        server.get("api2/tokopediaProductCategory", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonArray data = new JsonArray();
                for (JsonObject c : state.findAll("biller_categories", "category", r.value("category", ""))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("product_code", ShopState.str(c, "product_code", ""));
                    o.addProperty("product_name", ShopState.str(c, "product_name", ""));
                    data.add(o);
                }
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * tokopedia (POST api2/tokopedia, type=inquiry, product_code, client_number): the bill of
         * a known customer number for that product: the customer's rows, then the period, the
         * bill (monthly bill times the product's months), the admin fee and "Total Bayar";
         * sales_price is that total.
         * Answer: {"success":1,"data":{"type":"inquiry","attributes":{"product_code",
         * "client_number","sales_price","inquiry_result":[{"name","value"}]}}}.
         * Refused (unknown product or customer number): success 0 and, as the bill service words
         * its errors, "data":[{"status":"400","detail":"rpc error: code = Internal desc = ..."}].
         */
        server.post("api2/tokopedia", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                if (!"inquiry".equals(r.value("type"))) return inquiryError("Jenis permintaan tidak dikenal");
                JsonObject product = billedProduct(state, r.value("product_code"));
                if (product == null) return inquiryError("Produk tidak ditemukan");
                JsonObject customer = customer(state, product, r.value("client_number"));
                if (customer == null) return inquiryError("Nomor pelanggan tidak terdaftar");

                JsonObject attributes = new JsonObject();
                attributes.addProperty("product_code", ShopState.str(product, "product_code", ""));
                attributes.addProperty("client_number", r.value("client_number"));
                attributes.addProperty("sales_price", billTotal(product, customer));
                attributes.add("inquiry_result", inquiryRows(product, customer));
                JsonObject data = new JsonObject();
                data.addProperty("type", "inquiry");
                data.add("attributes", attributes);
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * billerCheckout (POST api2/billerCheckout, checkout[user_id], [product_code],
         * [client_number], [payment_method], [sales_price], [total_price]): a new biller order of
         * the user, waiting for payment. The price is the product's price, or for a billed
         * product the inquiry's total for that customer number; the prices sent must equal it.
         * The payment method must be an active one meant for bills (LinkAja). The order code is
         * "BL" + yyMMdd + a 4-digit number.
         * Answer: {"success":1,"data":{"order_code","total_price"}}; refused: success 0.
         */
        server.post("api2/billerCheckout", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject user = state.user(r.value("checkout[user_id]"));
                if (user == null) return ShopServer.fail("Pengguna tidak ditemukan");
                String clientNumber = r.value("checkout[client_number]", "");
                if (clientNumber.isEmpty()) return ShopServer.fail("Nomor pelanggan belum diisi");
                JsonObject method = state.find("payment_methods", "metode", r.value("checkout[payment_method]"));
                if (method == null || !ShopState.bool(method, "active") || !ShopState.bool(method, "biller")) {
                    return ShopServer.fail("Metode pembayaran tidak dapat dipakai untuk tagihan dan top-up");
                }

                JsonObject order = new JsonObject();
                int price;
                String code = r.value("checkout[product_code]");
                JsonObject product = find(HomeCalls.active(ShopState.objects(state.list("biller_products"))), "product_code", code);
                JsonObject billed = billedProduct(state, code);
                if (product != null) {
                    price = ShopState.integer(product, "price", 0);
                    order.addProperty("category", ShopState.str(product, "type", ""));
                    order.addProperty("operator", ShopState.str(product, "operator", ""));
                    order.addProperty("product_name", ShopState.str(product, "product_name", ""));
                    order.addProperty("product_note", ShopState.str(product, "note", ""));
                } else if (billed != null) {
                    JsonObject customer = customer(state, billed, clientNumber);
                    if (customer == null) return ShopServer.fail("Nomor pelanggan tidak terdaftar");
                    price = billTotal(billed, customer);
                    String category = ShopState.str(billed, "category", "");
                    JsonObject menu = state.find("biller_menu", "type", category);
                    order.addProperty("category", category);
                    order.addProperty("product_name", ShopState.str(menu, "title", "") + " " + ShopState.str(billed, "product_name", ""));
                    order.add("invoice", inquiryRows(billed, customer));
                } else {
                    return ShopServer.fail("Produk tidak ditemukan");
                }
                if (r.integer("checkout[sales_price]", -1) != price || r.integer("checkout[total_price]", -1) != price) {
                    return ShopServer.fail("Harga sudah berubah, silakan ulangi pembelian");
                }

                String orderCode = "BL" + new SimpleDateFormat("yyMMdd", Locale.US).format(new Date())
                        + String.format(Locale.US, "%04d", state.list("biller_orders").size() + 1);
                order.addProperty("order_code", orderCode);
                order.addProperty("user_id", user.get("user_id").getAsInt());
                order.addProperty("date", ShopState.now());
                order.addProperty("product_code", code);
                order.addProperty("customer_number", clientNumber);
                order.addProperty("payment_method", ShopState.str(method, "metode", ""));
                order.addProperty("price", price);
                order.addProperty("total_price", price);
                order.addProperty("status", STATUS_WAITING);
                state.list("biller_orders").add(order);

                JsonObject data = new JsonObject();
                data.addProperty("order_code", orderCode);
                data.addProperty("total_price", price);
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });

        /*
         * billerHistory (api2/billerHistory?user_id=&page=): the user's biller orders, newest
         * first, 5 a page.
         * Answer: {"success":1,"page":n,"data":[{"order_code","date","category","operator",
         * "product_code","product_name","product_note","customer_number","payment_method",
         * "price","total_price","status"}]}.
         */
        server.get("api2/billerHistory", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                List<JsonObject> orders = state.findAll("biller_orders", "user_id", r.value("user_id", ""));
                HomeCalls.sortBy(orders, "date", true);
                JsonArray data = new JsonArray();
                for (JsonObject order : ShopState.page(orders, r.page(), HISTORY_PER_PAGE)) {
                    JsonObject o = new JsonObject();
                    for (String f : new String[]{"order_code", "date", "category", "operator", "product_code",
                            "product_name", "product_note", "customer_number", "payment_method", "status"}) {
                        if (order.has(f)) o.addProperty(f, ShopState.str(order, f, ""));
                    }
                    o.addProperty("price", ShopState.integer(order, "price", 0));
                    o.addProperty("total_price", ShopState.integer(order, "total_price", 0));
                    data.add(o);
                }
                JsonObject o = ShopServer.ok();
                o.addProperty("page", r.page());
                o.add("data", data);
                return o;
            }
        });

        /*
         * billerDetail (api2/billerDetail?order_code=): one biller order, with its payment
         * method's name and its invoice rows (a bill's inquiry rows; a paid bill also carries its
         * reference and the date it was paid).
         * Answer: {"success":1,"data":{"order_code","date","category","product_name",
         * "client_number","sales_price","total_price","payment_method","status","invoice":[{"name","value"}]}};
         * unknown order: success 0.
         */
        server.get("api2/billerDetail", new ShopServer.Handler() {
            @Override
            public JsonObject answer(ShopState state, ApiRequest r) {
                JsonObject order = state.find("biller_orders", "order_code", r.value("order_code"));
                if (order == null) return ShopServer.fail("Pesanan tidak ditemukan");
                JsonObject method = state.find("payment_methods", "metode", ShopState.str(order, "payment_method", null));
                JsonObject data = new JsonObject();
                data.addProperty("order_code", ShopState.str(order, "order_code", ""));
                data.addProperty("date", ShopState.str(order, "date", ""));
                data.addProperty("category", ShopState.str(order, "category", ""));
                data.addProperty("product_name", ShopState.str(order, "product_name", ""));
                data.addProperty("client_number", ShopState.str(order, "customer_number", ""));
                data.addProperty("sales_price", ShopState.integer(order, "price", 0));
                data.addProperty("total_price", ShopState.integer(order, "total_price", 0));
                data.addProperty("payment_method", ShopState.str(method, "name", ShopState.str(order, "payment_method", "")));
                data.addProperty("status", ShopState.str(order, "status", ""));
                data.add("invoice", order.has("invoice") ? order.get("invoice").deepCopy() : new JsonArray());
                JsonObject o = ShopServer.ok();
                o.add("data", data);
                return o;
            }
        });
    }

    private static JsonObject find(List<JsonObject> records, String field, String value) {
        for (JsonObject o : records) {
            if (value != null && value.equals(ShopState.str(o, field, null))) return o;
        }
        return null;
    }

    /** A product billed after an inquiry: a category choice with "months". */
    private static JsonObject billedProduct(ShopState state, String productCode) {
        JsonObject c = state.find("biller_categories", "product_code", productCode);
        return c != null && c.has("months") ? c : null;
    }

    /**
     * The known customer of the product's type with this number (and, when the customer names
     * one, of this product). A BPJS Kesehatan number shorter than 16 digits is read with zeros in
     * front.
     */
    private static JsonObject customer(ShopState state, JsonObject product, String number) {
        if (number == null || number.trim().isEmpty()) return null;
        String category = ShopState.str(product, "category", "");
        StringBuilder n = new StringBuilder(number.trim());
        if (category.equals("bpjs_kesehatan")) {
            while (n.length() < BPJS_KESEHATAN_DIGITS) n.insert(0, '0');
        }
        for (JsonObject c : state.findAll("biller_customers", "client_number", n.toString())) {
            if (category.equals(ShopState.str(c, "category", null))
                    && (!c.has("product_code") || ShopState.str(c, "product_code", "").equals(ShopState.str(product, "product_code", "")))) {
                return c;
            }
        }
        return null;
    }

    /** The customer's monthly bill times the product's months, plus its admin fee. */
    private static int billTotal(JsonObject product, JsonObject customer) {
        return ShopState.integer(customer, "monthly", 0) * ShopState.integer(product, "months", 1)
                + ShopState.integer(product, "admin", 0);
    }

    /** The customer's rows, then the period (when the product names one), bill, admin fee and total. */
    private static JsonArray inquiryRows(JsonObject product, JsonObject customer) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : customer.getAsJsonArray("rows")) rows.add(e.deepCopy());
        if (product.has("period_label")) {
            rows.add(row(ShopState.str(product, "period_label", ""), ShopState.integer(product, "months", 1) + " Bulan"));
        }
        int bill = ShopState.integer(customer, "monthly", 0) * ShopState.integer(product, "months", 1);
        rows.add(row(ShopState.str(product, "bill_label", "Tagihan"), rupiah(bill)));
        rows.add(row("Biaya Admin", rupiah(ShopState.integer(product, "admin", 0))));
        rows.add(row("Total Bayar", rupiah(billTotal(product, customer))));
        return rows;
    }

    private static JsonObject row(String name, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("value", value);
        return o;
    }

    /** "Rp 128.500". */
    static String rupiah(int amount) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator('.');
        return "Rp " + new DecimalFormat("#,##0", symbols).format(amount);
    }

    private static JsonObject inquiryError(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("status", "400");
        error.addProperty("detail", "rpc error: code = Internal desc = " + message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject o = ShopServer.fail(message);
        o.add("data", errors);
        return o;
    }
}
