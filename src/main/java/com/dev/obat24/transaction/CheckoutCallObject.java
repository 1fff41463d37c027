/*
 * Collects checkout data through chained setters and flattens it into form fields for a checkout
 * request. Each setter returns this, and the setters that write into the nested Model create it on
 * first use, except setWaktuEstimasi. Account, address, payment and shipping data land in that one
 * shared Model, cart lines go to items, and sender data goes to pengirim. getFields reads this
 * state into a map with bracket-style keys such as model[name] or items[0][qty], and getRequests
 * turns every map entry into a plain-text RequestBody. The checkout mode must be set before
 * setCheckoutAccount, and getFields needs model, items and the shipping method already set.
 */
package com.dev.obat24.transaction;

import com.dev.obat24.account.Account;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.transaction.checkout.address.CheckoutAddress;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class CheckoutCallObject {
    /**
     * These are the two values of checkout. setCheckoutAccount compares checkout against the
     * unregistered one, ignoring case, to decide whether sender data is built.
     */
    public static final String CHECKOUT_MODE_REGISTERED = "registered";
    public static final String CHECKOUT_MODE_UNREGISTERED = "unregistered";

    public String checkout;
    @SerializedName("shipping_cost")
    public String shippingCost;
    /**
     * Holds 1 for a new address and 0 otherwise, as set by setIsNewAddress.
     */
    public int address;
    /**
     * Stays null until init is called.
     */
    public String source;
    public com.dev.obat24.transaction.CheckoutCallObject.Model model;
    public List<Item> items;
    @SerializedName("potongan_payment")
    public double potonganPayment;
    public Voucher voucher;
    /**
     * Sent only when above zero, after getFields subtracts any remaining voucher discount.
     */
    public double packingKayu = 0;
    @SerializedName("outletapotek")
    public String ambilDiApotekId = "";
    public com.dev.obat24.transaction.CheckoutCallObject.Pengirim pengirim;
    public String notes;
    /**
     * When true, getFields adds a k24klikpoint[use] flag of "1".
     */
    public boolean usingK24KlikPoint = false;
    public String kuitansiNama;
    /**
     * Boxed, and getFields unboxes it whenever a receipt name is present, so it must be non-null
     * in that case.
     */
    public Boolean kuitansiIncludeOngkir;
    public String kuitansiNamaDokter;
    public String version = null;

    /**
     * Sets the only value source ever gets, so a request built without calling init carries a null
     * source.
     */
    public com.dev.obat24.transaction.CheckoutCallObject init () {
        source = "android";
        return this;
    }

    public com.dev.obat24.transaction.CheckoutCallObject setPotonganPayment(double potonganPayment) {
        this.potonganPayment = potonganPayment;
        return this;
    }

    public com.dev.obat24.transaction.CheckoutCallObject setVoucher(Voucher voucher) {
        this.voucher = voucher;
        return this;
    }

    /**
     * checkout must already be set by setCheckoutIsUnregistered, because it is dereferenced here.
     * The account's identity always goes into model. In unregistered mode the account also becomes
     * the sender in pengirim; registered mode clears pengirim and turns a null password into an
     * empty string.
     */
    public com.dev.obat24.transaction.CheckoutCallObject setCheckoutAccount (Account account) {
        if (model == null) {
            model = new com.dev.obat24.transaction.CheckoutCallObject.Model();
        }
        model.userId = account.getID();
        model.username = account.getUsername();
        model.password = account.getPasswordDecrypted();
        if (checkout.equalsIgnoreCase(CHECKOUT_MODE_UNREGISTERED)) {
            pengirim = new com.dev.obat24.transaction.CheckoutCallObject.Pengirim();
            pengirim.prefix = account.getPrefix();
            pengirim.name = account.getName();
            pengirim.lastName = account.getLastName();
            pengirim.gender = account.getGender();
            pengirim.mobilePhone = account.getMobilePhone();

            if (account.getBirthDate() != null) {
                // Formatting as dd-MM-yyyy and splitting on the dash gives the day, month and year
                // at indices 0, 1 and 2, which fill date, month and year below.
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                String birthDateString = formatter.format(account.getBirthDate());
                String[] birthDate = birthDateString.split("-");
                pengirim.year = birthDate[2];
                pengirim.month = birthDate[1];
                pengirim.date = birthDate[0];
            }
        } else {
            // Clearing pengirim stops getFields from sending sender fields for a registered
            // checkout, even if an earlier unregistered call had filled them.
            pengirim = null;
            if (model.password == null) {
                model.password = "";
            }
        }
        return this;
    }

    /**
     * Copies the recipient name, phone and region IDs into model, replacing any earlier address
     * data.
     */
    public com.dev.obat24.transaction.CheckoutCallObject setCheckoutAddress (CheckoutAddress checkoutAddress) {
        if (model == null) {
            model = new com.dev.obat24.transaction.CheckoutCallObject.Model();
        }
        model.prefix = checkoutAddress.getPrefix();
        model.name = checkoutAddress.getNameOnly();
        model.lastName = checkoutAddress.getLastName();
        model.mobilePhone = checkoutAddress.getMobilePhone();
        model.countryId = checkoutAddress.getCountryId();
        model.provinceId = checkoutAddress.getProvinceId();
        model.cityId = checkoutAddress.getCityId();
        model.districtId = checkoutAddress.getDistrictId();
        model.village = checkoutAddress.getVillage();
        model.addressNote = checkoutAddress.getAddressNote();
        model.zipCode = checkoutAddress.getZipCode();

        // Coordinates are stored only when both are non-zero. A zero latitude or longitude leaves
        // isLatLongSet false, so getFields omits both values.
        if (checkoutAddress.getLatitude() != 0 && checkoutAddress.getLongitude() != 0) {
            model.setLatLong(checkoutAddress.getLatitude(), checkoutAddress.getLongitude());
        }

        return this;
    }

    public com.dev.obat24.transaction.CheckoutCallObject setCheckoutCart (List<Cart> carts) {
        // Replaces any previous items list rather than appending to it.
        items = new ArrayList<>();
        for (Cart cart: carts) {
            com.dev.obat24.transaction.CheckoutCallObject.Item item = new com.dev.obat24.transaction.CheckoutCallObject.Item();
            String productId = cart.getProductId();

            // A "BING_" prefix marks a gift item, so "BING_123" becomes id 123 with isBingkisan
            // true. Without the prefix, an item is a gift only if the cart's own flag says so.
            if (productId.startsWith("BING_")) {
                productId = productId.replace("BING_", "");
                item.setIsBingkisan(true);
            } else if (cart.isBingkisan) {
                item.setIsBingkisan(true);
            }

            // The id left after removing the prefix must be a plain integer string, or
            // Integer.parseInt throws NumberFormatException.
            item.setId(Integer.parseInt(productId));
            item.setQty(cart.getQuantity());
            items.add(item);
        }
        return this;
    }

    /**
     * Registered mode also blanks a null password on an existing model, which covers an account
     * that was applied before the switch to registered mode.
     */
    public com.dev.obat24.transaction.CheckoutCallObject setCheckoutIsUnregistered (boolean isUnregistered) {
        if (isUnregistered) {
            checkout = CHECKOUT_MODE_UNREGISTERED;
        } else {
            checkout = CHECKOUT_MODE_REGISTERED;
            if (model != null) {
                if (model.password == null) {
                    model.password = "";
                }
            }
        }
        return this;
    }

    public com.dev.obat24.transaction.CheckoutCallObject setShippingCost (String shippingCost) {
        this.shippingCost = shippingCost;
        return this;
    }

    public com.dev.obat24.transaction.CheckoutCallObject setPackingKayu (double pkyu) {
        this.packingKayu = pkyu;
        return this;
    }

    public com.dev.obat24.transaction.CheckoutCallObject setAmbilDiApotekId (String apotekId) {
        // An empty string or "-" is ignored and keeps the previous id, so this call cannot clear
        // an earlier pickup outlet. A null argument throws at isEmpty.
        if (!apotekId.isEmpty() && !apotekId.equals("-")) {
            this.ambilDiApotekId = apotekId;
        }
        return this;
    }

    public com.dev.obat24.transaction.CheckoutCallObject setIsNewAddress (boolean isNewAddress) {
        if (isNewAddress) {
            address = 1;
        } else {
            address = 0;
        }
        return this;
    }

    /**
     * Delegates to the String overload with the code from getMetode.
     */
    public com.dev.obat24.transaction.CheckoutCallObject setPaymentMethod (PaymentMethod paymentMethod) {
        return setPaymentMethod(paymentMethod.getMetode());
    }

    public com.dev.obat24.transaction.CheckoutCallObject setPaymentMethod (String paymentMethod) {
        if (model == null) {
            model = new com.dev.obat24.transaction.CheckoutCallObject.Model();
        }
        model.paymentMethod = paymentMethod;
        return this;
    }

    public com.dev.obat24.transaction.CheckoutCallObject setShippingMethod (ShippingMethod shippingMethod) {
        if (model == null) {
            model = new com.dev.obat24.transaction.CheckoutCallObject.Model();
        }
        model.shippingMethod = shippingMethod.getMetode();
        return this;
    }

    public com.dev.obat24.transaction.CheckoutCallObject setTypePaket (String typePaket) {
        if (model == null) {
            model = new com.dev.obat24.transaction.CheckoutCallObject.Model();
        }
        model.typePaket = typePaket;
        return this;
    }

    public com.dev.obat24.transaction.CheckoutCallObject setTotalPrice (double totalPrice) {
        if (model == null) {
            model = new com.dev.obat24.transaction.CheckoutCallObject.Model();
        }
        model.totalPrice = totalPrice;
        return this;
    }

    public com.dev.obat24.transaction.CheckoutCallObject setNotes (String notes) {
        this.notes = notes;
        return this;
    }

    public com.dev.obat24.transaction.CheckoutCallObject setKuitansi (String kuitansiPenerima,
                                                                      Boolean kuitansiIncludeOngkir,
                                                                      String kuitansiNamaDokter) {
        this.kuitansiNama = kuitansiPenerima;
        this.kuitansiIncludeOngkir = kuitansiIncludeOngkir;

        if (kuitansiNamaDokter != null && !kuitansiNamaDokter.isEmpty()) {
            this.kuitansiNamaDokter = kuitansiNamaDokter;
        }

        return this;
    }

    /**
     * Unlike the other model setters, this one does not create model, so a setter that does must
     * be called first.
     */
    public com.dev.obat24.transaction.CheckoutCallObject setWaktuEstimasi (String waktuEstimasi) {
        model.waktuEstimasi = waktuEstimasi;
        return this;
    }

    public com.dev.obat24.transaction.CheckoutCallObject setAndroidVersion (String version) {
        this.version = version;
        return this;
    }

    /**
     * Builds the request fields from the current state. model, items and model.shippingMethod are
     * dereferenced unconditionally, so all three must be non-null.
     */
    public Map<String, Object> getFields () {
        Map<String, Object> map = new HashMap<>();

        //pastikan zipcode tersedia
        String zipCode = "";
        // A null or empty zip code is sent as an empty string.
        if (model.zipCode != null && !model.zipCode.isEmpty()) {
            zipCode = model.zipCode;
        }

        map.put("checkout", checkout);
        map.put("shipping_cost", shippingCost);
        map.put("address", address);
        map.put("source", source);
        map.put("user_id", model.userId);
        map.put("model[username]", model.username);
        map.put("model[password]", model.password);
        map.put("model[prefix]", model.prefix);
        map.put("model[name]", model.name);
        map.put("model[last_name]", model.lastName);
        map.put("model[mobile_phone]", model.mobilePhone);
        // These two fixed values are sent on every call, whatever the state.
        map.put("model[group_id]", "3");
        map.put("model[active]", "1");

        // Each cart line gets indexed keys. With two items the map holds items[0][id],
        // items[0][qty], items[1][id] and items[1][qty], plus is_bingkisan only for gift lines.
        for (int i = 0; i < items.size(); i++) {
            map.put("items[" + i + "][id]", AppUtils.getInstance().standardNumberFormat(items.get(i).id));
            map.put("items[" + i + "][qty]", AppUtils.getInstance().standardNumberFormat(items.get(i).qty));
            if (items.get(i).isBingkisan) {
                map.put("items[" + i + "][is_bingkisan]", true);
            }
        }

        map.put("model[country_id]", model.countryId);
        map.put("model[province_id]", model.provinceId);
        map.put("model[city_id]", model.cityId);
        map.put("model[district_id]", model.districtId);
        map.put("model[village]", model.village);
        // A null address note is sent as "-".
        map.put("model[address]", model.addressNote == null ? "-" : model.addressNote);
        map.put("model[zip_code]", zipCode);

        if (model.isLatLongSet) {
            map.put("model[latitude]", model.latitude);
            map.put("model[longitude]", model.longitude);
        }

        map.put("model[payment_method]", model.paymentMethod);
        map.put("model[shipping_method]", model.shippingMethod);
        if (model.typePaket != null) {
            map.put("model[type_paket]", model.typePaket);
        }

        // Example: packing of 15000 with a voucher remainder of 5000 sends 10000. With a remainder
        // of 20000, the result of -5000 is clamped to 0, so the key is still sent, with value 0.
        // The int cast then drops any fraction.
        if (packingKayu > 0) {
            double amount = packingKayu;
            if (voucher != null && voucher.getSisaPotonganVoucher() != null) {
                amount -= voucher.getSisaPotonganVoucher();
                if (amount < 0) {
                    amount = 0;
                }
            }

            map.put("packing_kayu", (int) amount);
        }
        map.put("potongan_payment", AppUtils.getInstance().standardNumberFormat(potonganPayment));
        if (voucher != null && voucher.getKode() != null && !voucher.getKode().isEmpty()) {
            map.put("voucher", voucher.getKode());
        }
        map.put("model[total_price]", model.totalPrice);
        if (usingK24KlikPoint) {
            map.put("k24klikpoint[use]", "1");
        }
        // String.equals is case-sensitive, so only these two exact method codes carry the
        // estimate, and only when one has been set.
        if ((model.shippingMethod.equals("LANGSUNG") ||
                model.shippingMethod.equals("AMBIL DI APOTEK")) &&
                model.waktuEstimasi != null) {
            map.put("model[waktu_estimasi]", model.waktuEstimasi);
        }
        // pengirim is non-null only after setCheckoutAccount runs in unregistered mode. Gender and
        // the birth-date parts are left out when they are null.
        if (pengirim != null) {
            map.put("pengirim[prefix]", pengirim.prefix);
            map.put("pengirim[name]", pengirim.name);
            map.put("pengirim[last_name]", pengirim.lastName);
            map.put("pengirim[mobile_phone]", pengirim.mobilePhone);
            if (pengirim.gender != null) {
                map.put("pengirim[gender]", pengirim.gender);
            }
            if (pengirim.year != null) {
                map.put("pengirim[year]", pengirim.year);
            }
            if (pengirim.month != null) {
                map.put("pengirim[month]", pengirim.month);
            }
            if (pengirim.date != null) {
                map.put("pengirim[date]", pengirim.date);
            }
        }
        if (!ambilDiApotekId.isEmpty()) {
            // The pickup id is passed through AppUtils base64encode before it is sent under the
            // same key as the field's SerializedName.
            map.put("outletapotek", AppUtils.getInstance().base64encode(ambilDiApotekId));
        }
        if (notes != null && !notes.isEmpty()) {
            map.put("notes", notes);
        }
        // The shipping tick and the doctor name are sent only together with a receipt name.
        if (kuitansiNama != null && !kuitansiNama.isEmpty()) {
            map.put("kuitansi_nama", kuitansiNama);
            // The boxed Boolean is unboxed here and sent as 1 or 0.
            map.put("kuitansi_include_ongkir", kuitansiIncludeOngkir ? 1 : 0);
            if (kuitansiNamaDokter != null && !kuitansiNamaDokter.isEmpty()) {
                map.put("kuitansi_nama_dokter", kuitansiNamaDokter);
            }
        }

        if (version != null && !version.isEmpty()) {
            map.put("android_version", version);
        }

        return map;
    }

    /**
     * Wraps the toString text of each field value as a text/plain body under the same key, so the
     * key names match getFields exactly.
     */
    public Map<String, RequestBody> getRequests() {
        Map<String, RequestBody> requests = new HashMap<>();
        Map<String, Object> fields = getFields();
        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            // Non-string values, such as the is_bingkisan flag true or the double in
            // model[total_price], are sent as their Java toString text.
            RequestBody request = RequestBody.create(MediaType.parse("text/plain"), entry.getValue().toString());
            requests.put(entry.getKey(), request);
        }
        return requests;
    }

    /**
     * A non-static inner class, so instances are created inside instance methods with an implicit
     * enclosing CheckoutCallObject. The SerializedName names apply only under Gson serialization;
     * getFields writes its own keys.
     */
    public class Item {
        public int id;
        public double qty;
        @SerializedName("is_bingkisan")
        public boolean isBingkisan = false;

        public Item () {}

        public Item (int id, double qty) {
            this.id = id;
            this.qty = qty;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setQty(double qty) {
            this.qty = qty;
        }

        public void setIsBingkisan(boolean isBingkisan) {
            this.isBingkisan = isBingkisan;
        }
    }

    /**
     * The shared target of the account, address, payment and shipping setters. isLatLongSet tells
     * unset coordinates apart from stored ones, because latitude and longitude default to 0.
     */
    public class Model {
        public int userId;
        @SerializedName("last_name")
        public String lastName;
        public String name;
        public String prefix;
        public String username;
        public String password;
        @SerializedName("mobile_phone")
        public String mobilePhone;
        @SerializedName("country_id")
        public String countryId;
        @SerializedName("province_id")
        public String provinceId;
        @SerializedName("city_id")
        public String cityId;
        @SerializedName("district_id")
        public String districtId;
        public String village;
        @SerializedName("address")
        public String addressNote;
        public double latitude;
        public double longitude;
        public boolean isLatLongSet = false;
        @SerializedName("zip_code")
        public String zipCode;
        @SerializedName("payment_method")
        public String paymentMethod;
        @SerializedName("shipping_method")
        public String shippingMethod;
        @SerializedName("type_paket")
        public String typePaket = null;
        public double totalPrice;
        @SerializedName("waktu_estimasi")
        public String waktuEstimasi;

        public Model () {
        }

        /**
         * Setting the flag here is what makes getFields send the coordinates.
         */
        public void setLatLong (double latitude, double longitude) {
            isLatLongSet = true;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * Sender details, filled only in unregistered mode. year, month and date stay null when the
     * account has no birth date.
     */
    public class Pengirim {
        public String prefix;
        public String name;
        @SerializedName("last_name")
        public String lastName;
        @SerializedName("mobile_phone")
        public String mobilePhone;
        public String gender;
        public String year;
        public String month;
        public String date;
    }
}
