/*
 * Declares the Retrofit contract for the app's backend: each abstract method describes one HTTP
 * request, and Retrofit generates the implementation at runtime from the annotations. Relative
 * paths such as api2/..., api/... and Doku/... are resolved against the base URL the Retrofit
 * instance is built with, so that URL must end with a slash for the prefixes to be kept. Every
 * method returns an unexecuted Call<JsonObject>, and nothing is sent until the caller runs
 * execute() or enqueue(). Because the body is an untyped JsonObject, all reading of response
 * fields is left to the caller. Several paths are reached by more than one method, differing in
 * HTTP verb, body encoding or the subset of fields sent.
 */
package com.dev.obat24.api;

import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * Same path as homePageDataUser below; this variant sends no query, so any user-specific data
     * depends on the server's default for a request without user_id.
     */
    @GET("api2/homePageData")
    Call<JsonObject> homePageData();

    /**
     * The primitive int means user_id is always present, so passing 0 sends user_id=0 rather than
     * dropping the parameter.
     */
    @GET("api2/homePageData")
    Call<JsonObject> homePageDataUser(@Query("user_id") int id);

    @GET("api2/productType")
    Call<JsonObject> getProductType();

    /**
     * The key here is id_user while homePageDataUser uses user_id; the backend mixes both
     * spellings, so copy the exact key when adding endpoints.
     */
    @GET("api2/background")
    Call<JsonObject> getInit(@Query("id_user") String id_user);

    @GET("api2/highlights")
    Call<JsonObject> getHighlights();

    @GET("api2/highlights2")
    Call<JsonObject> getHighlights2();

    @GET("api2/rekening")
    Call<JsonObject> getRekening();

    /**
     * Both ints are always sent, so a caller without a highlight type still transmits
     * highlight_type=0.
     */
    @GET("api2/listProductHighlight")
    Call<JsonObject> listProductHighlight(@Query("id_highlight") int id, @Query("highlight_type") int highlight_type);

    @GET("api2/listProductPromo")
    Call<JsonObject> listProductPromo(@Query("page") int page);

    /**
     * list_id is passed through as one string; any joining of several ids into it is done by the
     * caller before this call.
     */
    @GET("api2/listProductLastSeen")
    Call<JsonObject> listProductLastSeen(@Query("list_id") String list_id, @Query("page") int page);

    /**
     * Unlike getTransaction below, these values are percent-encoded by Retrofit, so an order code
     * with spaces or ampersands needs no preparation.
     */
    @GET("api2/trackingResep")
    Call<JsonObject> getTransactionResep(@Query("order_code") String order_code, @Query("user_id") String user_id);

    /**
     * encoded = true inserts both values verbatim into the query string, so the caller must
     * percent-encode them first; for example an order code containing & would otherwise split into
     * an extra parameter.
     */
    @GET("api2/tracking")
    Call<JsonObject> getTransaction(@Query(value = "order_code", encoded = true) String order_code, @Query(value = "user_id", encoded = true) String user_id);

    @GET("api2/datavoucher")
    Call<JsonObject> getDataVoucher(@Query("id_user") String id_user);

    @FormUrlEncoded
    @POST("api2/voucher")
    Call<JsonObject> voucher(@FieldMap(encoded = true) Map<String, Object> parameters);

    /**
     * The user id goes into the path segment while paging and the show_resep switch go into the
     * query; for example (12, 2, 1) requests api2/history/12?page=2&show_resep=1.
     */
    @GET("api2/history/{id}")
    Call<JsonObject> getPembelian(@Path("id") int id_user, @Query("page") int page, @Query("show_resep") int show_resep);

    /**
     * id_product is primitive and always sent, while a null id_user or list_id is omitted from the
     * URL.
     */
    @GET("api2/productseen")
    Call<JsonObject> recentProduct(@Query("id_user") String id_user, @Query("id_product") int id_product, @Query("list_id") String list);

    @GET("api2/banner")
    Call<JsonObject> getBanner();

    /**
     * fromAds is a boxed Boolean: null leaves from_ads out, and true or false is sent as that
     * word.
     */
    @GET("api2/product/{id}")
    Call<JsonObject> detailProduct(@Path("id") int id_product, @Query("from_ads") Boolean fromAds, @Query("id_user") String id_user);

    /**
     * product_ids is a single string, so any separator between ids is chosen by the caller.
     */
    @GET("api2/dataLinkSelling")
    Call<JsonObject> getDataLinkSelling(@Query("product_ids") String product_ids);

    @GET("api2/infoSehat")
    Call<JsonObject> getInfoSehat(@Query("page") int page);

    @GET("api2/videoSehat")
    Call<JsonObject> videoSehat(@Query("page") int page);

    @FormUrlEncoded
    @POST("api2/bebasbayar")
    Call<JsonObject> postBebasBayar(@FieldMap(encoded = true) Map<String, Object> parameters);

    @GET("api2/wishlist")
    Call<JsonObject> getWishlist(@Query("user_id") String id_user);

    /**
     * product_id is boxed, so a null Integer drops the field rather than sending 0.
     */
    @FormUrlEncoded
    @POST("api2/wishlistAdd")
    Call<JsonObject> wishlistAdd(@Field("user_id") String user_id, @Field("product_id") Integer product_id, @Field("label") String label);

    @GET("api2/wishlistDetail")
    Call<JsonObject> wishlistDetail(@Query("wishlist_id") Integer wishlist_id);

    /**
     * Here product_id is a String while wishlistAdd takes an Integer; both reach the form body as
     * plain text, so the server sees the same shape.
     */
    @FormUrlEncoded
    @POST("api2/wishlistRemove")
    Call<JsonObject> wishlistRemove(@Field("user_id") String user_id, @Field("wishlist_id") Integer wishlist_id, @Field("product_id") String product_id);

    @FormUrlEncoded
    @POST("api2/checkout")
    Call<JsonObject> postCheckout(@FieldMap(encoded = true) Map<String, Object> parameters, @Field("delivery_source") String deliver_data, @Field("delivery_source_type") String source);

    @Multipart
    @POST("api2/checkout")
    Call<JsonObject> postCheckout(@PartMap Map<String, RequestBody> parameters, @Part MultipartBody.Part file);

    /**
     * Seven string fields in a fixed order; mixing up the same-typed arguments compiles silently,
     * and any null among them is simply left out of the body.
     */
    @FormUrlEncoded
    @POST("api2/choosepayment")
    Call<JsonObject> postChoosePaymentData(@Field("order_code") String order_code, @Field("payment_method") String choosen_method, @Field("shipping_method") String shipping_method, @Field("shipping_costs") String shipping_costs, @Field("packing_kayu") String packing_kayu, @Field("outletapotek") String outletapotek, @Field("type_paket") String type_paket);

    /**
     * Same path as postChoosePaymentData; only the verb distinguishes reading the payment choices
     * from submitting one.
     */
    @GET("api2/choosepayment")
    Call<JsonObject> getChoosePaymentData(@Query("order_code") String order_code);

    @FormUrlEncoded
    @POST("api2/potonganpayment")
    Call<JsonObject> postPotonganPayment(@FieldMap(encoded = true) Map<String, Object> parameters);

    /**
     * GET on the same path follows as getKie; this POST form carries the submitted data.
     */
    @FormUrlEncoded
    @POST("api2/kie")
    Call<JsonObject> postKie(@FieldMap(encoded = true) Map<String, Object> parameters);

    @GET("api2/kie")
    Call<JsonObject> getKie(@Query("order_code") String order_code);

    /**
     * Paired with getDailyPoint on the same path, which only reads by user_id.
     */
    @FormUrlEncoded
    @POST("api2/dailypoint")
    Call<JsonObject> postDailyPoint(@FieldMap(encoded = true) Map<String, Object> parameters);

    @GET("api2/dailypoint")
    Call<JsonObject> getDailyPoint(@Query("user_id") String user_id);

    /**
     * POST and the getKado GET below share api2/kado; the POST carries the user id, the GET sends
     * nothing.
     */
    @FormUrlEncoded
    @POST("api2/kado")
    Call<JsonObject> postKado(@Field("user_id") String user_id);

    @FormUrlEncoded
    @POST("api2/pointhistory")
    Call<JsonObject> pointhistory(@Field("user_id") String user_id);

    @GET("api2/kado")
    Call<JsonObject> getKado();

    @FormUrlEncoded
    @POST("api2/rating")
    Call<JsonObject> postRating(@Field("id_user") String id_user, @Field("source") String source);

    /**
     * value is primitive and always sent, while a null comment or comment_outlet is omitted from
     * the form.
     */
    @FormUrlEncoded
    @POST("api2/nps")
    Call<JsonObject> nps(@Field("value") int value, @Field("order_code") String order_code, @Field("comment") String comment, @Field("comment_outlet") String comment_outlet);

    /**
     * user_id is an int here although many other endpoints take it as a String; both end up as
     * text in the form.
     */
    @FormUrlEncoded
    @POST("api2/npsConfirmation")
    Call<JsonObject> npsConfirmation(@Field("user_id") int user_id, @Field("order_code") String order_code, @Field("response") String response);

    /**
     * The bracketed names are sent as literal keys such as data[name] after form encoding; force
     * is primitive and always present.
     */
    @FormUrlEncoded
    @POST("api2/preorder")
    Call<JsonObject> preorder(@Field("data[product_name]") String product_name, @Field("data[name]") String name, @Field("data[email]") String email, @Field("data[mobile_phone]") String mobile_phone, @Field("data[source]") String source, @Field("force") int force);

    @GET("api2/notificationbadge")
    Call<JsonObject> getNotificationBadge(@Query("id_user") String id_user);

    /**
     * The user id selects the path segment and page is the only query value.
     */
    @GET("api2/notification/{id}")
    Call<JsonObject> notifikasiPemesanan(@Path("id") int id_user, @Query("page") int page);

    @GET("api2/message/{id}")
    Call<JsonObject> getMessage(@Path("id") int id_user, @Query("page") int page);

    /**
     * Both values are query strings; a null order_code leaves only user_id in the URL.
     */
    @GET("api2/orderStatus")
    Call<JsonObject> orderStatus(@Query("user_id") String user_id, @Query("order_code") String order_code);

    @FormUrlEncoded
    @POST("api2/readNotification")
    Call<JsonObject> readNotification(@Field("order_code") String order_code);

    /**
     * All three fields are Strings, so any of them may be null and silently omitted.
     */
    @FormUrlEncoded
    @POST("api2/readMessage")
    Call<JsonObject> readMessage(@Field("user_id") String user_id, @Field("sender_id") String sender_id, @Field("order_code") String order_code);

    @FormUrlEncoded
    @POST("api2/replyMessage")
    Call<JsonObject> replyMessage(@Field("user_id") String user_id, @Field("order_code") String order_code, @Field("message") String message);

    /**
     * The id is an int path segment, so api2/user/7 is requested for user 7.
     */
    @GET("api2/user/{id}")
    Call<JsonObject> profil(@Path("id") int id_user);

    /**
     * Posts to the same api2/user path as registerWithLatLng, but with the field set supplied as a
     * map under the voucher rules.
     */
    @FormUrlEncoded
    @POST("api2/user")
    Call<JsonObject> register(@FieldMap(encoded = true) Map<String, Object> parameters);

    /**
     * Seventeen positional fields, mostly Strings, so argument order must match exactly. The two
     * doubles are always sent as text, for example -6.2 becomes -6.2 and an unknown position is
     * sent as 0.0.
     */
    @FormUrlEncoded
    @POST("api2/user")
    Call<JsonObject> registerWithLatLng(
            @Field("data[username]") String username,
            @Field("data[password]") String password,
            @Field("data[country_id]") String country_id,
            @Field("data[province_id]") String province_id,
            @Field("data[city_id]") String city_id,
            @Field("data[district_id]") String district_id,
            @Field("data[village]") String village,
            @Field("data[prefix]") String prefix,
            @Field("data[name]") String name,
            @Field("data[last_name]") String last_name,
            @Field("data[address]") String address,
            @Field("data[mobile_phone]") String mobile_phone,
            @Field("data[year]") String year,
            @Field("data[month]") String month,
            @Field("data[date]") String date,
            @Field("data[latitude]") double latitude,
            @Field("data[longitude]") double longitude);

    /**
     * Posts only data[mobile_phone] to api2/user/{id}; the following methods hit the same path
     * with different subsets of data[...] keys.
     */
    @FormUrlEncoded
    @POST("api2/user/{id}")
    Call<JsonObject> profilUpdate(@Path("id") int id_user, @Field("data[mobile_phone]") String mobile_phone);

    /**
     * Updates prefix and address through the same path as profilUpdate, leaving the region fields
     * unsent.
     */
    @FormUrlEncoded
    @POST("api2/user/{id}")
    Call<JsonObject> profilChangeAddressNote(@Path("id") int id_user, @Field("data[prefix]") String prefix, @Field("data[address]") String address);

    /**
     * Full address update; latitude and longitude are primitive doubles, so they are always
     * included even when the caller has no location.
     */
    @FormUrlEncoded
    @POST("api2/user/{id}")
    Call<JsonObject> profilUpdateAlamat(@Path("id") int id_user, @Field("data[prefix]") String prefix, @Field("data[country_id]") String country_id, @Field("data[province_id]") String province_id, @Field("data[city_id]") String city_id, @Field("data[district_id]") String district_id, @Field("data[village]") String village, @Field("data[address]") String address, @Field("data[latitude]") double latitude, @Field("data[longitude]") double longitude);

    /**
     * The key is embedded inside one path segment, so ("abc", 5, ...) requests api/kk_abc/user/5
     * under the api prefix rather than api2. The four methods from here on share this path and
     * differ only in the single data[...] field they send.
     */
    @FormUrlEncoded
    @POST("api/kk_{api_key}/user/{id}")
    Call<JsonObject> profilUpdateName(@Path("api_key") String api_key, @Path("id") int id_user, @Field("data[name]") String name);

    /**
     * The Java parameter is named name but the form key is data[last_name].
     */
    @FormUrlEncoded
    @POST("api/kk_{api_key}/user/{id}")
    Call<JsonObject> profilUpdateLastName(@Path("api_key") String api_key, @Path("id") int id_user, @Field("data[last_name]") String name);

    /**
     * Sends data[gender] only; the value is passed through as given.
     */
    @FormUrlEncoded
    @POST("api/kk_{api_key}/user/{id}")
    Call<JsonObject> profilUpdateGender(@Path("api_key") String api_key, @Path("id") int id_user, @Field("data[gender]") String gender);

    /**
     * The birth date string is sent as given, so its format is set entirely by the caller.
     */
    @FormUrlEncoded
    @POST("api/kk_{api_key}/user/{id}")
    Call<JsonObject> profilUpdateBirthDate(@Path("api_key") String api_key, @Path("id") int id_user, @Field("data[birth_date]") String birthdate);

    @FormUrlEncoded
    @POST("api2/login")
    Call<JsonObject> login(@Field("username") String username, @Field("password") String password);

    /**
     * Takes the numeric user id only; checkOTP below sends the code the user received.
     */
    @FormUrlEncoded
    @POST("api2/otplogin")
    Call<JsonObject> otpLogin(@Field("user_id") int user_id);

    @FormUrlEncoded
    @POST("api2/checkotp")
    Call<JsonObject> checkOTP(@Field("user_id") int user_id, @Field("otp") String otp);

    /**
     * The query key is api_key, the same name used as a path segment by the profilUpdate methods,
     * but it travels in the URL query here.
     */
    @GET("api2/androidversion")
    Call<JsonObject> getLatestVersion(@Query("api_key") String api_key, @Query("system") String system);

    @GET("api2/checkusername")
    Call<JsonObject> checkUsername(@Query("username") String username);

    /**
     * The Java parameter is named username, yet the value is sent as phone_number.
     */
    @GET("api2/checkphonenumber")
    Call<JsonObject> checkPhoneNumber(@Query("phone_number") String username);

    @FormUrlEncoded
    @POST("api2/forgetpassword")
    Call<JsonObject> forgetPassword(@Field("email") String email);

    /**
     * Overloaded with resetPassword(int, String) below, which posts to a different path; Java
     * chooses by argument types, three Strings selecting this one.
     */
    @FormUrlEncoded
    @POST("api2/resetPasswordFromEmail")
    Call<JsonObject> resetPassword(@Field("src") String src, @Field("new_password") String new_password, @Field("new_password_repeat") String new_password_repeat);

    /**
     * The user id is a path segment while both passwords go into the form body.
     */
    @FormUrlEncoded
    @POST("api2/password/{id}")
    Call<JsonObject> changePassword(@Path("id") int id, @Field("old_password") String old_password, @Field("new_password") String new_password);

    @FormUrlEncoded
    @POST("api2/resetpassword/{id}")
    Call<JsonObject> resetPassword(@Path("id") int id, @Field("new_password") String new_password);

    /**
     * Both fields are Strings; a null token is dropped from the form instead of sent empty.
     */
    @FormUrlEncoded
    @POST("api2/savefirebasetoken")
    Call<JsonObject> saveFirebaseToken(@Field("user_id") String user_id, @Field("token") String token);

    @FormUrlEncoded
    @POST("api2/verifyotpgoogle")
    Call<JsonObject> verifyOtpGoogle(@Field("user_id") int user_id, @Field("referral_code") String referral_code);

    /**
     * sendOTP and requestOtpTwilio take identical arguments but post to different paths, so
     * swapping them changes the server endpoint.
     */
    @FormUrlEncoded
    @POST("api2/sendotp")
    Call<JsonObject> sendOTP(@Field("user_id") int user_id, @Field("number") String number);

    @FormUrlEncoded
    @POST("api2/verifynumber")
    Call<JsonObject> requestOtpTwilio(@Field("user_id") int user_id, @Field("number") String number);

    /**
     * referral_code may be null, in which case only user_id and otp are posted.
     */
    @FormUrlEncoded
    @POST("api2/verifyotp")
    Call<JsonObject> verifyOtpTwilio(@Field("user_id") int user_id, @Field("otp") String otp, @Field("referral_code") String referral_code);

    /**
     * Fourteen positional fields; the two doubles sit between zip_code and address, so the
     * caller's argument order must follow this list. Swapping two String arguments compiles
     * without error.
     */
    @FormUrlEncoded
    @POST("api2/addAddress")
    Call<JsonObject> profilAddAddress(
            @Field("data[user_id]") int user_id,
            @Field("data[prefix]") String prefix,
            @Field("data[name]") String name,
            @Field("data[last_name]") String last_name,
            @Field("data[mobile_phone]") String mobile_phone,
            @Field("data[country_id]") String country_id,
            @Field("data[province_id]") String province_id,
            @Field("data[city_id]") String city_id,
            @Field("data[district_id]") String district_id,
            @Field("data[village]") String village,
            @Field("data[zip_code]") String zip_code,
            @Field("data[latitude]") double latitude,
            @Field("data[longitude]") double longitude,
            @Field("data[address]") String address);

    /**
     * Short overload of profilChangeAddress: it posts only contact details and the address line,
     * leaving region and coordinate fields unsent.
     */
    @FormUrlEncoded
    @POST("api2/changeAddress")
    Call<JsonObject> profilChangeAddress(
            @Field("data[id]") int id_user,
            @Field("data[prefix]") String prefix,
            @Field("data[name]") String name,
            @Field("data[last_name]") String last_name,
            @Field("data[mobile_phone]") String mobile_phone,
            @Field("data[address]") String address);

    /**
     * Long overload of the same path; Java picks it by arity, thirteen arguments selecting this
     * version, and the coordinates are always sent.
     */
    @FormUrlEncoded
    @POST("api2/changeAddress")
    Call<JsonObject> profilChangeAddress(
            @Field("data[id]") int id_user,
            @Field("data[prefix]") String prefix,
            @Field("data[name]") String name,
            @Field("data[last_name]") String last_name,
            @Field("data[mobile_phone]") String mobile_phone,
            @Field("data[country_id]") String country_id,
            @Field("data[province_id]") String province_id,
            @Field("data[city_id]") String city_id,
            @Field("data[district_id]") String district_id,
            @Field("data[village]") String village,
            @Field("data[address]") String address,
            @Field("data[latitude]") double latitude,
            @Field("data[longitude]") double longitude);

    /**
     * address_id is primitive, so an unset id is posted as 0.
     */
    @FormUrlEncoded
    @POST("api2/deleteAddress")
    Call<JsonObject> profilDeleteAddress(@Field("address_id") int address_id);

    /**
     * Paired with chooseNewShipping, which reads by order code on a different path.
     */
    @FormUrlEncoded
    @POST("api2/checkoutNewShipping")
    Call<JsonObject> checkoutNewShipping(@FieldMap(encoded = true) Map<String, Object> parameters);

    @GET("api2/chooseNewShipping")
    Call<JsonObject> chooseNewShipping(@Query("order_code") String order_code);

    /**
     * Mixes a form body built from the map with id_user in the URL query string; a null id_user
     * drops only the query part.
     */
    @FormUrlEncoded
    @POST("api2/checkoutdua")
    Call<JsonObject> checkoutdua(@FieldMap(encoded = true) Map<String, Object> parameters, @Query("id_user") String id_user);

    /**
     * Both values are Strings and are sent as given.
     */
    @FormUrlEncoded
    @POST("api2/shippingStatus")
    Call<JsonObject> shippingStatus(@Field("no_resi") String noResi, @Field("kurir") String kurir);

    //Ketentuan
    @GET("api2/tanyajawab")
    Call<JsonObject> getTanyaJawab(@Query("product_id") int id, @Query("user_email") String user_email);

    /**
     * type, id and user_id are positional; id and user_id are primitives and always present.
     */
    @FormUrlEncoded
    @POST("api2/tanyajawab")
    Call<JsonObject> postTanyaJawab(@Field("type") String type, @Field("id") int id, @Field("user_id") int user_id, @Field("text") String text);

    /**
     * This and the following parameterless GETs each fetch one fixed resource and return it as a
     * JsonObject.
     */
    @GET("api2/faq")
    Call<JsonObject> getFaq();

    @GET("api2/tentangkami")
    Call<JsonObject> getTentangKami();

    @GET("api2/ketentuanlayanan")
    Call<JsonObject> getKetentuanLayanan();

    @GET("api2/ketentuantransaksi")
    Call<JsonObject> getKetentuanTransaksi();

    @GET("api2/ketentuanpenggunaan")
    Call<JsonObject> getKetentuanPenggunaan();

    @GET("api2/ketentuanpoin")
    Call<JsonObject> ketentuanpoin();

    @GET("api2/sosmed")
    Call<JsonObject> getSosMed();


    /**
     * The parameter is named addressId but fills the same {id} path slot used elsewhere for user
     * ids.
     */
    @GET("api2/address/{id}")
    Call<JsonObject> getAddressList(@Path("id") int addressId);

    /**
     * The varargs keyword adds one keyword parameter per element: ("a", "b") sends
     * keyword=a&keyword=b, no elements sends none, and a null element is skipped. It must stay
     * last because Java varargs must be the final parameter.
     */
    @GET("api2/search")
    Call<JsonObject> searchProduct(@Query("id_user") String id_user, @Query("page") int page, @Query("filter") String filter, @Query("sort") String sort, @Query("keyword") String... keyword);

    /**
     * keyword is inserted without encoding, so the caller must percent-encode it; destination is
     * primitive and always sent.
     */
    @GET("api2/search")
    Call<JsonObject> searchProductEncoded(@Query(value = "keyword", encoded = true) String keyword, @Query("id_user") String id_user, @Query("page") int page, @Query("destination") int destination, @Query("filter") String filter, @Query("sort") String sort);

    /**
     * category picks the endpoint under api2 as one path segment; Retrofit percent-encodes a slash
     * in the value, so it cannot reach a deeper path.
     */
    @GET("api2/{category}")
    Call<JsonObject> searchProductSpecial(@Path("category") String category, @Query("id_user") String id_user, @Query("page") int page);

    /**
     * Single query key named key; an empty string is still sent, while null omits it.
     */
    @GET("api2/suggest")
    Call<JsonObject> searchProductLite(@Query("key") String key);

    //cek product bisa add to cart gak di halaman detail
    @GET("api2/minimum")
    Call<JsonObject> getCartValidation(@Query("product_id") String product_id, @Query("product_termasuk_bingkisan") String cb, @Query("id_user") String id_user);

    /**
     * The order code is the only input and is encoded normally.
     */
    @GET("api2/ulangpembayaran")
    Call<JsonObject> getRepay(@Query("order_code") String order_code);

    //Virtual Account
    @FormUrlEncoded
    @POST("Doku/bayarATM")
    Call<JsonObject> dokuAtm(@Field("mall_id") String mall_id, @Field("chain_merchant") String chain_merchant, @Field("currency") String currency, @Field("amount") String amount, @Field("trans_id") String trans_id);

    //Kartu Kredit
    @FormUrlEncoded
    @POST("doku/kartuKredit")
    Call<JsonObject> dokuKartuKredit(
            @Field("doku_mall_id") String mall_id,
            @Field("doku_chain_merchant") String chain_merchant,
            @Field("doku_currency") String currency,
            @Field("doku_amount") String amount,
            @Field("doku_invoice_no") String invoice_no,
            @Field("doku_token") String kkToken,
            @Field("doku_pairing_code") String kkPairingCode,
            @Field("doku_device_id") String kkDeviceId);

    /**
     * The method path segment chooses the endpoint under Doku, while the eight fields match
     * dokuKartuKredit exactly.
     */
    @FormUrlEncoded
    @POST("Doku/{method}")
    Call<JsonObject> dokuKartuKreditSpecial(
            @Path("method") String method,
            @Field("doku_mall_id") String mall_id,
            @Field("doku_chain_merchant") String chain_merchant,
            @Field("doku_currency") String currency,
            @Field("doku_amount") String amount,
            @Field("doku_invoice_no") String invoice_no,
            @Field("doku_token") String kkToken,
            @Field("doku_pairing_code") String kkPairingCode,
            @Field("doku_device_id") String kkDeviceId);

    /**
     * Same eight doku_ fields as the card methods, posted to the doku/dokuWallet path.
     */
    @FormUrlEncoded
    @POST("doku/dokuWallet")
    Call<JsonObject> dokuWallet(
            @Field("doku_mall_id") String mall_id,
            @Field("doku_chain_merchant") String chain_merchant,
            @Field("doku_currency") String currency,
            @Field("doku_amount") String amount,
            @Field("doku_invoice_no") String invoice_no,
            @Field("doku_token") String kkToken,
            @Field("doku_pairing_code") String kkPairingCode,
            @Field("doku_device_id") String kkDeviceId);

    /**
     * The uppercase CHALLENGE_CODE keys are sent exactly as written, alongside lowercase ones.
     */
    @FormUrlEncoded
    @POST("Doku/MandiriClickpay")
    Call<JsonObject> dokuMandiriClickPay(
            @Field("chain") String chain,
            @Field("mallid") String mall_id,
            @Field("invoice_no") String invoice_no,
            @Field("amount") String amount,
            @Field("cc_number") String cc_number,
            @Field("CHALLENGE_CODE_1") String CHALLENGE_CODE_1,
            @Field("CHALLENGE_CODE_2") String CHALLENGE_CODE_2,
            @Field("CHALLENGE_CODE_3") String CHALLENGE_CODE_3,
            @Field("response_token") String response_token,
            @Field("data_phone") String data_phone,
            @Field("data_address") String data_address);

    /**
     * As with getTransaction, encoded = true means the caller must percent-encode the order code
     * before passing it.
     */
    @GET("api2/confirmation")
    Call<JsonObject> prepareConfirmation(@Query(value = "order_code", encoded = true) String order_code);

    /**
     * The order id is a String path segment, so it is percent-encoded by Retrofit; the six other
     * values are form fields in a fixed order.
     */
    @FormUrlEncoded
    @POST("api2/confirmation/{order_id}")
    Call<JsonObject> doConfirmation(@Path("order_id") String order_id, @Field("active_sender_bank_id") String active_sender_bank_id, @Field("active_our_bank_id") String active_our_bank_id, @Field("active_transfer_method_id") String active_transfer_method_id, @Field("tanggal_kirim") String tanggal_kirim, @Field("nama_pengirim") String nama_pengirim, @Field("jumlah_kirim") String jumlah_kirim);

    /**
     * The reason text is posted under the key alasan.
     */
    @FormUrlEncoded
    @POST("api2/cancelorder")
    Call<JsonObject> cancelTransaction(@Field("order_code") String order_code, @Field("alasan") String alasan);

    @GET("api2/closeOrder")
    Call<JsonObject> closeOrder(@Query("order_code") String order_code);

    /**
     * The image is sent as an ordinary form string, not as a file part, so any encoding of the
     * picture is done by the caller.
     */
    @FormUrlEncoded
    @POST("api2/resep/{id}")
    Call<JsonObject> sendResep(@Path("id") String id_user, @Field("name") String name, @Field("image") String image);

    /**
     * Each RequestBody becomes a part named by its annotation. The last name is built so that
     * Retrofit's form-data header also carries filename="resep.png", making the server treat that
     * part as an uploaded file.
     */
    @Multipart
    @POST("api2/resepmultipart/{id}")
    Call<JsonObject> sendResepMultipart(
            @Path("id") String id_user,
            @Part("source") RequestBody source,
            @Part("app_version") RequestBody app_version,
            @Part("name") RequestBody name,
            @Part("data[prefix]") RequestBody data_prefix,
            @Part("data[name]") RequestBody data_name,
            @Part("data[last_name]") RequestBody data_last_name,
            @Part("data[mobile_phone]") RequestBody data_mobile_phone,
            @Part("data[address]") RequestBody data_address,
            @Part("data[country_id]") RequestBody data_country_id,
            @Part("data[province_id]") RequestBody data_province_id,
            @Part("data[city_id]") RequestBody data_city_id,
            @Part("data[district_id]") RequestBody data_district_id,
            @Part("data[village]") RequestBody data_village,
            @Part("data[zip_code]") RequestBody data_zip_code,
            @Part("data[latitude]") RequestBody data_latitude,
            @Part("data[longitude]") RequestBody data_longitude,
            @Part("file\"; filename=\"resep.png\" ") RequestBody photo);

    /**
     * Form-encoded counterpart of the multipart upload below, with the image passed as a string.
     */
    @FormUrlEncoded
    @POST("api2/reseporder")
    Call<JsonObject> uploadTransactionResep(@Field("order_code") String order_code, @Field("name") String name, @Field("image") String image);

    /**
     * Uses the same filename header trick as sendResepMultipart for the photo part.
     */
    @Multipart
    @POST("api2/resepordermultipart")
    Call<JsonObject> uploadTransactionResepMultipart(
            @Part("order_code") RequestBody order_code,
            @Part("name") RequestBody name,
            @Part("file\"; filename=\"resep.png\" ") RequestBody photo);

    /**
     * Multipart request with twenty-one named parts; the photo part reuses the resep.png filename
     * header trick, and all text values must be wrapped as RequestBody by the caller.
     */
    @Multipart
    @POST("api2/requestproduct")
    Call<JsonObject> requestProduct(
            @Part("user_id") RequestBody user_id,
            @Part("new_address") RequestBody new_address,
            @Part("source") RequestBody source,
            @Part("name") RequestBody name,

            @Part("product_id") RequestBody product_id,
            @Part("qty") RequestBody qty,
            @Part("data[android_version]") RequestBody data_android_version,
            @Part("data[prefix]") RequestBody data_prefix,
            @Part("data[name]") RequestBody data_name,
            @Part("data[last_name]") RequestBody data_last_name,
            @Part("data[mobile_phone]") RequestBody data_mobile_phone,
            @Part("data[address]") RequestBody data_address,
            @Part("data[country_id]") RequestBody data_country_id,
            @Part("data[province_id]") RequestBody data_province_id,
            @Part("data[city_id]") RequestBody data_city_id,
            @Part("data[district_id]") RequestBody data_district_id,
            @Part("data[village]") RequestBody data_village,
            @Part("data[zip_code]") RequestBody data_zip_code,
            @Part("data[latitude]") RequestBody data_latitude,
            @Part("data[longitude]") RequestBody data_longitude,
            @Part("file\"; filename=\"resep.png\" ") RequestBody photo);

    /**
     * Same path as getAllMedicallData; the two differ only in which single field is posted.
     */
    @FormUrlEncoded
    @POST("api2/medicallData")
    Call<JsonObject> getMedicallData(@Field("medicall_transaction_id") String medicall_transaction_id);

    /**
     * maker_user_id is boxed, so a null value leaves the form body empty.
     */
    @FormUrlEncoded
    @POST("api2/medicallData")
    Call<JsonObject> getAllMedicallData(@Field("maker_user_id") Integer maker_user_id);

    @FormUrlEncoded
    @POST("api2/medicallForm")
    Call<JsonObject> postMedicallForm(@FieldMap(encoded = true) Map<String, Object> parameters);

    /**
     * Confirm and cancel below take the same transaction id field but post to different paths.
     */
    @FormUrlEncoded
    @POST("api2/medicallConfirm")
    Call<JsonObject> medicallConfirm(@Field("medicall_transaction_id") String medicall_transaction_id);

    @FormUrlEncoded
    @POST("api2/medicallCancel")
    Call<JsonObject> medicallCancel(@Field("medicall_transaction_id") String medicall_transaction_id);

    //Grab
    @GET("api2/grabDeliveryStatus")
    Call<JsonObject> grabDeliveryStatus(@Query("delivery_id") String delivery_id);

    //Tokopedia
    @GET("api2/tokopediaProduct")
    Call<JsonObject> getDigitalProduct(@Query("type") String type, @Query("operator") String operator);

    /**
     * The category string is the only query value.
     */
    @GET("api2/tokopediaProductCategory")
    Call<JsonObject> getDigitalProductCategory(@Query("category") String category);

    /**
     * All three fields are Strings and any null is omitted.
     */
    @FormUrlEncoded
    @POST("api2/tokopedia")
    Call<JsonObject> tokopedia(@Field("type") String type, @Field("product_code") String product_code, @Field("client_number") String client_number);

    //DANA
    @FormUrlEncoded
    @POST("api2/danaPayment")
    Call<JsonObject> danaPayment(@Field("order_code") String order_code);

    //Midtrans
    @FormUrlEncoded
    @POST("api2/midtransToken")
    Call<JsonObject> midtransToken(@Field("order_code") String order_code);

    /**
     * Posts the order code together with a QR link supplied by the caller.
     */
    @FormUrlEncoded
    @POST("api2/midtransQrCode")
    Call<JsonObject> midtransQrCode(@Field("order_code") String order_code, @Field("qr_code_link") String qr_code_link);

    //OBAT ADA
    @FormUrlEncoded
    @POST("api2/listOutletADA")
    Call<JsonObject> listOutletADA(@FieldMap(encoded = true) Map<String, Object> parameters);

    /**
     * Paired with chooseNewPayment, which reads by order code and shipping method.
     */
    @FormUrlEncoded
    @POST("api2/checkoutNewPayment")
    Call<JsonObject> checkoutNewPayment(@FieldMap(encoded = true) Map<String, Object> parameters);

    /**
     * A null shipping_method omits that key and sends only order_code.
     */
    @GET("api2/chooseNewPayment")
    Call<JsonObject> chooseNewPayment(@Query("order_code") String order_code, @Query("shipping_method") String shipping_method);

    //Gamification
    @FormUrlEncoded
    @POST("api2/gamificationChanceProperties")
    Call<JsonObject> gamificationChanceProperties(
            @Field("user_id") String user_id,
            @Field("gamification_chance_key") String gamification_chance_key,
            @Field("phone_imei") String phone_imei,
            @Field("phone_os_version_key") String phone_os_version_key,
            @Field("source") String source);

    //Smart Trigger
    @FormUrlEncoded
    @POST("api2/sendSmartTrigger")
    Call<JsonObject> sendSmartTrigger(@Field("order_code") String order_code);

    /**
     * Shares the productRating path with getProductRatings and addProductRating; the boxed
     * Integers let filter or user_id be omitted by passing null.
     */
    @GET("api2/productRating")
    Call<JsonObject> getProductRating(@Query("product_id") Integer product_id, @Query("filter") Integer filter, @Query("user_id") Integer user_id);

    /**
     * Same GET path as getProductRating but with product_ids as one string instead of a single
     * product_id.
     */
    @GET("api2/productRating")
    Call<JsonObject> getProductRatings(@Query("product_ids") String product_ids, @Query("user_id") Integer user_id);

    @GET("api2/productImages")
    Call<JsonObject> getProductImages(@Query("product_id") Integer product_id);

    /**
     * POST on the same path as the rating reads; a null Integer drops its field, for example a
     * null rate sends no rate.
     */
    @FormUrlEncoded
    @POST("api2/productRating")
    Call<JsonObject> addProductRating(
            @Field("product_id") Integer product_id,
            @Field("user_id") Integer user_id,
            @Field("rate") Integer rate,
            @Field("judul") String judul,
            @Field("deskripsi") String deskripsi);

    /**
     * The rating id is boxed, so null posts an empty form.
     */
    @FormUrlEncoded
    @POST("api2/likeRating")
    Call<JsonObject> likeProductRating(@Field("id") Integer id);

    //Biller
    @GET("api2/billerMenu")
    Call<JsonObject> billerMenu(@Query("user_id") String user_id);

    /**
     * Bracketed checkout[...] keys; the two prices are ints and always sent, even as 0.
     */
    @FormUrlEncoded
    @POST("api2/billerCheckout")
    Call<JsonObject> billerCheckout(@Field("checkout[user_id]") int user_id, @Field("checkout[product_code]") String product_code, @Field("checkout[client_number]") String client_number, @Field("checkout[payment_method]") String payment_method, @Field("checkout[sales_price]") int sales_price, @Field("checkout[total_price]") int total_price);

    /**
     * Both query values are primitives and always present.
     */
    @GET("api2/billerHistory")
    Call<JsonObject> billerHistory(@Query("user_id") int user_id, @Query("page") int page);

    @GET("api2/billerDetail")
    Call<JsonObject> billerDetail(@Query("order_code") String order_code);

    /**
     * Posts to api/requestToken under the api prefix rather than api2; the three params are
     * positional Strings.
     */
    @FormUrlEncoded
    @POST("api/requestToken")
    Call<JsonObject> requestToken(@Field("param1") String param1, @Field("param2") String param2, @Field("param3") String param3);

    //BINGKISAN
    @GET("api2/bingkisan")
    Call<JsonObject> getBingkisan(@Query("id_user") String idUser);

    /**
     * The product id fills the path, and a null id_user is left out of the query.
     */
    @GET("api2/bingkisan/{id}")
    Call<JsonObject> detailBingkisan(@Path("id") int idProduct, @Query("id_user") String idUser);

    /**
     * lat and lng are boxed Doubles, so null omits them; the longitude travels under the key long.
     */
    @FormUrlEncoded
    @POST("api2/mapaddress")
    Call<JsonObject> mapAddress(@Field("data") String data, @Field("lat") Double lat, @Field("long") Double lng);

    //FEATURE UPDATE PHONE NUMBER
    @FormUrlEncoded
    @POST("api2/checkUserFSoft")
    Call<JsonObject> checkUserFSoft(@Field("mobile_phone") String mobile_phone);

    //FEATURE UPDATE PHONE NUMBER
    @FormUrlEncoded
    @POST("api2/updatePhoneAuth")
    Call<JsonObject> updatePhoneAuth(@Field("mobile_phone") String mobile_phone, @Field("type") String type);
}
