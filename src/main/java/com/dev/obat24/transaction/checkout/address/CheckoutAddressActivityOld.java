package com.dev.obat24.transaction.checkout.address;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.cart.CheckoutCarts;
import com.dev.obat24.map.MapSupportedActivity;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.transaction.RequestProductActivity;
import com.dev.obat24.transaction.checkout.payment.CheckoutPaymentShippingActivity;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * First checkout step, where the user picks an address. Runs in one of three modes: cart checkout,
 * resep (returns the picked address to the caller) or product request. Guest checkout skips the
 * saved list and goes straight to the map.
 */
public class CheckoutAddressActivityOld extends MapSupportedActivity {

    /**
     * LOAD_USER must finish before LOAD_ADDRESS, since the address call reads the account that the
     * profile call stores.
     */
    private static final int INDICATOR_CALL_LOAD_USER = 1;
    private static final int INDICATOR_CALL_LOAD_ADDRESS = 2;
    private static final int INDICATOR_INTENT_SENDER_RECEIVER = 3;

    public static final String INDICATOR_EXTRA_CHECKOUT_CART = "INDICATOR_EXTRA_CHECKOUT_CART",
            INDICATOR_EXTRA_PRODUCT = "INDICATOR_EXTRA_PRODUCT",
            INDICATOR_EXTRA_RESEP_IMAGE_PATH_FOR_CHECKOUT = "INDICATOR_EXTRA_RESEP_IMAGE_PATH_FOR_CHECKOUT",
            INDICATOR_EXTRA_RESEP = "INDICATOR_EXTRA_RESEP",
            INDICATOR_EXTRA_REQUEST = "INDICATOR_EXTRA_REQUEST";
    RecyclerView recyclerView;
    RelativeLayout defaultLayout, mainLayout;
    Button addAddressButton;

    Account account;
    CheckoutCarts checkoutCarts;
    Product product;
    public boolean isFromResep = false, isFromRequest = false;
    String resepImagePathForCheckout;

