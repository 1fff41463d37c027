package com.dev.obat24.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;

import com.dev.obat24.BuildConfig;
import com.dev.obat24.R;
import com.dev.obat24.api.ApiService;
import com.dev.obat24.api.ApiServiceGenerator;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.base.object.SpinnerOption;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.map.BaseLocation;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.dev.obat24.transaction.PaymentMethod;
import com.dev.obat24.transaction.ShippingMethod;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PayloadBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The app's shared helpers: the start-up calls (initApp), the cart changes of the quantity
 * pickers, number, money and date texts in Indonesian, tracking, the prescription photo, the map
 * URLs, and small view and text helpers.
 */
public class AppUtils {
    private static AppUtils appUtils;

    /**
     * A product's quantity step and largest quantity when the server gives none of its own (see
     * Product and Cart). A hamper moves one at a time, up to MAXIMUM_BUY_BINGKISAN.
     */
    public static final int STEP_BUY = 1;
    public static final int MAXIMUM_BUY = 100;
    public static final int MAXIMUM_BUY_BINGKISAN = 10;

    /**
     * Rows of one page of the server's product lists and purchase history: a shorter page is
     * the last one.
     */
    public static final int PRODUCT_LIST_PERPAGE = 20;
    public static final int HISTORY_PEMBELIAN_PERPAGE = 10;

    /**
     * A prescription photo is decoded at about this many pixels a side before it is sent, and
     * its preview at a quarter of its size.
     */
    public static final int RESEP_RESOLUTION = 720;
    public static final int RESEP_SAMPLE_SIZE = 4;

    /**
     * Milliseconds a swiped-away cart row waits before it is removed, while it can be undone.
     */
    public static final Integer PENDING_REMOVAL_TIMEOUT = 3000;

    /**
     * An FSoft session (saved as its start in ms) lasts this long.
     */
    private static final long SESSION_FSOFT_DURATION = TimeUnit.HOURS.toMillis(24);

    private static final String DATE_FORMAT_SERVER = "yyyy-MM-dd HH:mm:ss";
    private static final String MARKET_URL = "market://details?id=";
    private static final String MARKET_WEB_URL = "https://play.google.com/store/apps/details?id=";
    private static final String GEOCODE_BASE_URL = "https://maps.googleapis.com/";
    private static final String GEOCODE_URL = "maps/api/geocode/json?";

    private final Locale locale = new Locale("in", "ID");
    private Gson gson;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private boolean popupDisabled = false;

//    ---------------------------------------------------------------------------------------------- Start

