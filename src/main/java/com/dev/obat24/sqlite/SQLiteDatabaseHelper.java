package com.dev.obat24.sqlite;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.base.object.SpinnerOption;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.home.notifikasi.NotifikasiPenawaran;
import com.dev.obat24.map.BaseLocation;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.RandomUtils;
import com.dev.obat24.transaction.PaymentMethod;
import com.dev.obat24.transaction.ShippingMethod;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's one way to its local SQLite database (schema in SQLiteHelper): the logged-in account,
 * the API key, config values, the cart, search history, notification counters, offers, payment
 * and shipping methods, the location tables, cart statuses and the version check. Every screen
 * gets one through BaseActivity.getDbHelper(); services and the interceptor make their own.
 */
public class SQLiteDatabaseHelper {

    /**
     * Data files in src/main/assets that fill the location and cart-status tables.
     */
    private static final String ASSET_LOCATION = "location.json";
    private static final String ASSET_CART_STATUS = "cart_status.json";

    /**
     * Config names this class keeps its own values under.
     */
    private static final String CONFIG_PRODUCT_SEEN_ID = "PRODUCT_SEEN_ID";
    private static final String CONFIG_CHAT_MID = "CHAT_MID";
    private static final String CONFIG_USER_HAS_GOOD_SURVEY_DONE = "USER_HAS_GOOD_SURVEY_DONE";
    private static final String CONFIG_K24KLIKPOINT_BALANCE = "CONFIG_K24KLIKPOINT_BALANCE";

    /**
     * How many seen products are remembered, newest first.
     */
    private static final int PRODUCT_SEEN_MAX = 20;
    private static final int CHAT_MID_LENGTH = 16;

    private static final String NOTIF_ALL = "notif_all";
    private static final String NOTIF_ORDER = "notif_update_pesanan";
    private static final String NOTIF_K24KLIK_POINT = "notif_k24klik_point";
    private static final String NOTIF_DIRECT_MESSAGES = "notif_direct_messages";

    private final Context context;
    private final SQLiteHelper sqLiteHelper;

    /**
     * Touches nothing of the context yet, so a service may build one in a field initializer,
     * before its base context is attached.
     */
    public SQLiteDatabaseHelper(Context context) {
        this.context = context;
        this.sqLiteHelper = new SQLiteHelper(context);
    }

    private SQLiteDatabase db() {
        return sqLiteHelper.getWritableDatabase();
    }

//    ---------------------------------------------------------------------------------------------- Account

    /**
     * Stores the account as the one logged in, replacing any earlier login.
     */
    public void setLogin(Account account) {
        ContentValues values = new ContentValues();
        values.put("user_id", account.getID());
        values.put("username", account.getUsername());
        values.put("password", account.getPasswordDecrypted());
        values.put("name", account.getName());
        values.put("last_name", account.getLastName());
        values.put("gender", account.getGender());
        values.put("prefix", account.getPrefix());
        values.put("mobile_phone", account.getMobilePhone());
        values.put("mobile_phone_verified", account.getMobilePhoneVerified() ? 1 : 0);
        values.put("referral_code", account.getReferralCode());
        Date birthDate = account.getBirthDate();
        values.put("birth_date", birthDate != null ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthDate) : null);

        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete("account", null, null);
            db.insert("account", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        DebugUtils.getInstance().v("setLogin: " + account.getID());
    }