    public boolean isWithoutLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_address_activity);
        DebugUtils.getInstance().v("onCreate: CheckoutAddressActivity");

        isFromResep = getIntentExtra(INDICATOR_EXTRA_RESEP, Boolean.class);
        isFromRequest = getIntentExtra(INDICATOR_EXTRA_REQUEST, Boolean.class);

        product = getIntent().getParcelableExtra(INDICATOR_EXTRA_PRODUCT);
        if (getIntentExtra(INDICATOR_EXTRA_RESEP_IMAGE_PATH_FOR_CHECKOUT, String.class))
            resepImagePathForCheckout = getIntent().getStringExtra(INDICATOR_EXTRA_RESEP_IMAGE_PATH_FOR_CHECKOUT);

        // An empty path is normalised to null so it is never forwarded to the payment screen.
        if (resepImagePathForCheckout != null && resepImagePathForCheckout.isEmpty())
            resepImagePathForCheckout = null;

        // With no cart extra and neither mode flag the screen closes at once. Resep mode never
        // reads the cart, so checkoutCarts stays null there.
        if (getIntentExtra(INDICATOR_EXTRA_CHECKOUT_CART, Parcelable.class) || isFromResep || isFromRequest) {
            if (!isFromResep)
                checkoutCarts = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_CART);

            Toolbar toolbar = (Toolbar) findViewById(R.id.checkout_address_activity_toolbar);
            defaultLayout = (RelativeLayout) findViewById(R.id.checkout_address_activity_layout_default);
            mainLayout = (RelativeLayout) findViewById(R.id.checkout_address_activity_layout_main);
            recyclerView = (RecyclerView) findViewById(R.id.checkout_address_activity_recycler);
            addAddressButton = (Button) findViewById(R.id.checkout_address_activity_button_add);

            if (isFromResep || isFromRequest) {
                initToolbar(toolbar, getString(R.string.checkout_address_title_if_from_resep));

                // not need to info step checkout
                LayoutUtils.getInstance().setVisibility(findViewById(R.id.checkout_address_activity_checkout_step_indicator), false);

                LayoutUtils.getInstance().setText(findViewById(R.id.checkout_address_activity_text_header),
                        getString(R.string.checkout_address_list_address_if_from_resep));
            } else {
                initToolbar(toolbar, getString(R.string.checkout_address_title));
            }

            // cek apakah login wajib atau tidak
            isWithoutLogin = getIntentExtra("CHECKOUT_ADDRESS_WITHOUT_LOGIN", Boolean.class);
            // Guest mode has no account, so the saved list is never loaded and the map opens
            // immediately.
            if (isWithoutLogin) {
                initMapActivity(true);
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(act()));
                recyclerView.setHasFixedSize(true);

                addAddressButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only resep mode shows an alert before the map; cart checkout calls the
                        // map with a different argument than resep and request do.
                        if (isFromResep) {
                            alertBeforeShowMap = getString(R.string.checkout_address_map_alert_if_from_resep);
                            initMapActivity();
                        } else if (isFromRequest) {
                            initMapActivity();
                        } else {
                            initMapActivity(true);
                        }
                    }
                });

                // The progress dialog cannot be dismissed and a failed call may be reloaded;
                // "data" must be present in the response.
                setCallRequiredField(INDICATOR_CALL_LOAD_USER, "data");
                setProgressDialogPreventDismiss(INDICATOR_CALL_LOAD_USER, true);
                setProgressDialog(INDICATOR_CALL_LOAD_USER, getString(R.string.checkout_address_get_list_loading_text));
                setCallAllowReload(INDICATOR_CALL_LOAD_USER, true);
                initApiCall(INDICATOR_CALL_LOAD_USER);
            }
        } else {
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // In resep and request mode a null result does nothing. Guest mode reopens the map on any
        // return, so leaving the receiver screen leads back to the map.
        if (requestCode == INDICATOR_INTENT_SENDER_RECEIVER) {
            if (isFromResep && data != null) {
                CheckoutAddress address = data.getParcelableExtra("INDICATOR_EXTRA_RESEP_ALAMAT");
                returnResep(address);
            } else if (isFromRequest && data != null) {
                CheckoutAddress address = data.getParcelableExtra("INDICATOR_EXTRA_RESEP_ALAMAT");
                Intent intent = new Intent(act(), RequestProductActivity.class);
                intent.putExtra("INDICATOR_EXTRA_REQUEST_ALAMAT", address);
                intent.putExtra("INDICATOR_EXTRA_REQUEST_PRODUCT", product);
                intent.putExtra("INDICATOR_EXTRA_REQUEST_ALAMAT_BARU", true);
                startActivity(intent);
            } else if (isWithoutLogin) {
                initMapActivity(true);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.getInstance().addTrackingPage(act(), "Checkout 1 (Alamat)");
    }

    @Override
    protected Call<JsonObject> getCall(int callIndicator) {
        Call<JsonObject> call;
        if (callIndicator == INDICATOR_CALL_LOAD_USER) {
            // Stored in the field because LOAD_ADDRESS and the success handler both read it.
            account = getDbHelper().getLoggedinAccount();
            if (account != null) {
                call = getApiService().profil(account.getID());
            } else {
                DebugUtils.getInstance().v(getTag(), "getCall: seharusnya tidak akan sampe sini");
                call = super.getCall(callIndicator);
            }
        } else if (callIndicator == INDICATOR_CALL_LOAD_ADDRESS) {
            if (account != null) {
                call = getApiService().getAddressList(account.getID());
            } else {
                DebugUtils.getInstance().v(getTag(), "getCall: seharusnya tidak akan sampe sini");
                call = super.getCall(callIndicator);
            }
        } else {
            call = super.getCall(callIndicator);
        }
        return call;
    }

    @Override
    protected void doOnApiCallSuccess(int callIndicator, Response<JsonObject> response) {
        if (callIndicator == INDICATOR_CALL_LOAD_USER) {
            // The profile response replaces the account object, so id and password are saved first
            // and restored afterwards; the account passed on to later screens then still carries
            // them.
            int id = account.getID();
            String password = account.getPasswordDecrypted();
            account = AppUtils.getInstance().gsonFormatter().a(response.body().b("data").m(), Account.class);
            account.setID(id);
            account.setPassword(password);

            // The address list is requested only after the profile succeeds.
            setCallAllowReload(INDICATOR_CALL_LOAD_ADDRESS, true);
            initApiCall(INDICATOR_CALL_LOAD_ADDRESS);
        } else if (callIndicator == INDICATOR_CALL_LOAD_ADDRESS) {
            List<CheckoutAddress> addressList = new ArrayList<>();

            // tambahkan data user di index 0 hanya jika valid alamatnya
            if (!String.valueOf(account.getLatitude()).equals("0.0") && !String.valueOf(account.getLongitude()).equals("0.0"))
                addressList.add(new CheckoutAddress(account.getPrefix(), account.getName(), account.getLastName(),
                        account.getMobilePhone(), account.getCountryId(), account.getProvinceId(), account.getCityId(),
                        account.getDistrictId(), account.getVillage(), account.getAddressNote(),
                        account.getZipCode(), account.getLatitude(), account.getLongitude(), false));

            // untuk list lainnya
            Type type = new TypeToken<List<CheckoutAddress>>() {
            }.getType();
            List<CheckoutAddress> otherAddresses = AppUtils.getInstance().gsonFormatter().a(response.body().b("data"), type);
            for (CheckoutAddress address : otherAddresses) {
                addressList.add(address);
            }

            // With no address at all, the add-address click runs directly, so the same per-mode
            // map branching applies.
            if (addressList.size() == 0) {
                addAddressButton.performClick();
            } else {
                defaultLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
            }
        } else {
            super.doOnApiCallSuccess(callIndicator, response);
        }
    }

    @Override
    protected void onMapProcessFailed() {
        super.onMapProcessFailed();
        if (isWithoutLogin) {
            DebugUtils.getInstance().v(getTag(), "onMapProcessFailed: finish");
            finish();
        }
    }

    @Override
    protected void onMapProcessSuccess() {
        super.onMapProcessSuccess();

        // tidak wajib login, tidak ada akun
        if (isWithoutLogin)
            account = null;

        // Receiver fields stay null until the receiver screen fills them; id stays 0. isOther is
        // true for a logged-in user and false for a guest.
        CheckoutAddress newAddress = new CheckoutAddress(null, null, null, null,
                countryId, provinceId, cityId, districtId, village, addressNote, zipCode,
                latLng.a, latLng.b, isWithoutLogin ? false : true);

        newAddress.setVillage("");

        Intent intent = new Intent(act(), CheckoutReceiverActivity.class);
        if (isFromResep)
            intent.putExtra(INDICATOR_EXTRA_RESEP, true);
        else if (isFromRequest)
            intent.putExtra(INDICATOR_EXTRA_REQUEST, true);
        else
            intent.putExtra(INDICATOR_EXTRA_CHECKOUT_CART, checkoutCarts);

        // Flags travel as ints 1/0. IS_NEW_ADDRESS is always 1 here and always 0 when an address
        // is picked from the list.
        intent.putExtra("INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED", isWithoutLogin ? 1 : 0);
        intent.putExtra("INDICATOR_EXTRA_CHECKOUT_ACCOUNT", account);
        intent.putExtra("INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS", 1);
        intent.putExtra("INDICATOR_EXTRA_CHECKOUT_ADDRESS", newAddress);

        startActivityForResult(intent, INDICATOR_INTENT_SENDER_RECEIVER);
    }

    public void initCheckoutPaymentShipping(CheckoutAddress address) {
        // Clears the village on the passed object itself, so the list item is changed too.
        address.setVillage("");

        if (isFromRequest) {
            Intent intent = new Intent(act(), RequestProductActivity.class);
            intent.putExtra("INDICATOR_EXTRA_REQUEST_ALAMAT", address);
            intent.putExtra("INDICATOR_EXTRA_REQUEST_PRODUCT", product);
            intent.putExtra("INDICATOR_EXTRA_REQUEST_ALAMAT_BARU", false);
            startActivity(intent);
        } else {
            Intent intent = new Intent(act(), CheckoutPaymentShippingActivity.class);
            intent.putExtra("INDICATOR_EXTRA_CHECKOUT_CART", checkoutCarts);
            // Picking from the list implies a logged-in user with an existing address, hence both
            // flags 0.
            intent.putExtra("INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED", 0);
            intent.putExtra("INDICATOR_EXTRA_CHECKOUT_ACCOUNT", account);
            intent.putExtra("INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS", 0);
            intent.putExtra("INDICATOR_EXTRA_CHECKOUT_ADDRESS", address);

            if (resepImagePathForCheckout != null && !resepImagePathForCheckout.isEmpty())
                intent.putExtra("INDICATOR_EXTRA_RESEP_IMAGE_PATH", resepImagePathForCheckout);
            startActivity(intent);
        }
    }

    /**
     * Hands the address back through the launching intent with RESULT_OK; the caller reads
     * "INDICATOR_EXTRA_RESEP_ALAMAT".
     */
    public void returnResep(CheckoutAddress address) {
        getIntent().putExtra("INDICATOR_EXTRA_RESEP_ALAMAT", address);
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