    /**
     * Runs on every start (SplashActivity) and after a login (MenuActivity). Without an API key
     * yet, it first asks the server for one (requestToken) and stores it; the calls that need the
     * key wait for it only on this path. Then it loads the shop's background data for the user
     * (getInit, api2/background) into the local tables: config values, payment and shipping
     * methods and the newest app version. When that is stored, the screen started last hears
     * onApiCallInitDone, so it can apply the config.
     */
    public void initApp(Activity activity) {
        final SQLiteDatabaseHelper dbHelper = getDbHelper(activity);
        final ApiService apiService = ApiServiceGenerator.createService(activity, ApiService.class);

        if (dbHelper.getApiKey() == null) {
            String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            apiService.requestToken(BuildConfig.APPLICATION_ID, getVersionNow(activity), deviceId)
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            if (response.isSuccessful() && DataUtils.getInstance().isValidString(response.body(), "api_key")) {
                                dbHelper.setApiKey(response.body().get("api_key").getAsString());
                                loadInit(dbHelper, apiService);
                            } else {
                                DebugUtils.getInstance().e("AppUtils", "initApp: no api_key in the answer, code " + response.code());
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            DebugUtils.getInstance().e("AppUtils", "initApp: requestToken failed: " + t.getMessage());
                        }
                    });
        } else {
            loadInit(dbHelper, apiService);
        }
    }

    private void loadInit(final SQLiteDatabaseHelper dbHelper, ApiService apiService) {
        apiService.getInit(dbHelper.getUserId()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    DebugUtils.getInstance().e("AppUtils", "initApp: getInit answered " + response.code());
                    return;
                }
                storeInit(dbHelper, response.body());

                Activity activity = currentActivity.get();
                if (activity instanceof ApiSupportedActivity && !activity.isFinishing()) {
                    ((ApiSupportedActivity) activity).onApiCallInitDone();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DebugUtils.getInstance().e("AppUtils", "initApp: getInit failed: " + t.getMessage());
            }
        });
    }

    /**
     * Each part of the answer is stored only when present: "config" (name to value), the lists
     * "payment_method" and "shipping_method", and "version" (version_name, critical).
     */
    private void storeInit(SQLiteDatabaseHelper dbHelper, JsonObject body) {
        if (DataUtils.getInstance().isValid(body, "config")) {
            for (Map.Entry<String, JsonElement> entry : body.get("config").getAsJsonObject().entrySet()) {
                dbHelper.setConfigParam(entry.getKey(), entry.getValue().isJsonNull() ? null : entry.getValue().getAsString());
            }
        }
        if (DataUtils.getInstance().isValid(body, "payment_method")) {
            List<PaymentMethod> paymentMethods = gsonFormatter().fromJson(body.get("payment_method"), new TypeToken<List<PaymentMethod>>() {}.getType());
            dbHelper.setPaymentMethodList(paymentMethods);
        }
        if (DataUtils.getInstance().isValid(body, "shipping_method")) {
            List<ShippingMethod> shippingMethods = gsonFormatter().fromJson(body.get("shipping_method"), new TypeToken<List<ShippingMethod>>() {}.getType());
            dbHelper.setShippingMethodList(shippingMethods);
        }
        if (DataUtils.getInstance().isValid(body, "version")) {
            JsonObject version = body.get("version").getAsJsonObject();
            if (DataUtils.getInstance().isValidString(version, "version_name")) {
                dbHelper.setVersion(version.get("version_name").getAsString(),
                        DataUtils.getInstance().isValid(version, "critical") && version.get("critical").getAsBoolean());
            }
        }
    }

    /**
     * Set when a screen has already shown a message to the user on this start (a push message, a
     * deep link), so that no other popup follows it in the same session.
     */
    public void disablePopupForThisSession(boolean disabled) {
        this.popupDisabled = disabled;
    }

    /**
     * Kept without holding the activity alive; initApp's answer goes to it.
     */
    public void setCurrentActivity(Activity activity) {
        this.currentActivity = new WeakReference<>(activity);
    }

    /**
     * Indonesian: the app's language, dates and number separators (12.500).
     */
    public Locale getLocale() {
        return locale;
    }

    public String getVersionNow(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    /**
     * Opens this app's page in the store, or the page of packageName.
     */
    public void goToMarket(Activity activity) {
        goToMarket(activity, activity.getPackageName());
    }

    public void goToMarket(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_WEB_URL + packageName)));
        }
    }

    /**
     * The Gson that reads the server's answers; it reads dates written as yyyy-MM-dd HH:mm:ss.
     */
    public Gson gsonFormatter() {
        if (gson == null) {
            gson = new GsonBuilder().setDateFormat(DATE_FORMAT_SERVER).create();
        }
        return gson;
    }

    /**
     * Whether a failed call is worth a reload page: true when it failed on the connection or on
     * an unreadable answer (the base failure texts, or no text), false when the server answered
     * with a message of its own, which a reload would only repeat.
     */
    public boolean showReloadPage(Activity activity, String message) {
        return message == null || message.isEmpty()
                || message.equals(activity.getString(R.string.connection_error_message_timeout))
                || message.equals(activity.getString(R.string.connection_error_message_json_falseformat));
    }

//    ---------------------------------------------------------------------------------------------- Tracking

    /**
     * A screen view, e.g. "Troli", in both analytics.
     */
    public void addTrackingPage(Activity activity, String page) {
        Bundle bundle = new Bundle();
        bundle.putString("page", page);
        FirebaseAnalytics.getInstance(activity).logEvent("page_view", bundle);

        PayloadBuilder properties = new PayloadBuilder();
        properties.putAttrString("Page", page);
        MoEHelper.getInstance(activity).trackEvent("Page View", properties.build());
    }

    /**
     * An action within a category, e.g. "Upload Resep" / "Success" / an order code. The analytics
     * event name is the category in lower case with "_" for spaces ("upload_resep").
     */
    public void addTrackingEvent(Activity activity, String category, String action, String label) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("label", label);
        FirebaseAnalytics.getInstance(activity).logEvent(category.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_"), bundle);

        PayloadBuilder properties = new PayloadBuilder();
        properties.putAttrString("Action", action);
        properties.putAttrString("Label", label);
        MoEHelper.getInstance(activity).trackEvent(category, properties.build());
    }