    /**
     * The logged-in account, or null when nobody is logged in. Address fields are not stored and
     * stay empty.
     */
    public Account getLoggedinAccount() {
        Cursor cursor = db().query("account", null, null, null, null, null, "_id DESC", "1");
        try {
            if (!cursor.moveToFirst()) return null;

            Account account = new Account();
            account.setID(cursor.getInt(cursor.getColumnIndex("user_id")));
            account.setUsername(cursor.getString(cursor.getColumnIndex("username")));
            account.setPassword(cursor.getString(cursor.getColumnIndex("password")));
            account.setName(cursor.getString(cursor.getColumnIndex("name")));
            account.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
            account.setGender(cursor.getString(cursor.getColumnIndex("gender")));
            account.setPrefix(cursor.getString(cursor.getColumnIndex("prefix")));
            account.setMobilePhone(cursor.getString(cursor.getColumnIndex("mobile_phone")));
            account.setMobilePhoneVerified(cursor.getInt(cursor.getColumnIndex("mobile_phone_verified")) == 1);
            account.setReferralCode(cursor.getString(cursor.getColumnIndex("referral_code")));
            String birthDate = cursor.getString(cursor.getColumnIndex("birth_date"));
            if (birthDate != null && !birthDate.isEmpty()) {
                try {
                    account.setBirthDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthDate));
                } catch (java.text.ParseException e) {
                    DebugUtils.getInstance().e("getLoggedinAccount: birth_date " + e.getMessage());
                }
            }
            return account;
        } finally {
            cursor.close();
        }
    }

    /**
     * The logged-in user's id as text, or null when nobody is logged in.
     */
    public String getUserId() {
        Account account = getLoggedinAccount();
        return account != null ? String.valueOf(account.getID()) : null;
    }

    public void setPasswordAccount(int userId, String password) {
        ContentValues values = new ContentValues();
        values.put("password", password);
        db().update("account", values, "user_id = ?", new String[]{String.valueOf(userId)});
    }

    /**
     * Logs out: forgets the account, the user's notification counters and point balance, and the
     * user's FSoft session kept in the package-named preferences.
     */
    public void removeLogin(Context context) {
        SQLiteDatabase db = db();
        db.delete("account", null, null);
        db.delete("notif", null, null);
        removeConfigParam(CONFIG_K24KLIKPOINT_BALANCE);

        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.remove("SESSION_FSOFT");
        editor.remove("ID_FSOFT");
        editor.apply();
        DebugUtils.getInstance().v("removeLogin");
    }