//    ---------------------------------------------------------------------------------------------- Cart

    /**
     * Puts cart's quantity on top of what the cart already holds of its product (the pickers pass
     * one step). The new quantity keeps to the product's rules: a multiple of its step and not
     * above its maximum (see cartQuantity). The row keeps the product's data from cart.
     */
    public void addToCart(Activity activity, Cart cart) {
        SQLiteDatabaseHelper dbHelper = getDbHelper(activity);
        double quantity = dbHelper.getProductQuantityInCart(cart.getProductId()) + cart.getQuantity();
        quantity = cartQuantity(quantity, cart.getProductMaxQty(), cart.getProductMultiplyQty());
        if (quantity > 0) {
            dbHelper.setCart(cartRow(cart, quantity));
        }
    }

    /**
     * Buy again: every cart of the list is added as above with its own quantity, then a short
     * note shows on view.
     */
    public void addToCart(Activity activity, List<Cart> carts, View view) {
        for (Cart cart : carts) {
            addToCart(activity, cart);
        }
        Snackbar.make(view, "Produk telah dimasukkan ke troli", Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Takes cart's quantity off the product's row, whose other data stay (the cart screen's minus
     * passes no packet); at 0 or below the row is removed.
     */
    public void subtractFromCart(Activity activity, Cart cart) {
        SQLiteDatabaseHelper dbHelper = getDbHelper(activity);
        double quantity = dbHelper.getProductQuantityInCart(cart.getProductId()) - cart.getQuantity();
        if (quantity <= 0) {
            dbHelper.removeCart(cart);
        } else {
            dbHelper.updateCartQuantity(Collections.singletonList(cartRow(cart, quantity)));
        }
    }

    /**
     * Stores cart as the product's row with exactly its quantity (the product screen has already
     * rounded it); 0 or less removes the row.
     */
    public void setCart(Activity activity, Cart cart) {
        SQLiteDatabaseHelper dbHelper = getDbHelper(activity);
        if (cart.getQuantity() <= 0) {
            dbHelper.removeCart(cart);
        } else {
            dbHelper.setCart(cart);
        }
    }

    /**
     * The quantity rounded up to a multiple of step, then lowered by steps until it is within
     * max: step 3, max 10 turns 7 into 9 and 11 into 9; step 3, max 2 leaves 0.
     */
    private double cartQuantity(double quantity, int max, int step) {
        double result = Math.ceil(quantity / step) * step;
        while (result > max) {
            result -= step;
        }
        return Math.max(0, result);
    }

    private Cart cartRow(Cart cart, double quantity) {
        return new Cart(cart.getProductId(), cart.getImage(), cart.getProductName(), cart.getProductPrice(),
                cart.getProductMaxQty(), cart.getProductMultiplyQty(), cart.getResep() != null && cart.getResep(),
                quantity, cart.getProductPrice() * quantity, cart.getSatuan(), cart.getPacket());
    }

    private SQLiteDatabaseHelper getDbHelper(Activity activity) {
        if (activity instanceof BaseActivity && ((BaseActivity) activity).getDbHelper() != null) {
            return ((BaseActivity) activity).getDbHelper();
        }
        return new SQLiteDatabaseHelper(activity);
    }

//    ---------------------------------------------------------------------------------------------- Numbers and money

    /**
     * A whole number without separators, as the server takes it: 12500.0 gives "12500".
     */
    public String standardNumberFormat(double value) {
        return standardNumberFormat(value, false);
    }

    /**
     * With withSeparator, thousands are grouped the Indonesian way: "12.500".
     */
    public String standardNumberFormat(double value, boolean withSeparator) {
        DecimalFormat format = new DecimalFormat(withSeparator ? "#,##0" : "0", new DecimalFormatSymbols(locale));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * "Rp 12.500".
     */
    public String currencyFormat(double value) {
        return "Rp " + standardNumberFormat(value, true);
    }

    public String summaryDoubleToString(double value) {
        return summaryDoubleToString(value, false, false, false);
    }

    public String summaryDoubleToString(double value, boolean isMinus) {
        return summaryDoubleToString(value, isMinus, false, false);
    }

    public String summaryDoubleToString(double value, boolean isMinus, boolean showZero) {
        return summaryDoubleToString(value, isMinus, showZero, false);
    }

    /**
     * An amount of a price summary: "Rp 12.500", or "- Rp 12.500" for a deduction (isMinus).
     * Zero shows "-" unless showZero ("Rp 0"); with zeroToGratis it shows "Gratis" (free).
     */
    public String summaryDoubleToString(double value, boolean isMinus, boolean showZero, boolean zeroToGratis) {
        if (value == 0) {
            if (zeroToGratis) return "Gratis";
            if (!showZero) return "-";
        }
        return (isMinus ? "- " : "") + currencyFormat(value);
    }

    /**
     * The remainder of value / divisor, e.g. 12345 and 100 give 45.
     */
    public double mod(double value, double divisor) {
        return value % divisor;
    }

//    ---------------------------------------------------------------------------------------------- Dates

    public String getCurrentDateTime(String format) {
        return new SimpleDateFormat(format, locale).format(new Date());
    }

    /**
     * "05 Januari 2020", with withTime "05 Januari 2020 14:30".
     */
    public String displayDate(Date date, boolean withTime) {
        return new SimpleDateFormat(withTime ? "dd MMMM yyyy HH:mm" : "dd MMMM yyyy", locale).format(date);
    }

    /**
     * The same for a server date text (yyyy-MM-dd HH:mm:ss); a text that is not such a date is
     * returned as it is.
     */
    public String displayDate(String date, boolean withTime) {
        return displayDate(date, withTime ? "dd MMMM yyyy HH:mm" : "dd MMMM yyyy");
    }

    /**
     * A server date text (yyyy-MM-dd HH:mm:ss) in the given pattern; a text that is not such a
     * date is returned as it is.
     */
    public String displayDate(String date, String format) {
        try {
            return new SimpleDateFormat(format, locale).format(new SimpleDateFormat(DATE_FORMAT_SERVER, locale).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    /**
     * "14:30".
     */
    public String displayTime(Date date) {
        return new SimpleDateFormat("HH:mm", locale).format(date);
    }

    /**
     * "Senin, 6 Januari 2020".
     */
    public String displayHumanDateFormat(Date date) {
        return new SimpleDateFormat("EEEE, d MMMM yyyy", locale).format(date);
    }

    /**
     * Whether an FSoft session started at sessionStart (ms) has run out.
     */
    public static boolean isSessionFSoftExpired(long sessionStart) {
        return System.currentTimeMillis() - sessionStart > SESSION_FSOFT_DURATION;
    }

//    ---------------------------------------------------------------------------------------------- Texts

    /**
     * Each word with a capital first letter: "obat batuk" gives "Obat Batuk".
     */
    public String toCamelCase(String text) {
        if (text == null) return null;
        StringBuilder result = new StringBuilder();
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c)) {
                wordStart = true;
                result.append(c);
            } else if (wordStart) {
                result.append(Character.toUpperCase(c));
                wordStart = false;
            } else {
                result.append(Character.toLowerCase(c));
            }
        }
        return result.toString();
    }

    /**
     * A capital first letter and the rest in lower case: "OBAT batuk" gives "Obat batuk".
     */
    public String toParagraphCase(String text) {
        if (text == null || text.isEmpty()) return text;
        return text.substring(0, 1).toUpperCase(locale) + text.substring(1).toLowerCase(locale);
    }

    /**
     * The text of a piece of HTML, without its tags and the blank lines around it.
     */
    public String fromHtml(String html) {
        if (html == null) return "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString().trim();
        }
        return Html.fromHtml(html).toString().trim();
    }

    /**
     * Drops what the server's texts may carry but a screen cannot show: characters outside the
     * basic plane (four-byte UTF-8) and the replacement character of a broken byte.
     */
    public String filterUtf8(String text) {
        if (text == null) return null;
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isSurrogate(c) && c != '\uFFFD') {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Only the ASCII characters of text; the checkout notes and form fields accept no others.
     */
    public String filterAscii(String text) {
        if (text == null) return null;
        return text.replaceAll("[^\\x00-\\x7F]", "");
    }

    /**
     * Base64 of the text's UTF-8 bytes on one line, as form fields take it.
     */
    public String base64encode(String text) {
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * The salutations of the name forms. Their values start at 1, so the form check (a value of
     * 0 or less is empty) passes each; the forms preselect index 2, "Sdr".
     */
    public List<SpinnerOption> getPrefixSpinner() {
        List<SpinnerOption> options = new ArrayList<>();
        options.add(new SpinnerOption(1, "Bp"));
        options.add(new SpinnerOption(2, "Ibu"));
        options.add(new SpinnerOption(3, "Sdr"));
        options.add(new SpinnerOption(4, "Sdri"));
        return options;
    }

    /**
     * Where prefix stands in getPrefixSpinner, by its text in any case; the default index 2 when
     * it is none of them.
     */
    public int getPrefixSpinnerIndex(String prefix) {
        List<SpinnerOption> options = getPrefixSpinner();
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getDisplay().equalsIgnoreCase(prefix != null ? prefix.trim() : "")) {
                return i;
            }
        }
        return 2;
    }

    /**
     * The address as one line: the note, the village or street, then district, city, province
     * and country by their names in the location tables. Empty or unknown parts are left out.
     */
    public String displayAddress(Activity activity, String countryId, String provinceId, String cityId,
                                 String districtId, String village, String addressNote) {
        SQLiteDatabaseHelper dbHelper = getDbHelper(activity);
        List<String> parts = new ArrayList<>();
        addAddressPart(parts, addressNote);
        addAddressPart(parts, village);
        if (isId(districtId)) {
            BaseLocation.District district = dbHelper.getDistrict(districtId);
            if (district != null) addAddressPart(parts, district.getName());
        }
        if (isId(cityId)) {
            BaseLocation.City city = dbHelper.getCity(cityId);
            if (city != null) addAddressPart(parts, city.getName());
        }
        if (isId(provinceId)) {
            BaseLocation.Province province = dbHelper.getProvince(provinceId);
            if (province != null) addAddressPart(parts, province.getName());
        }
        if (isId(countryId)) {
            BaseLocation.Country country = dbHelper.getCountry(countryId);
            if (country != null) addAddressPart(parts, country.getName());
        }

        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            if (result.length() > 0) result.append(", ");
            result.append(part);
        }
        return result.toString();
    }

    private boolean isId(String id) {
        return id != null && !id.trim().isEmpty();
    }

    private void addAddressPart(List<String> parts, String part) {
        if (part != null && !part.trim().isEmpty() && !part.trim().equalsIgnoreCase("null")) {
            parts.add(part.trim());
        }
    }

//    ---------------------------------------------------------------------------------------------- Views

    /**
     * The same as LayoutUtils.setVisibility.
     */
    public void setVisibility(View view, int visibility) {
        LayoutUtils.getInstance().setVisibility(view, visibility);
    }

    public int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Columns of a product grid: one per 180 dp of screen width, at least two.
     */
    public int gridColumnBasedOnScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float widthDp = metrics.widthPixels / metrics.density;
        return Math.max(2, (int) (widthDp / 180));
    }