//    ---------------------------------------------------------------------------------------------- Api key

    /**
     * The key sent in every request's Authorization header, or null before one is stored.
     */
    public String getApiKey() {
        Cursor cursor = db().query("api", new String[]{"key"}, null, null, null, null, "_id DESC", "1");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Keeps one key: the new one replaces any earlier.
     */
    public void setApiKey(String key) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete("api", null, null);
            db.insert("api", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

//    ---------------------------------------------------------------------------------------------- Config

    /**
     * The value stored under name, or null when there is none.
     */
    public String getConfigParam(String name) {
        Cursor cursor = db().query("config", new String[]{"value"}, "name = ?", new String[]{name}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The value stored under name, or defaultValue when there is none.
     */
    public String getConfigParam(String name, String defaultValue) {
        String value = getConfigParam(name);
        return value != null ? value : defaultValue;
    }

    public void setConfigParam(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("_id", name);
        values.put("name", name);
        values.put("value", value);
        db().insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stores the number as text that Double.parseDouble reads back, e.g. 12500.0.
     */
    public void setConfigParam(String name, Double value) {
        setConfigParam(name, value != null ? String.valueOf(value) : null);
    }

    public void removeConfigParam(String name) {
        db().delete("config", "name = ?", new String[]{name});
    }

    /**
     * Remembered after the user chose to rate the app in the store.
     */
    public void setUserHasGoodSurveyDone() {
        setConfigParam(CONFIG_USER_HAS_GOOD_SURVEY_DONE, "1");
    }

    /**
     * The id the chat widget knows this device by: made once at random and kept.
     */
    public String getChatMid() {
        String mid = getConfigParam(CONFIG_CHAT_MID);
        if (mid == null || mid.isEmpty()) {
            mid = RandomUtils.getInstance().generateString(CHAT_MID_LENGTH);
            setConfigParam(CONFIG_CHAT_MID, mid);
        }
        return mid;
    }

//    ---------------------------------------------------------------------------------------------- Seen products

    /**
     * Ids of the products last opened, newest first, joined by commas (e.g. "12,7,30"); null when
     * none was opened yet.
     */
    public String getProductSeenId() {
        return getConfigParam(CONFIG_PRODUCT_SEEN_ID);
    }

    /**
     * Puts the id first in the seen list; an id already there moves to the front. The list keeps
     * the newest PRODUCT_SEEN_MAX ids.
     */
    public void addProductSeenId(String productId) {
        List<String> ids = new ArrayList<>();
        ids.add(productId);
        String stored = getProductSeenId();
        if (stored != null && !stored.isEmpty()) {
            for (String id : stored.split(",")) {
                if (!id.equals(productId) && ids.size() < PRODUCT_SEEN_MAX) {
                    ids.add(id);
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        for (String id : ids) {
            if (builder.length() > 0) builder.append(",");
            builder.append(id);
        }
        setConfigParam(CONFIG_PRODUCT_SEEN_ID, builder.toString());
    }

//    ---------------------------------------------------------------------------------------------- Search history

    /**
     * Past search queries, the most recently searched first.
     */
    public List<String> getSearchHistory() {
        List<String> result = new ArrayList<>();
        Cursor cursor = db().query("search_history", new String[]{"search_query"}, null, null, null, null, "searched_at DESC, _id DESC");
        try {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Records a search; searching the same text again moves it to the top. Empty queries are not
     * recorded.
     */
    public void saveSearchHistory(String query) {
        if (query == null || query.trim().isEmpty()) return;
        ContentValues values = new ContentValues();
        values.put("search_query", query);
        values.put("searched_at", now());
        db().insertWithOnConflict("search_history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void removeSeachHistory(String query) {
        db().delete("search_history", "search_query = ?", new String[]{query});
    }

    public void clearSeachHistory() {
        db().delete("search_history", null, null);
    }

//    ---------------------------------------------------------------------------------------------- Cart

    /**
     * Every cart row, in the order the products were put in. The subtotal is price times
     * quantity.
     */
    public List<Cart> getCart() {
        List<Cart> result = new ArrayList<>();
        Cursor cursor = db().query("cart", null, null, null, null, null, "_id ASC");
        try {
            while (cursor.moveToNext()) {
                double price = cursor.getDouble(cursor.getColumnIndex("price"));
                double quantity = cursor.getDouble(cursor.getColumnIndex("quantity"));
                result.add(new Cart(
                        cursor.getString(cursor.getColumnIndex("product_id")),
                        cursor.getString(cursor.getColumnIndex("image")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        price,
                        getInteger(cursor, "max_qty"),
                        getInteger(cursor, "multiply_qty"),
                        cursor.getInt(cursor.getColumnIndex("resep")) == 1,
                        quantity,
                        price * quantity,
                        cursor.getString(cursor.getColumnIndex("satuan")),
                        cursor.getInt(cursor.getColumnIndex("packet")) == 1));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Writes the row of cart's product with exactly cart's values: a new row at the end of the
     * cart when the product is not in it yet, otherwise its row is updated in place. Bingkisan
     * rows carry ids "BING_&lt;id&gt;".
     */
    public void setCart(Cart cart) {
        ContentValues values = new ContentValues();
        values.put("product_id", cart.getProductId());
        values.put("image", cart.getImage());
        values.put("name", cart.getProductName());
        values.put("price", cart.getProductPrice());
        values.put("max_qty", cart.getProductMaxQty());
        values.put("multiply_qty", cart.getProductMultiplyQty());
        values.put("resep", cart.getResep() != null && cart.getResep() ? 1 : 0);
        values.put("quantity", cart.getQuantity());
        values.put("date_updated", now());
        values.put("satuan", cart.getSatuan());
        values.put("packet", cart.getPacket() != null && cart.getPacket() ? 1 : 0);
        if (db().update("cart", values, "product_id = ?", new String[]{cart.getProductId()}) == 0) {
            db().insert("cart", null, values);
        }
    }

    public void removeCart(Cart cart) {
        db().delete("cart", "product_id = ?", new String[]{cart.getProductId()});
    }

    public void clearCart() {
        db().delete("cart", null, null);
    }

    /**
     * Stores each cart's quantity on its product's row.
     */
    public void updateCartQuantity(List<Cart> carts) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (Cart cart : carts) {
                ContentValues values = new ContentValues();
                values.put("quantity", cart.getQuantity());
                values.put("date_updated", now());
                db.update("cart", values, "product_id = ?", new String[]{cart.getProductId()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Quantity of the product in the cart, 0 when it is not there.
     */
    public double getProductQuantityInCart(String productId) {
        Cursor cursor = db().query("cart", new String[]{"quantity"}, "product_id = ?", new String[]{productId}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getDouble(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The stored maximum of the product's row as the server or product gave it, null when the
     * product is not in the cart (or has none).
     */
    public Integer getProductMaxQtyInCart(String productId) {
        return getCartInteger(productId, "max_qty");
    }

    /**
     * The stored quantity step of the product's row, null when the product is not in the cart
     * (or has none).
     */
    public Integer getProductMultiplyQtyInCart(String productId) {
        return getCartInteger(productId, "multiply_qty");
    }

    /**
     * Unit price of the product in the cart, 0 when it is not there.
     */
    public double getProductPriceInCart(String productId) {
        Cursor cursor = db().query("cart", new String[]{"price"}, "product_id = ?", new String[]{productId}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getDouble(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public void updateCartPrice(String productId, double price) {
        ContentValues values = new ContentValues();
        values.put("price", price);
        db().update("cart", values, "product_id = ?", new String[]{productId});
    }

    /**
     * Stores new limits for the product's row and brings its quantity within them (see
     * validateCartQuantity).
     */
    public void updateCartMaxMultipleQtyAndValidate(String productId, Integer maxQty, Integer multiplyQty) {
        ContentValues values = new ContentValues();
        values.put("max_qty", maxQty);
        values.put("multiply_qty", multiplyQty);
        db().update("cart", values, "product_id = ?", new String[]{productId});
        validateCartQuantity(productId);
    }

    /**
     * Stores a new maximum for the product's row (its step stays) and brings its quantity within
     * it.
     */
    public void updateCartMaxAndValidate(String productId, Integer maxQty) {
        ContentValues values = new ContentValues();
        values.put("max_qty", maxQty);
        db().update("cart", values, "product_id = ?", new String[]{productId});
        validateCartQuantity(productId);
    }

    /**
     * Same limits as Cart's getters: a maximum of null or 0 or less means AppUtils.MAXIMUM_BUY, a
     * step of null or 1 or less means AppUtils.STEP_BUY. The quantity is rounded up to a multiple
     * of the step and then lowered by steps until it is within the maximum, as the product screen
     * rounds a typed quantity: step 3, max 10 turns 7 into 9 and 11 into 9. A row left with
     * nothing to buy (e.g. step 3, max 2) is removed.
     */
    private void validateCartQuantity(String productId) {
        Cursor cursor = db().query("cart", new String[]{"quantity", "max_qty", "multiply_qty"}, "product_id = ?", new String[]{productId}, null, null, null);
        double quantity;
        Integer maxQty;
        Integer multiplyQty;
        try {
            if (!cursor.moveToFirst()) return;
            quantity = cursor.getDouble(0);
            maxQty = cursor.isNull(1) ? null : cursor.getInt(1);
            multiplyQty = cursor.isNull(2) ? null : cursor.getInt(2);
        } finally {
            cursor.close();
        }

        int max = (maxQty != null && maxQty > 0) ? maxQty : AppUtils.MAXIMUM_BUY;
        int step = (multiplyQty != null && multiplyQty > 1) ? multiplyQty : AppUtils.STEP_BUY;

        double validQuantity = Math.ceil(quantity / step) * step;
        while (validQuantity > max) {
            validQuantity -= step;
        }

        if (validQuantity <= 0) {
            db().delete("cart", "product_id = ?", new String[]{productId});
        } else if (validQuantity != quantity) {
            ContentValues values = new ContentValues();
            values.put("quantity", validQuantity);
            db().update("cart", values, "product_id = ?", new String[]{productId});
        }
    }

    private Integer getCartInteger(String productId, String column) {
        Cursor cursor = db().query("cart", new String[]{column}, "product_id = ?", new String[]{productId}, null, null, null);
        try {
            return (cursor.moveToFirst() && !cursor.isNull(0)) ? cursor.getInt(0) : null;
        } finally {
            cursor.close();
        }
    }

//    ---------------------------------------------------------------------------------------------- Minimum payment

    /**
     * The smallest cart total the shop accepts, as the last cart check gave it; 0 before any.
     */
    public Double getMinimumPayment() {
        Cursor cursor = db().query("minimum_payment", new String[]{"minimum"}, null, null, null, null, "_id DESC", "1");
        try {
            return (cursor.moveToFirst() && !cursor.isNull(0)) ? cursor.getDouble(0) : 0.0;
        } finally {
            cursor.close();
        }
    }

    public void setMinimumPayment(double minimum) {
        ContentValues values = new ContentValues();
        values.put("_id", 1);
        values.put("minimum", minimum);
        db().insertWithOnConflict("minimum_payment", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

//    ---------------------------------------------------------------------------------------------- Notification counters

    /**
     * Stores the unread count of one kind: "notif_all", "notif_update_pesanan",
     * "notif_k24klik_point" or "notif_direct_messages".
     */
    public void setNotif(String type, int total) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("total", total);
        db().insertWithOnConflict("notif", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int getNotifAll() {
        return getNotif(NOTIF_ALL);
    }

    public int getNotifOrder() {
        return getNotif(NOTIF_ORDER);
    }

    public int getNotifK24klikPoint() {
        return getNotif(NOTIF_K24KLIK_POINT);
    }

    public int getNotifDirectMessages() {
        return getNotif(NOTIF_DIRECT_MESSAGES);
    }

    /**
     * Offers are counted from the penawaran table: the ones not read yet.
     */
    public int getNotifPenawaran() {
        Cursor cursor = db().rawQuery("SELECT COUNT(*) FROM penawaran WHERE is_read = ?", new String[]{"0"});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private int getNotif(String type) {
        Cursor cursor = db().query("notif", new String[]{"total"}, "type = ?", new String[]{type}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

//    ---------------------------------------------------------------------------------------------- Offers (penawaran)

    /**
     * Stores an offer that came by push, unread, dated now (local time). A null url is kept as "".
     */
    public void setPenawaran(String title, String body, String url) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("body", body);
        values.put("date_created", now());
        values.put("url", url != null ? url : "");
        values.put("is_read", 0);
        db().insert("penawaran", null, values);
    }

    /**
     * Every stored offer, the newest first.
     */
    public List<NotifikasiPenawaran> getPenawaran() {
        List<NotifikasiPenawaran> result = new ArrayList<>();
        Cursor cursor = db().query("penawaran", new String[]{"_id", "title", "body", "date_created", "url", "is_read"},
                null, null, null, null, "date_created DESC, _id DESC");
        try {
            while (cursor.moveToNext()) {
                result.add(new NotifikasiPenawaran(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.isNull(4) ? "" : cursor.getString(4),
                        cursor.getInt(5) == 1));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public void readNotifPenawaran(Integer id) {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        db().update("penawaran", values, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void readAllNotifPenawaran() {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        db().update("penawaran", values, null, null);
    }

//    ---------------------------------------------------------------------------------------------- NPS

    /**
     * Forgets the orders waiting for a satisfaction rating.
     */
    public void removeNps() {
        db().delete("nps", null, null);
    }

//    ---------------------------------------------------------------------------------------------- Version

    /**
     * Stores the newest app version the server offers and whether updating to it is required. One
     * row is kept.
     */
    public void setVersion(String versionName, boolean critical) {
        ContentValues values = new ContentValues();
        values.put("version_name", versionName);
        values.put("critical", critical ? 1 : 0);
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete("version", null, null);
            db.insert("version", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Compares the running version with the stored ones: 0 when none is newer, 1 when a newer one
     * exists and none of the newer ones is critical (optional update), 2 when a newer one is
     * critical (forced update). Versions compare by their numbers part by part, so "1.10.0" is
     * newer than "1.9.2".
     */
    public int isNeedUpdate(String version) {
        int result = 0;
        Cursor cursor = db().query("version", new String[]{"version_name", "critical"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                if (compareVersion(cursor.getString(0), version) > 0) {
                    if (cursor.getInt(1) == 1) {
                        result = 2;
                    } else if (result == 0) {
                        result = 1;
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Negative, zero or positive as a is older than, the same as, or newer than b. Each dot-separated
     * part counts by its digits only ("2-beta" counts as 2); a missing part counts as 0.
     */
    private int compareVersion(String a, String b) {
        String[] partsA = a != null ? a.split("\\.") : new String[0];
        String[] partsB = b != null ? b.split("\\.") : new String[0];
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            long numberA = i < partsA.length ? versionPart(partsA[i]) : 0;
            long numberB = i < partsB.length ? versionPart(partsB[i]) : 0;
            if (numberA != numberB) {
                return numberA < numberB ? -1 : 1;
            }
        }
        return 0;
    }

    private long versionPart(String part) {
        String digits = part.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

//    ---------------------------------------------------------------------------------------------- Payment and shipping methods

    /**
     * Replaces the stored payment methods with the server's list.
     */
    public void setPaymentMethodList(List<PaymentMethod> paymentMethods) {
        Gson gson = new Gson();
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete("payment_method", null, null);
            for (PaymentMethod paymentMethod : paymentMethods) {
                ContentValues values = new ContentValues();
                values.put("payment_id", paymentMethod.getID());
                values.put("metode", paymentMethod.getMetode());
                values.put("active", paymentMethod.isActive() ? 1 : 0);
                values.put("name", paymentMethod.getName());
                values.put("url_logo", paymentMethod.getUrlLogo());
                values.put("category", paymentMethod.getCategory());
                values.put("additional_note", paymentMethod.getAdditionalNote());
                values.put("sort", paymentMethod.getSort());
                values.put("shipping_status", paymentMethod.getShippingStatus());
                values.put("shipping_list", paymentMethod.getShippingList() != null ? gson.toJson(paymentMethod.getShippingList()) : null);
                db.insert("payment_method", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The stored payment methods by their sort order. Each call gives new objects, so a screen may
     * change them freely.
     */
    public List<PaymentMethod> getPaymentMethodList() {
        List<PaymentMethod> result = new ArrayList<>();
        Cursor cursor = db().query("payment_method", null, null, null, null, null, "sort ASC, _id ASC");
        try {
            while (cursor.moveToNext()) {
                result.add(readPaymentMethod(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The stored payment method with this code (metode, e.g. "COD"), or null.
     */
    public PaymentMethod getPaymentMethod(String metode) {
        if (metode == null) return null;
        Cursor cursor = db().query("payment_method", null, "metode = ?", new String[]{metode}, null, null, null);
        try {
            return cursor.moveToFirst() ? readPaymentMethod(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private PaymentMethod readPaymentMethod(Cursor cursor) {
        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.setID(cursor.getInt(cursor.getColumnIndex("payment_id")));
        paymentMethod.setMetode(cursor.getString(cursor.getColumnIndex("metode")));
        paymentMethod.setActive(cursor.getInt(cursor.getColumnIndex("active")) == 1);
        paymentMethod.setName(cursor.getString(cursor.getColumnIndex("name")));
        paymentMethod.setUrlLogo(cursor.getString(cursor.getColumnIndex("url_logo")));
        paymentMethod.setCategory(cursor.getString(cursor.getColumnIndex("category")));
        paymentMethod.setAdditionalNote(cursor.getString(cursor.getColumnIndex("additional_note")));
        paymentMethod.setSort(cursor.getInt(cursor.getColumnIndex("sort")));
        paymentMethod.setShippingStatus(cursor.getString(cursor.getColumnIndex("shipping_status")));
        String shippingList = cursor.getString(cursor.getColumnIndex("shipping_list"));
        if (shippingList != null) {
            paymentMethod.setShippingList(new Gson().fromJson(shippingList, String[].class));
        }
        return paymentMethod;
    }

    /**
     * Replaces the stored shipping methods with the server's list.
     */
    public void setShippingMethodList(List<ShippingMethod> shippingMethods) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete("shipping_method", null, null);
            for (ShippingMethod shippingMethod : shippingMethods) {
                ContentValues values = new ContentValues();
                values.put("shipping_id", shippingMethod.getID());
                values.put("metode", shippingMethod.getMetode());
                values.put("active", shippingMethod.isActive() ? 1 : 0);
                values.put("name", shippingMethod.getName());
                values.put("url_logo", shippingMethod.getUrlLogo());
                values.put("sort", shippingMethod.getSort());
                db.insert("shipping_method", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The stored shipping methods by their sort order, as new objects on each call.
     */
    public List<ShippingMethod> getShippingMethodList() {
        List<ShippingMethod> result = new ArrayList<>();
        Cursor cursor = db().query("shipping_method", null, null, null, null, null, "sort ASC, _id ASC");
        try {
            while (cursor.moveToNext()) {
                result.add(readShippingMethod(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The stored shipping method with this code (metode, e.g. "PAKET"), or null.
     */
    public ShippingMethod getShippingMethod(String metode) {
        if (metode == null) return null;
        Cursor cursor = db().query("shipping_method", null, "metode = ?", new String[]{metode}, null, null, null);
        try {
            return cursor.moveToFirst() ? readShippingMethod(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private ShippingMethod readShippingMethod(Cursor cursor) {
        ShippingMethod shippingMethod = new ShippingMethod();
        shippingMethod.setID(cursor.getInt(cursor.getColumnIndex("shipping_id")));
        shippingMethod.setMetode(cursor.getString(cursor.getColumnIndex("metode")));
        shippingMethod.setActive(ShippingMethod.SHIPPING_ACTIVE_LEVEL_MASTER, cursor.getInt(cursor.getColumnIndex("active")) == 1);
        shippingMethod.setName(cursor.getString(cursor.getColumnIndex("name")));
        shippingMethod.setUrlLogo(cursor.getString(cursor.getColumnIndex("url_logo")));
        shippingMethod.setSort(cursor.getInt(cursor.getColumnIndex("sort")));
        return shippingMethod;
    }

//    ---------------------------------------------------------------------------------------------- Locations

    /**
     * Fills country, province, city and district from src/main/assets/location.json, replacing
     * what they held. Runs on the first start.
     */
    public void fillLocationData(Context context) {
        JsonObject data = readAsset(context, ASSET_LOCATION);
        if (data == null) return;

        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete("country", null, null);
            db.delete("province", null, null);
            db.delete("city", null, null);
            db.delete("district", null, null);

            for (JsonElement element : data.getAsJsonArray("country")) {
                JsonObject row = element.getAsJsonObject();
                ContentValues values = new ContentValues();
                values.put("country_id", row.get("id").getAsInt());
                values.put("country_name", row.get("name").getAsString());
                db.insert("country", null, values);
            }
            for (JsonElement element : data.getAsJsonArray("province")) {
                JsonObject row = element.getAsJsonObject();
                ContentValues values = new ContentValues();
                values.put("province_id", row.get("id").getAsInt());
                values.put("province_name", row.get("name").getAsString());
                values.put("country_id", row.get("country_id").getAsInt());
                db.insert("province", null, values);
            }
            for (JsonElement element : data.getAsJsonArray("city")) {
                JsonObject row = element.getAsJsonObject();
                ContentValues values = new ContentValues();
                values.put("city_id", row.get("id").getAsInt());
                values.put("city_name", row.get("name").getAsString());
                values.put("province_id", row.get("province_id").getAsInt());
                values.put("one_hour_delivery", row.get("one_hour_delivery").getAsBoolean() ? 1 : 0);
                db.insert("city", null, values);
            }
            for (JsonElement element : data.getAsJsonArray("district")) {
                JsonObject row = element.getAsJsonObject();
                ContentValues values = new ContentValues();
                values.put("district_id", row.get("id").getAsInt());
                values.put("district_name", row.get("name").getAsString());
                values.put("city_id", row.get("city_id").getAsInt());
                db.insert("district", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        DebugUtils.getInstance().v("fillLocationData: done");
    }

    public BaseLocation.Country getCountry(String countryId) {
        if (countryId == null) return null;
        Cursor cursor = db().query("country", new String[]{"country_id", "country_name"}, "country_id = ?", new String[]{countryId}, null, null, null);
        try {
            return cursor.moveToFirst() ? new BaseLocation.Country(cursor.getInt(0), cursor.getString(1)) : null;
        } finally {
            cursor.close();
        }
    }

    public BaseLocation.Province getProvince(String provinceId) {
        if (provinceId == null) return null;
        Cursor cursor = db().query("province", new String[]{"province_id", "province_name", "country_id"}, "province_id = ?", new String[]{provinceId}, null, null, null);
        try {
            return cursor.moveToFirst() ? new BaseLocation.Province(cursor.getInt(0), cursor.getString(1), cursor.getInt(2)) : null;
        } finally {
            cursor.close();
        }
    }

    public BaseLocation.City getCity(String cityId) {
        if (cityId == null) return null;
        Cursor cursor = db().query("city", new String[]{"city_id", "city_name", "province_id", "one_hour_delivery"}, "city_id = ?", new String[]{cityId}, null, null, null);
        try {
            return cursor.moveToFirst() ? new BaseLocation.City(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3) == 1) : null;
        } finally {
            cursor.close();
        }
    }

    public BaseLocation.District getDistrict(String districtId) {
        if (districtId == null) return null;
        Cursor cursor = db().query("district", new String[]{"district_id", "district_name", "city_id"}, "district_id = ?", new String[]{districtId}, null, null, null);
        try {
            return cursor.moveToFirst() ? new BaseLocation.District(cursor.getInt(0), cursor.getString(1), cursor.getInt(2)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Spinner options: first a prompt of value 0 (which the field's validation rejects) labelled
     * with the field's name, then every country by id, so Indonesia (id 1) comes at position 1.
     */
    public List<SpinnerOption> getCountryList(Activity activity) {
        List<SpinnerOption> result = new ArrayList<>();
        result.add(new BaseLocation.Country(0, activity.getString(R.string.map_hint_country)));
        Cursor cursor = db().query("country", new String[]{"country_id", "country_name"}, null, null, null, null, "country_id ASC");
        try {
            while (cursor.moveToNext()) {
                result.add(new BaseLocation.Country(cursor.getInt(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The prompt (value 0), then the provinces of the country by name. An unknown country gives
     * the prompt alone.
     */
    public List<SpinnerOption> getProvinceList(Activity activity, String countryId) {
        List<SpinnerOption> result = new ArrayList<>();
        result.add(new BaseLocation.Province(0, activity.getString(R.string.map_hint_province), 0));
        Cursor cursor = db().query("province", new String[]{"province_id", "province_name", "country_id"}, "country_id = ?", new String[]{countryId}, null, null, "province_name ASC");
        try {
            while (cursor.moveToNext()) {
                result.add(new BaseLocation.Province(cursor.getInt(0), cursor.getString(1), cursor.getInt(2)));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The prompt (value 0), then the cities of the province by name; "0" gives the prompt alone.
     */
    public List<SpinnerOption> getCityList(Activity activity, String provinceId) {
        List<SpinnerOption> result = new ArrayList<>();
        result.add(new BaseLocation.City(0, activity.getString(R.string.map_hint_city), 0, false));
        Cursor cursor = db().query("city", new String[]{"city_id", "city_name", "province_id", "one_hour_delivery"}, "province_id = ?", new String[]{provinceId}, null, null, "city_name ASC");
        try {
            while (cursor.moveToNext()) {
                result.add(new BaseLocation.City(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3) == 1));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The prompt (value 0), then the districts of the city by name; "0" gives the prompt alone.
     */
    public List<SpinnerOption> getDistrictList(Activity activity, String cityId) {
        List<SpinnerOption> result = new ArrayList<>();
        result.add(new BaseLocation.District(0, activity.getString(R.string.map_hint_district), 0));
        Cursor cursor = db().query("district", new String[]{"district_id", "district_name", "city_id"}, "city_id = ?", new String[]{cityId}, null, null, "district_name ASC");
        try {
            while (cursor.moveToNext()) {
                result.add(new BaseLocation.District(cursor.getInt(0), cursor.getString(1), cursor.getInt(2)));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

//    ---------------------------------------------------------------------------------------------- Cart status

    /**
     * Fills cart_status from src/main/assets/cart_status.json, replacing what it held. Runs on the
     * first start.
     */
    public void fillCartStatusData() {
        JsonObject data = readAsset(context, ASSET_CART_STATUS);
        if (data == null) return;

        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete("cart_status", null, null);
            for (JsonElement element : data.getAsJsonArray("cart_status")) {
                JsonObject row = element.getAsJsonObject();
                ContentValues values = new ContentValues();
                values.put("cart_status_id", row.get("id").getAsInt());
                values.put("cart_status_message", row.get("message").getAsString());
                db.insert("cart_status", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        DebugUtils.getInstance().v("fillCartStatusData: done");
    }

    /**
     * The status text of an order's cart status id, "" for an id the table doesn't know (such as
     * 0, an answer without one).
     */
    public String getCartStatus(int cartStatusId) {
        Cursor cursor = db().query("cart_status", new String[]{"cart_status_message"}, "cart_status_id = ?", new String[]{String.valueOf(cartStatusId)}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }

//    ---------------------------------------------------------------------------------------------- Utils

    /**
     * The JSON object in an asset file, or null (logged) when it can't be read.
     */
    private JsonObject readAsset(Context context, String fileName) {
        try {
            InputStream stream = context.getAssets().open(fileName);
            Reader reader = new InputStreamReader(stream, Charset.forName("UTF-8"));
            try {
                return new JsonParser().parse(reader).getAsJsonObject();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            DebugUtils.getInstance().e("readAsset: " + fileName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Local time as "yyyy-MM-dd HH:mm:ss", the form the DATETIME columns hold.
     */
    private String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private Integer getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }
}