//    ---------------------------------------------------------------------------------------------- Prescription photo

    /**
     * The power of two to decode a photo with so that it stays at least reqWidth x reqHeight:
     * a 4000x3000 photo and 720 give 4.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * The bitmap turned upright as the camera recorded in the photo file at path.
     */
    public Bitmap rotateImage(Bitmap bitmap, String path) {
        int orientation;
        try {
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            DebugUtils.getInstance().e("AppUtils", "rotateImage: " + e.getMessage());
            return bitmap;
        }

        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A new file for a prepared photo in the app's private storage, named by the time.
     */
    public File getOutputMediaFile(Context context) {
        return getOutputMediaFile(context, "RESEP_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".png");
    }

    /**
     * The file of that name in the app's private photo folder; null when the folder cannot be
     * made.
     */
    public File getOutputMediaFile(Context context, String name) {
        File directory = new File(context.getFilesDir(), "resep");
        if (!directory.exists() && !directory.mkdirs()) {
            DebugUtils.getInstance().e("AppUtils", "getOutputMediaFile: cannot make " + directory);
            return null;
        }
        return new File(directory, name);
    }

//    ---------------------------------------------------------------------------------------------- Map

    /**
     * The geocoding query for the address text of an address search suggestion; the caller adds
     * its key. The service's base is the system property geocode.base.url when set (a stand-in).
     */
    public String urlMapGetLatLng(String placeId) {
        return System.getProperty("geocode.base.url", GEOCODE_BASE_URL) + GEOCODE_URL + "address=" + Uri.encode(placeId);
    }

    /**
     * The reverse geocoding query for a position; the caller adds its key.
     */
    public String urlMapGetDetail(LatLng latLng) {
        return System.getProperty("geocode.base.url", GEOCODE_BASE_URL) + GEOCODE_URL + "latlng=" + latLng.latitude + "," + latLng.longitude + "&language=id";
    }

    public static AppUtils getInstance() {
        if (appUtils == null) {
            appUtils = new AppUtils();
        }

        return appUtils;
    }
}
