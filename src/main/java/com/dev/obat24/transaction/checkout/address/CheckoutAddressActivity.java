/*
 * Drives the address-and-shipping checkout screen as a chain of API calls and activity results. In
 * cart mode onCreate starts the profile call, whose success starts the address-list call; the list
 * then either shows or, when empty, sends the user to the map, and the receiver screen's result
 * comes back through onActivityResult. Every address choice ends in showShipping, which resets the
 * shipping state and loads the ways to receive the goods, and showShippingRetrieval builds the
 * category views from that answer. Selection state lives in fields shared by the category, way,
 * outlet and pickup-time handlers, and inputFieldAction reads them all before leaving for the
 * payment step. Holder carries the order being changed in, and the chosen shipping out to the next
 * visit.
 */
package com.dev.obat24.transaction.checkout.address;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.cart.CartActivity;
import com.dev.obat24.cart.CheckoutCarts;
import com.dev.obat24.chat.ChatUtils;
import com.dev.obat24.map.MapSupportedActivity;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DataUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.Holder;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.transaction.CheckoutRecyclerShippingRetrieval;
import com.dev.obat24.transaction.RequestProductActivity;
import com.dev.obat24.transaction.ShippingMethod;
import com.dev.obat24.transaction.ShippingRetrievalCategory;
import com.dev.obat24.transaction.ShippingRetrievalMethod;
import com.dev.obat24.transaction.Transaction;
import com.dev.obat24.transaction.checkout.InactiveCheckoutActivity;
import com.dev.obat24.transaction.checkout.payment.CheckoutPaymentShippingActivity;
import com.dev.obat24.transaction.checkout.payment.CheckoutWaktuEstimasiDialog;
import com.dev.obat24.transaction.checkout.payment.ListOutletActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * First checkout step, where the user picks an address. Runs in one of three modes: cart checkout,
 * resep (returns the picked address to the caller) or product request. Guest checkout skips the
 * saved list and goes straight to the map.
 *
 * In cart checkout the chosen address is followed, on the same screen, by the choice of how to
 * receive the goods (checkoutNewShipping): the ways are grouped by category, a pickup needs an
 * outlet (ListOutletActivity) and a pickup time (CheckoutWaktuEstimasiDialog), a parcel may get
 * packing kayu, and a parcel with products that cannot travel as a parcel goes through
 * InactiveCheckoutActivity first. Then CheckoutPaymentShippingActivity takes the address and the
 * shipping. Started with INDICATOR_EXTRA_ORDER_CODE (and the order in
 * Holder.getTransactionForChoosePayment) the screen changes the shipping and payment of that
 * unpaid order instead (chooseNewShipping), and returns RESULT_OK once the change is saved.
 */
public class CheckoutAddressActivity extends MapSupportedActivity {

    /**
     * Numbers 1, 2 and 4 name the API calls that getCall builds and doOnApiCallSuccess reads back.
     * The rest are request codes that onActivityResult tells apart. All nine values differ, so a
     * request code never shares a number with a call indicator in this class.
     */
    private static final int INDICATOR_CALL_LOAD_USER = 1;
    private static final int INDICATOR_CALL_LOAD_ADDRESS = 2;
    private static final int INDICATOR_INTENT_SENDER_RECEIVER = 3;
    private static final int INDICATOR_CALL_LOAD_SHIPPING = 4;
    private static final int INDICATOR_INTENT_CHOOSE_OUTLET = 5;
    private static final int INDICATOR_INTENT_WAKTU_ESTIMASI = 6;
    private static final int INDICATOR_INTENT_INACTIVE_CHECKOUT = 7;
    private static final int INDICATOR_INTENT_LIST_ADDRESS = 8;
    private static final int INDICATOR_INTENT_CHOOSE_PAYMENT = 9;

    /**
     * Extras a caller starts this screen with. Without a checkout cart, a resep or request flag,
     * or an order code whose order sits in Holder, onCreate finishes at once.
     */
    public static final String INDICATOR_EXTRA_CHECKOUT_CART = "INDICATOR_EXTRA_CHECKOUT_CART",
            INDICATOR_EXTRA_PRODUCT = "INDICATOR_EXTRA_PRODUCT",
            INDICATOR_EXTRA_RESEP_IMAGE_PATH_FOR_CHECKOUT = "INDICATOR_EXTRA_RESEP_IMAGE_PATH_FOR_CHECKOUT",
            INDICATOR_EXTRA_RESEP = "INDICATOR_EXTRA_RESEP",
            INDICATOR_EXTRA_REQUEST = "INDICATOR_EXTRA_REQUEST",
            INDICATOR_EXTRA_ORDER_CODE = "INDICATOR_EXTRA_ORDER_CODE";

    /**
     * Compared without regard to case: the pickup value against a way's category, the express
     * value against a way's metode. The pickup value is also the method handed to the pickup-time
     * dialog.
     */
    private static final String METODE_AMBIL_DI_APOTEK = "AMBIL DI APOTEK";
    private static final String METODE_PAKET_EKSPRES = "PAKET EKSPRES";

    /**
     * Views of the address list, plus the layout shown before any data arrives.
     */
    RecyclerView recyclerView;
    RelativeLayout defaultLayout, mainLayout;
    Button addAddressButton;

    /**
     * In cart mode this is rebuilt from the profile answer. A guest has none after the map step,
     * though the receiver screen may hand one back.
     */
    Account account;
    CheckoutCarts checkoutCarts;
    Product product;
    /**
     * Mode flags from the intent. Resep hands the address back to the caller, and request goes on
     * to RequestProductActivity. Neither reaches the shipping part through the receiver screen.
     */
    public boolean isFromResep = false, isFromRequest = false;
    /**
     * An empty path is turned into null in onCreate. The payment step gets it only when it is
     * non-empty.
     */
    String resepImagePathForCheckout;

    /**
     * Read from the "CHECKOUT_ADDRESS_WITHOUT_LOGIN" extra. When true, the saved-address list is
     * never loaded and a changed address comes from the map.
     */
    public boolean isWithoutLogin = false;

    // Addresses of the list, the account's own first; the one being checked out and its row.
    List<CheckoutAddress> addressList = new ArrayList<>();
    /**
     * Stays null until showShipping sets it. onMapProcessFailed relies on that null to close a
     * guest's screen that has no address yet.
     */
    CheckoutAddress checkoutAddress;
    /**
     * Row of the chosen address in addressList. indexOf may give -1, so changeAddress clamps it to
     * 0 before passing it on.
     */
    int checkoutAddressPosition = 0;
    /**
     * Either 0 (a saved address) or 1 (not on the server yet). It is handed unchanged to the
     * payment step.
     */
    int checkoutIsNewAddress = 0;

    // Change of shipping and payment of an unpaid order.
    String orderCode;
    /**
     * True only when the order code extra came with a transaction in Holder. It switches the
     * shipping call to chooseNewShipping and makes the payment step return a result.
     */
    boolean isChoosePayment = false;
    Transaction transactionForChoosePayment;

    // The shipping part of the screen.
    View shippingLayout;
    TextView shippingAddressText;
    LinearLayout shippingCategoryLinear;
    View waktuEstimasiLayout;
    TextView waktuEstimasiText;
    View packingKayuLayout;
    CheckBox packingKayuCheckBox;

    /**
     * Only categories with at least one way, in the order of the answer.
     */
    List<ShippingRetrievalCategory> shippingCategories = new ArrayList<>();
    ShippingRetrievalCategory selectedShippingCategory;
    ShippingRetrievalMethod selectedShippingRetrieval;
    /**
     * Why a way that cannot be chosen is off, per way, from the answer's "message".
     */
    Map<ShippingRetrievalMethod, List<String>> shippingDisableMessage = new HashMap<>();
    /**
     * Filled from the answer's "outlet" or from ListOutletActivity. loadShipping clears them, so
     * every new answer starts without an outlet.
     */
    String outletId, outletName, outletAddress;
    /**
     * Row of the chosen outlet, passed back to ListOutletActivity so it can mark that row.
     */
    int outletPosition = 0;
    /**
     * The pickup time as "yyyy-MM-dd HH:mm", as CheckoutWaktuEstimasiDialog returns it.
     */
    String waktuEstimasi;
    /**
     * Set only when the answer carries "packingkayu". The cost is sent to the payment step only
     * when the box is shown and checked.
     */
    boolean packingKayuEnabled = false;
    double packingKayuCost = 0;
    /**
     * Passed to the payment step only when deliverySource is non-null, and then together with its
     * type.
     */
    String deliverySource, deliverySourceType;
    /**
     * Adds the force-price extra to the payment step only when true.
     */
    boolean forcePriceWithoutPromo = false;

    /**
     * The data format parses the dialog's result. The display format shows it with the weekday
     * first, both in the app's locale.
     */
    private SimpleDateFormat dateFormatterData = new SimpleDateFormat("yyyy-MM-dd HH:mm", AppUtils.getInstance().getLocale());
    private SimpleDateFormat dateFormatterDisplay = new SimpleDateFormat("EEEE, dd-MM-yyyy HH:mm", AppUtils.getInstance().getLocale());

    /**
     * Tag used in this screen's debug logs.
     */
    @Override
    public String getTag() {
        return "CheckoutAddressActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_address_activity);
        DebugUtils.getInstance().v("onCreate: CheckoutAddressActivity");

        // Mode flags are read before the views, because they decide the toolbar title and which
        // start path runs.
        isFromResep = getIntentExtra(INDICATOR_EXTRA_RESEP, Boolean.class);
        isFromRequest = getIntentExtra(INDICATOR_EXTRA_REQUEST, Boolean.class);

        // The order whose payment is changed comes through Holder, its code through the intent.
        if (getIntentExtra(INDICATOR_EXTRA_ORDER_CODE, String.class)) {
            // The code comes from the intent, while the order object itself comes from Holder. If
            // Holder has none, the code is kept but the screen does not enter choose-payment mode.
            orderCode = getIntent().getStringExtra(INDICATOR_EXTRA_ORDER_CODE);
            transactionForChoosePayment = Holder.getInstance().getTransactionForChoosePayment();
            isChoosePayment = transactionForChoosePayment != null;
        }

        // Only used in request mode, where it goes on to RequestProductActivity with the address.
        product = getIntent().getParcelableExtra(INDICATOR_EXTRA_PRODUCT);
        if (getIntentExtra(INDICATOR_EXTRA_RESEP_IMAGE_PATH_FOR_CHECKOUT, String.class))
            resepImagePathForCheckout = getIntent().getStringExtra(INDICATOR_EXTRA_RESEP_IMAGE_PATH_FOR_CHECKOUT);

        // An empty path counts as none.
        if (resepImagePathForCheckout != null && resepImagePathForCheckout.isEmpty())
            resepImagePathForCheckout = null;

        if (getIntentExtra(INDICATOR_EXTRA_CHECKOUT_CART, Parcelable.class) || isFromResep || isFromRequest || isChoosePayment) {
            // Resep mode carries no cart, so checkoutCarts stays null there.
            if (!isFromResep)
                checkoutCarts = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_CART);

            Toolbar toolbar = (Toolbar) findViewById(R.id.checkout_address_activity_toolbar);
            defaultLayout = (RelativeLayout) findViewById(R.id.checkout_address_activity_layout_default);
            mainLayout = (RelativeLayout) findViewById(R.id.checkout_address_activity_layout_main);
            recyclerView = (RecyclerView) findViewById(R.id.checkout_address_activity_recycler);
            addAddressButton = (Button) findViewById(R.id.checkout_address_activity_button_add);
            // Must run before any start path. The choose-payment path below writes to
            // shippingAddressText and loadShipping empties shippingCategoryLinear.
            initShippingViews();

            // Resep and request share a title and header, and neither shows the checkout step
            // indicator.
            if (isFromResep || isFromRequest) {
                initToolbar(toolbar, getString(R.string.checkout_address_title_if_from_resep));

                // not need to info step checkout
                LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.checkout_address_activity_checkout_step_indicator), false);

                LayoutUtils.getInstance().setText(findViewById(R.id.checkout_address_activity_text_header),
                        getString(R.string.checkout_address_list_address_if_from_resep));
            } else if (isChoosePayment) {
                // Changing an unpaid order's shipping is not a numbered checkout step, so the
                // indicator is hidden.
                initToolbar(toolbar, getString(R.string.checkout_address_title_choose_payment));
                LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.checkout_address_activity_checkout_step_indicator), false);
            } else {
                initToolbar(toolbar, getString(R.string.checkout_address_title));
            }

            // cek apakah login wajib atau tidak
            isWithoutLogin = getIntentExtra("CHECKOUT_ADDRESS_WITHOUT_LOGIN", Boolean.class);
            // Three starts: an order being changed goes straight to its shipping, a guest goes to
            // the map, and a logged-in user gets the saved-address list.
            if (isChoosePayment) {
                // The order keeps its address: only the shipping is chosen again.
                LayoutUtils.getInstance().setText(shippingAddressText, transactionForChoosePayment.getAddressString(act()));
                LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.checkout_address_activity_shipping_button_change_address), false);
                // getCall sees isChoosePayment and asks chooseNewShipping with the order code, so
                // no cart or address is needed.
                loadShipping();
            } else if (isWithoutLogin) {
                initMapActivity(true);
            } else {
                // The adapter shares addressList, so refilling that list and calling
                // notifyDataSetChanged is what updates the rows.
                recyclerView.setLayoutManager(new LinearLayoutManager(act()));
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(new CheckoutAddressRecyclerAdapter(this, addressList));

                addAddressButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Resep sets the alert text shown before the map, request opens the map
                        // plainly, and cart checkout opens it with true, the same way a guest
                        // does.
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

                // The profile call comes first. Its success rebuilds account and only then starts
                // the address-list call, which needs the account's id and its own address.
                setCallRequiredField(INDICATOR_CALL_LOAD_USER, "data");
                setProgressDialogPreventDismiss(INDICATOR_CALL_LOAD_USER, true);
                setProgressDialog(INDICATOR_CALL_LOAD_USER, getString(R.string.checkout_address_get_list_loading_text));
                setCallAllowReload(INDICATOR_CALL_LOAD_USER, true);
                initApiCall(INDICATOR_CALL_LOAD_USER);
            }
        } else {
            // Nothing to check out, so the screen closes without showing anything.
            finish();
        }

    }

    /**
     * Wires the shipping controls once. Their contents are rebuilt by loadShipping and
     * showShippingRetrieval for every address.
     */
    private void initShippingViews() {
        shippingLayout = findViewById(R.id.checkout_address_activity_layout_shipping);
        shippingAddressText = (TextView) findViewById(R.id.checkout_address_activity_shipping_address);
        shippingCategoryLinear = (LinearLayout) findViewById(R.id.checkout_address_activity_shipping_linear);
        waktuEstimasiLayout = findViewById(R.id.checkout_address_activity_waktu_estimasi_layout);
        waktuEstimasiText = (TextView) findViewById(R.id.checkout_address_activity_waktu_estimasi_text);
        packingKayuLayout = findViewById(R.id.checkout_address_activity_packing_kayu_layout);
        packingKayuCheckBox = (CheckBox) findViewById(R.id.checkout_address_activity_packing_kayu_checkbox);

        // Hidden in choose-payment mode, where the order keeps its address.
        findViewById(R.id.checkout_address_activity_shipping_button_change_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAddress();
            }
        });
        // Opens the pickup-time dialog with the date picker on, passing the previous choice as
        // default so it reopens where the user left it.
        waktuEstimasiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(act(), CheckoutWaktuEstimasiDialog.class);
                intent.putExtra(CheckoutWaktuEstimasiDialog.INDICATOR_EXTRA_SHIPPING_METHOD, METODE_AMBIL_DI_APOTEK);
                intent.putExtra(CheckoutWaktuEstimasiDialog.INDICATOR_EXTRA_SHOW_PILIH_TANGGAL, true);
                if (waktuEstimasi != null)
                    intent.putExtra(CheckoutWaktuEstimasiDialog.INDICATOR_EXTRA_DEFAULT_VALUE, waktuEstimasi);
                startActivityForResult(intent, INDICATOR_INTENT_WAKTU_ESTIMASI);
            }
        });
        // Shows the packing kayu explanation in a plain dialog.
        findViewById(R.id.checkout_address_activity_packing_kayu_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MessageHelper(act()).setMessage(getString(R.string.checkout_packing_kayu_keterangan)).show();
            }
        });
        // Validation and leaving for the payment step happen in inputFieldAction.
        findViewById(R.id.checkout_address_activity_shipping_button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputFieldAction();
            }
        });
    }

    /**
     * Each branch handles the screen it started, told apart by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INDICATOR_INTENT_SENDER_RECEIVER) {
            // Resep returns the address from the receiver screen whatever the result code, as long
            // as data came back.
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
            } else if (resultCode == RESULT_OK && data != null && data.getParcelableExtra("INDICATOR_EXTRA_ADDRESS") != null) {
                // Cart checkout: the new address with its receiver, and for a guest the sender's
                // account built on the receiver screen.
                if (isWithoutLogin)
                    account = data.getParcelableExtra("INDICATOR_EXTRA_ACCOUNT");
                // Cart checkout with an address just made on the map is marked 1, as it is not
                // saved on the server yet.
                showShipping((CheckoutAddress) data.getParcelableExtra("INDICATOR_EXTRA_ADDRESS"), 1);
            } else if (isWithoutLogin) {
                // A guest who left the receiver screen without an address is sent back to the map.
                initMapActivity(true);
            }
        } else if (requestCode == INDICATOR_INTENT_LIST_ADDRESS) {
            if (resultCode == RESULT_OK && data != null
                    && data.getParcelableExtra(ListAddressActivity.INDICATOR_EXTRA_CHECKOUT_ADDRESS) != null) {
                CheckoutAddress address = data.getParcelableExtra(ListAddressActivity.INDICATOR_EXTRA_CHECKOUT_ADDRESS);
                // Kept so the list opens on this row next time. It defaults to 0.
                checkoutAddressPosition = data.getIntExtra(ListAddressActivity.INDICATOR_EXTRA_ADDRESS_POSITION, 0);
                // An address added there has no id on the server yet.
                showShipping(address, address.isOther() && address.getId() == 0 ? 1 : 0);
            }
        } else if (requestCode == INDICATOR_INTENT_CHOOSE_OUTLET) {
            // Writes the outlet name into the note of every pickup way, so the pickup row names
            // the chosen outlet.
            if (resultCode == RESULT_OK && data != null) {
                outletId = data.getStringExtra(ListOutletActivity.INDICATOR_EXTRA_OUTLET_ID);
                outletName = data.getStringExtra(ListOutletActivity.INDICATOR_EXTRA_OUTLET_NAME);
                outletAddress = data.getStringExtra(ListOutletActivity.INDICATOR_EXTRA_OUTLET_ADDRESS);
                outletPosition = data.getIntExtra(ListOutletActivity.INDICATOR_EXTRA_ADDRESS_POSITION, 0);
                for (ShippingRetrievalCategory category : shippingCategories) {
                    for (ShippingRetrievalMethod method : category.getList()) {
                        if (method.getCategory().equalsIgnoreCase(METODE_AMBIL_DI_APOTEK))
                            method.setNote(outletName);
                    }
                }
            }
        } else if (requestCode == INDICATOR_INTENT_WAKTU_ESTIMASI) {
            // Only a result that carries a text replaces the pickup time.
            if (resultCode == RESULT_OK && getIntentExtra(data, CheckoutWaktuEstimasiDialog.INDICATOR_EXTRA_RESULT, String.class)) {
                waktuEstimasi = data.getStringExtra(CheckoutWaktuEstimasiDialog.INDICATOR_EXTRA_RESULT);
                try {
                    // Parses with the data format and shows with the display format. A text that
                    // does not parse is shown as it came.
                    waktuEstimasiText.setText(dateFormatterDisplay.format(dateFormatterData.parse(waktuEstimasi)));
                } catch (ParseException e) {
                    waktuEstimasiText.setText(waktuEstimasi);
                }
            }
        } else if (requestCode == INDICATOR_INTENT_INACTIVE_CHECKOUT) {
            // The chosen action comes as a string and is acted on by doInactiveCheckoutAction.
            if (resultCode == RESULT_OK && data != null) {
                doInactiveCheckoutAction(data.getStringExtra(InactiveCheckoutActivity.INDICATOR_EXTRA_ACTION));
            }
        } else if (requestCode == INDICATOR_INTENT_CHOOSE_PAYMENT) {
            // The order's new shipping and payment are saved: the order screen reloads.
            if (resultCode == RESULT_OK) {
                // Passes the saved change on to whoever opened this screen.
                setResult(RESULT_OK);
                finish();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Records this page for tracking each time the screen comes to the front.
        AppUtils.getInstance().addTrackingPage(act(), "Checkout 1 (Alamat)");
    }

    /**
     * Back from the shipping part returns to the address list when there is one.
     */
    @Override
    public void onBackPressed() {
        // Back goes to the address list only when the list exists and is not the only way in. For
        // a changed order or a guest it leaves the screen.
        if (shippingLayout != null && shippingLayout.getVisibility() == View.VISIBLE
                && !isChoosePayment && !isWithoutLogin && addressList.size() > 0) {
            showAddressList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected Call<JsonObject> getCall(int callIndicator) {
        // Each call indicator is built from the state the earlier steps left. Anything else goes
        // to the base class.
        Call<JsonObject> call;
        if (callIndicator == INDICATOR_CALL_LOAD_USER) {
            // The account is taken from the local database, and its id is used for the profile
            // call.
            account = getDbHelper().getLoggedinAccount();
            if (account != null) {
                call = getApiService().profil(account.getID());
            } else {
                DebugUtils.getInstance().v(getTag(), "getCall: seharusnya tidak akan sampe sini");
                // With no logged-in account, the base class builds the call.
                call = super.getCall(callIndicator);
            }
        } else if (callIndicator == INDICATOR_CALL_LOAD_ADDRESS) {
            if (account != null) {
                // Uses the account the profile call just rebuilt.
                call = getApiService().getAddressList(account.getID());
            } else {
                DebugUtils.getInstance().v(getTag(), "getCall: seharusnya tidak akan sampe sini");
                call = super.getCall(callIndicator);
            }
        } else if (callIndicator == INDICATOR_CALL_LOAD_SHIPPING) {
            if (isChoosePayment) {
                // A changed order is asked about by its code alone. A cart checkout sends the cart
                // and the chosen address.
                call = getApiService().chooseNewShipping(orderCode);
            } else {
                call = getApiService().checkoutNewShipping(getShippingParams());
            }
        } else {
            call = super.getCall(callIndicator);
        }
        return call;
    }

    /**
     * The same cart and address fields as the payment step sends with checkoutNewPayment.
     */
    private Map<String, Object> getShippingParams() {
        // Sums the carts' subtotals. For example, carts of 15000 and 7500 give 22500, which is
        // passed along with the cart list, the address and the user id.
        double subtotal = 0;
        for (Cart cart : checkoutCarts.getCartList()) {
            subtotal += cart.getSubtotal();
        }
        return CheckoutPaymentShippingActivity.getCartParams(checkoutCarts.getCartList(), checkoutAddress, subtotal, getDbHelper().getUserId());
    }

    @Override
    protected void doOnApiCallSuccess(int callIndicator, Response<JsonObject> response) {
        if (callIndicator == INDICATOR_CALL_LOAD_USER) {
            // The profile answer replaces the whole object, so the id and the decrypted password
            // are saved first and put back. For example, id 42 survives the replacement.
            int id = account.getID();
            String password = account.getPasswordDecrypted();
            account = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("data").getAsJsonObject(), Account.class);
            account.setID(id);
            account.setPassword(password);

            // The second call of the chain, started only after the account is rebuilt.
            setCallRequiredField(INDICATOR_CALL_LOAD_ADDRESS, "data");
            setCallAllowReload(INDICATOR_CALL_LOAD_ADDRESS, true);
            initApiCall(INDICATOR_CALL_LOAD_ADDRESS);
        } else if (callIndicator == INDICATOR_CALL_LOAD_ADDRESS) {
            // Cleared first so that a reloaded answer does not add its rows twice.
            addressList.clear();

            // tambahkan data user di index 0 hanya jika valid alamatnya
            if (!String.valueOf(account.getLatitude()).equals("0.0") && !String.valueOf(account.getLongitude()).equals("0.0"))
                addressList.add(new CheckoutAddress(account.getPrefix(), account.getName(), account.getLastName(),
                        account.getMobilePhone(), account.getCountryId(), account.getProvinceId(), account.getCityId(),
                        account.getDistrictId(), account.getVillage(), account.getAddressNote(),
                        account.getZipCode(), account.getLatitude(), account.getLongitude(), false));

            // untuk list lainnya
            Type type = new TypeToken<List<CheckoutAddress>>() {
            }.getType();
            // The saved addresses come as the answer's "data" array.
            List<CheckoutAddress> otherAddresses = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("data"), type);
            for (CheckoutAddress address : otherAddresses) {
                // Saved addresses are other than the account's own, as ListAddressActivity marks
                // them.
                address.setIsOther(true);
                addressList.add(address);
            }
            // Shows the refilled list through the adapter that shares addressList.
            recyclerView.getAdapter().notifyDataSetChanged();

            if (addressList.size() == 0) {
                // With no address at all the user goes straight to the map, with the same per-mode
                // rules as a tap on the add button.
                addAddressButton.performClick();
            } else {
                showAddressList();
            }
        } else if (callIndicator == INDICATOR_CALL_LOAD_SHIPPING) {
            // The answer is read into categories and ways in showShippingRetrieval.
            showShippingRetrieval(response.body());
        } else {
            super.doOnApiCallSuccess(callIndicator, response);
        }
    }

    @Override
    protected void onMapProcessFailed() {
        // The base class handles the failure first.
        super.onMapProcessFailed();
        // A guest who already has an address keeps it when changing it is cancelled.
        if (isWithoutLogin && checkoutAddress == null) {
            DebugUtils.getInstance().v(getTag(), "onMapProcessFailed: finish");
            finish();
        }
    }

    /**
     * Builds a new address from the fields the map step left, then hands it to the receiver screen
     * to get a name and phone.
     */
    @Override
    protected void onMapProcessSuccess() {
        super.onMapProcessSuccess();

        // tidak wajib login, tidak ada akun
        if (isWithoutLogin)
            account = null;

        // Name, prefix and phone are left null for the receiver screen to fill. The last argument
        // is true for a logged-in user and false for a guest.
        CheckoutAddress newAddress = new CheckoutAddress(null, null, null, null,
                countryId, provinceId, cityId, districtId, village, addressNote, zipCode,
                latLng.latitude, latLng.longitude, isWithoutLogin ? false : true);

        // The village text is emptied before the address is handed on, as
        // initCheckoutPaymentShipping also does.
        newAddress.setVillage("");

        // The receiver screen gets the same mode: resep, request or the cart.
        Intent intent = new Intent(act(), CheckoutReceiverActivity.class);
        if (isFromResep)
            intent.putExtra(INDICATOR_EXTRA_RESEP, true);
        else if (isFromRequest)
            intent.putExtra(INDICATOR_EXTRA_REQUEST, true);
        else
            intent.putExtra(INDICATOR_EXTRA_CHECKOUT_CART, checkoutCarts);

        // Guest flag 1 or 0, the account (null for a guest), and the new-address mark 1.
        intent.putExtra("INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED", isWithoutLogin ? 1 : 0);
        intent.putExtra("INDICATOR_EXTRA_CHECKOUT_ACCOUNT", account);
        intent.putExtra("INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS", 1);
        intent.putExtra("INDICATOR_EXTRA_CHECKOUT_ADDRESS", newAddress);

        // Its answer comes back under INDICATOR_INTENT_SENDER_RECEIVER in onActivityResult.
        startActivityForResult(intent, INDICATOR_INTENT_SENDER_RECEIVER);
    }

    /**
     * Takes an address from the list. Request mode leaves for RequestProductActivity marked as not
     * new, and any other mode goes on to the shipping part of this screen.
     */
    public void initCheckoutPaymentShipping(CheckoutAddress address) {
        address.setVillage("");

        if (isFromRequest) {
            Intent intent = new Intent(act(), RequestProductActivity.class);
            intent.putExtra("INDICATOR_EXTRA_REQUEST_ALAMAT", address);
            intent.putExtra("INDICATOR_EXTRA_REQUEST_PRODUCT", product);
            intent.putExtra("INDICATOR_EXTRA_REQUEST_ALAMAT_BARU", false);
            startActivity(intent);
        } else {
            // Picking from the list implies a logged-in user with an existing address. The
            // shipping for it is chosen next, on this screen.
            checkoutAddressPosition = addressList.indexOf(address);
            // 0, since a listed address exists on the server already.
            showShipping(address, 0);
        }
    }

    /**
     * Puts the address into the intent this screen was started with and returns that intent, so
     * the caller also gets back the extras it sent.
     */
    public void returnResep(CheckoutAddress address) {
        getIntent().putExtra("INDICATOR_EXTRA_RESEP_ALAMAT", address);
        setResult(RESULT_OK, getIntent());
        finish();
    }

//    ---------------------------------------------------------------------------------------------- Shipping

    private void showAddressList() {
        // Only the list is visible, and the shipping choice made so far stays in its fields.
        LayoutUtils.getInstance().setVisibility(defaultLayout, false);
        LayoutUtils.getInstance().setVisibility(shippingLayout, false);
        LayoutUtils.getInstance().setVisibility(mainLayout, true);
    }

    /**
     * The address to check out to; isNewAddress is 1 for an address not saved on the server yet.
     * Loads the ways to receive the goods at that address.
     */
    private void showShipping(CheckoutAddress address, int isNewAddress) {
        // Stored before loadShipping, because getShippingParams sends this address.
        checkoutAddress = address;
        checkoutIsNewAddress = isNewAddress;
        // For example: the name with prefix, then the phone on its own line when there is one,
        // then the address text.
        String addressText = address.getNameWithPrefix();
        if (address.getMobilePhone() != null && !address.getMobilePhone().isEmpty())
            addressText += "\n" + address.getMobilePhone();
        addressText += "\n" + address.getAddressString(this);
        LayoutUtils.getInstance().setText(shippingAddressText, addressText);
        // Any earlier shipping choice is dropped and a new one is loaded for this address.
        loadShipping();
    }

    private void loadShipping() {
        // A new address or a changed cart starts the choice again.
        selectedShippingCategory = null;
        selectedShippingRetrieval = null;
        shippingCategories.clear();
        shippingDisableMessage.clear();
        shippingCategoryLinear.removeAllViews();
        // Outlet fields are cleared so that only an outlet offered by the new answer, or chosen
        // afterwards, is used.
        outletId = null;
        outletName = null;
        outletAddress = null;
        outletPosition = 0;
        // Both stay hidden until a way is selected, which decides whether each one shows.
        LayoutUtils.getInstance().setVisibility(waktuEstimasiLayout, false);
        LayoutUtils.getInstance().setVisibility(packingKayuLayout, false);

        // The answer is used only when it carries "shipping", and the call may be reloaded.
        setProgressDialog(INDICATOR_CALL_LOAD_SHIPPING, getString(R.string.checkout_address_shipping_loading_text));
        setCallRequiredField(INDICATOR_CALL_LOAD_SHIPPING, "shipping");
        setCallAllowReload(INDICATOR_CALL_LOAD_SHIPPING, true);
        initApiCall(INDICATOR_CALL_LOAD_SHIPPING);
    }

    /**
     * Reads the answer of checkoutNewShipping / chooseNewShipping:
     * "shipping": [{"header", "methods": [{"active", "category", "metode", "name", "price", "note",
     * "message": [reasons]}]}], optional "outlet" {"id", "name", "address"} (the pickup outlet
     * offered first), "packingkayu" {"harga", "isBotol"}, "delivery_source", "delivery_source_type"
     * and "force_price_without_promo".
     */
    private void showShippingRetrieval(JsonObject body) {
        // The outlet is read before the ways, so the pickup rows can show its name as their note.
        if (DataUtils.getInstance().isValid(body, "outlet")) {
            JsonObject outlet = body.get("outlet").getAsJsonObject();
            outletId = outlet.get("id").getAsString();
            outletName = outlet.get("name").getAsString();
            // A missing outlet address becomes an empty text.
            outletAddress = DataUtils.getInstance().isValidString(outlet, "address") ? outlet.get("address").getAsString() : "";
        }
        if (DataUtils.getInstance().isValid(body, "packingkayu")) {
            JsonObject packingKayu = body.get("packingkayu").getAsJsonObject();
            // The cost is kept even when packing is not offered. It is used only when the box
            // shows.
            packingKayuCost = packingKayu.get("harga").getAsDouble();
            // Packing kayu is offered only when "isBotol" is 1.
            packingKayuEnabled = packingKayu.has("isBotol") && packingKayu.get("isBotol").getAsInt() == 1;
        }
        // Each of these becomes null when the answer lacks it.
        deliverySource = DataUtils.getInstance().isValidString(body, "delivery_source") ? body.get("delivery_source").getAsString() : null;
        deliverySourceType = DataUtils.getInstance().isValidString(body, "delivery_source_type") ? body.get("delivery_source_type").getAsString() : null;
        // True only when the key is present and its value is true.
        forcePriceWithoutPromo = DataUtils.getInstance().isValid(body, "force_price_without_promo")
                && body.get("force_price_without_promo").getAsBoolean();

        // Each entry of "shipping" becomes a category, and each of its "methods" becomes a way.
        for (JsonElement categoryElement : body.get("shipping").getAsJsonArray()) {
            JsonObject categoryObject = categoryElement.getAsJsonObject();
            ShippingRetrievalCategory category = new ShippingRetrievalCategory();
            category.setHeaderText(categoryObject.get("header").getAsString());
            for (JsonElement methodElement : categoryObject.get("methods").getAsJsonArray()) {
                JsonObject methodObject = methodElement.getAsJsonObject();
                String categoryName = methodObject.get("category").getAsString();
                // A note is shown under the way's name. A missing note is empty, and a pickup way
                // takes the outlet name instead.
                String note = DataUtils.getInstance().isValidString(methodObject, "note") ? methodObject.get("note").getAsString() : "";
                // A pickup row shows the outlet it will be picked up at.
                if (categoryName.equalsIgnoreCase(METODE_AMBIL_DI_APOTEK) && outletName != null)
                    note = outletName;
                // A missing price becomes 0, which inputFieldAction later turns into -1 for a
                // parcel.
                ShippingRetrievalMethod method = new ShippingRetrievalMethod(
                        methodObject.get("active").getAsBoolean(),
                        categoryName,
                        methodObject.get("metode").getAsString(),
                        methodObject.get("name").getAsString(),
                        DataUtils.getInstance().isValid(methodObject, "price") ? methodObject.get("price").getAsDouble() : 0,
                        note);
                // Every way gets a list, empty when there is no "message", so showTutorialInfo
                // finds an entry for each way.
                List<String> reasons = new ArrayList<>();
                if (DataUtils.getInstance().isValid(methodObject, "message")) {
                    for (JsonElement reason : methodObject.get("message").getAsJsonArray())
                        reasons.add(reason.getAsString());
                }
                // Keyed by the way object itself, the same one the rows pass back to
                // showTutorialInfo.
                shippingDisableMessage.put(method, reasons);
                category.addToList(method);
            }
            // A category without ways is dropped, so it gets no header.
            if (category.getList().size() > 0) shippingCategories.add(category);
        }

        for (final ShippingRetrievalCategory category : shippingCategories) {
            // Inflated without attaching and then added, so the row takes the parent's layout
            // parameters.
            View view = getLayoutInflater().inflate(R.layout.checkout_payment_category_layout, shippingCategoryLinear, false);
            shippingCategoryLinear.addView(view);

            TextView headerText = (TextView) view.findViewById(R.id.checkout_payment_category_header_text);
            ImageView imageChevron = (ImageView) view.findViewById(R.id.checkout_payment_category_chevron);
            View header = view.findViewById(R.id.checkout_payment_category_header);
            // Final so the listener below can map an attached row back to its way.
            final RecyclerView recycler = (RecyclerView) view.findViewById(R.id.checkout_payment_category_recycler);

            // A count is shown only for more than one way, e.g. "Dikirim (3)".
            if (category.getList().size() > 1) {
                // With one way the header is the plain text; with two or more the count is added.
                headerText.setText(category.getHeaderText() + " (" + category.getList().size() + ")");
            } else {
                headerText.setText(category.getHeaderText());
            }

            recycler.setLayoutManager(new LinearLayoutManager(act()));
            recycler.setNestedScrollingEnabled(false);
            recycler.setAdapter(new CheckoutRecyclerShippingRetrieval(this, category.getList()));
            // A row gets its look once it is bound: a way that cannot be chosen looks disabled,
            // and only the chosen way keeps its radio checked.
            recycler.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                    // NO_POSITION comes for a row that is not bound yet. Such a row, or one past
                    // the list, is skipped.
                    int position = recycler.getChildAdapterPosition(view);
                    if (position == RecyclerView.NO_POSITION || position >= category.getList().size()) return;
                    ShippingRetrievalMethod method = category.getList().get(position);
                    // Refreshes the row's enabled look and its radio every time it is attached,
                    // because rows are built after the selection may already be set.
                    method.setEnabled(act(), method.isActive());
                    if (method.getRadio() != null) method.getRadio().setChecked(method == selectedShippingRetrieval);
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                }
            });
            // A header tap opens its category and may select its first way that can be chosen.
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedShippingCategoryPosition(category);
                }
            });
            // Every category starts closed. The category keeps its views so the selection methods
            // can open and close it later.
            recycler.setVisibility(View.GONE);

            category.setHeader(header)
                    .setHeaderTextView(headerText)
                    .setRecycler(recycler)
                    .setImageChevron(imageChevron);
        }

        // Shown only when no category has a way.
        LayoutUtils.getInstance().setVisibility((View) findViewById(R.id.checkout_address_activity_shipping_empty), shippingCategories.isEmpty());

        // The way chosen last time is offered again when it can be chosen; otherwise the first
        // category with a way that can be chosen opens.
        ShippingRetrievalCategory openCategory = null;
        // Set by inputFieldAction on an earlier pass, so only a second visit finds it.
        ShippingRetrievalMethod lastMethod = null;
        ShippingMethod lastShipping = Holder.getInstance().getCheckoutShipping();
        for (ShippingRetrievalCategory category : shippingCategories) {
            for (ShippingRetrievalMethod method : category.getList()) {
                if (!method.isActive()) continue;
                if (openCategory == null) openCategory = category;
                if (lastMethod == null && lastShipping != null && lastShipping.getMetode() != null
                        && lastShipping.getMetode().equals(getShippingMetode(method))) {
                    lastMethod = method;
                    openCategory = category;
                }
            }
        }
        // Opening the category may select its first way, and the remembered way then replaces that
        // choice.
        if (openCategory != null) setSelectedShippingCategoryPosition(openCategory);
        if (lastMethod != null) setSelectedShippingRetrievalPosition(lastMethod);

        // The address list and the default layout give way to the shipping part.
        LayoutUtils.getInstance().setVisibility(defaultLayout, false);
        LayoutUtils.getInstance().setVisibility(mainLayout, false);
        LayoutUtils.getInstance().setVisibility(shippingLayout, true);
    }

    /**
     * Opens this category and closes the one open before; its first way that can be chosen is
     * selected.
     */
    public void setSelectedShippingCategoryPosition(ShippingRetrievalCategory category) {
        // Only a different open category is closed, so tapping the open header again leaves it
        // open.
        if (selectedShippingCategory != null && selectedShippingCategory != category) {
            selectedShippingCategory.getHeader().setSelected(false);
            selectedShippingCategory.getRecycler().setVisibility(View.GONE);
            selectedShippingCategory.getImageChevron().setBackgroundResource(R.drawable.chevron_down_layout);
        }

        // A null category only closes the previous one.
        selectedShippingCategory = category;
        if (category == null) return;
        category.getHeader().setSelected(true);
        category.getRecycler().setVisibility(View.VISIBLE);
        category.getImageChevron().setBackgroundResource(R.drawable.chevron_up_layout);

        // A selected way inside this category is kept. Otherwise the first way that can be chosen
        // is picked: ways [off, A, B] give A. With none, the earlier selection stays.
        if (selectedShippingRetrieval == null || !category.getList().contains(selectedShippingRetrieval)) {
            for (ShippingRetrievalMethod method : category.getList()) {
                if (method.isActive()) {
                    setSelectedShippingRetrievalPosition(method);
                    break;
                }
            }
        }
    }

    /**
     * Chooses this way to receive the goods; a way that cannot be chosen is ignored. A pickup
     * asks for the pickup time, a parcel offers packing kayu.
     */
    public void setSelectedShippingRetrievalPosition(ShippingRetrievalMethod shippingRetrieval) {
        // A null way or one that cannot be chosen leaves the selection as it was.
        if (shippingRetrieval == null || !shippingRetrieval.isActive()) return;

        // A radio may not exist before its row is bound. The attach listener checks it later.
        if (selectedShippingRetrieval != null && selectedShippingRetrieval.getRadio() != null)
            selectedShippingRetrieval.getRadio().setChecked(false);
        selectedShippingRetrieval = shippingRetrieval;
        if (selectedShippingRetrieval.getRadio() != null)
            selectedShippingRetrieval.getRadio().setChecked(true);
        DebugUtils.getInstance().v(getTag(), "setSelectedShippingRetrievalPosition: " + shippingRetrieval.getMetode());

        // The pickup-time row shows only for a pickup way.
        boolean isAmbilDiApotek = shippingRetrieval.getCategory().equalsIgnoreCase(METODE_AMBIL_DI_APOTEK);
        LayoutUtils.getInstance().setVisibility(waktuEstimasiLayout, isAmbilDiApotek);

        // Packing shows only when the answer offers it and the way is a parcel. Each time it
        // shows, the box starts checked, with the formatted cost in its label.
        boolean showPackingKayu = packingKayuEnabled && isPaket(shippingRetrieval);
        if (showPackingKayu) {
            packingKayuCheckBox.setText(getString(R.string.checkout_address_packing_kayu_label,
                    AppUtils.getInstance().currencyFormat(packingKayuCost)));
            packingKayuCheckBox.setChecked(true);
        } else {
            packingKayuCheckBox.setChecked(false);
        }
        LayoutUtils.getInstance().setVisibility(packingKayuLayout, showPackingKayu);
    }

    /**
     * Tells what this way of receiving the goods is, and for a way that cannot be chosen, why.
     */
    public void showTutorialInfo(ShippingRetrievalMethod shippingRetrieval, int height, View view) {
        // The help text is chosen by the mapped method. Any method other than the three known ones
        // gets the pickup text.
        String text;
        String metode = getShippingMetode(shippingRetrieval);
        if (metode.equals(ShippingMethod.SHIPPING_METHOD_OHD)) {
            text = getString(R.string.tutorial_pengiriman_ohd);
        } else if (metode.equals(ShippingMethod.SHIPPING_METHOD_ODD)) {
            text = getString(R.string.tutorial_pengiriman_odd);
        } else if (metode.equals(ShippingMethod.SHIPPING_METHOD_PAKET)) {
            text = getString(R.string.tutorial_pengiriman_paket);
        } else {
            text = getString(R.string.tutorial_pengiriman_ambil);
        }

        // For a way that cannot be chosen, its reasons are added one per line under a heading.
        List<String> reasons = shippingDisableMessage.get(shippingRetrieval);
        if (!shippingRetrieval.isActive()) {
            text += "\n\n" + getString(R.string.checkout_address_shipping_disabled_reason);
            if (reasons != null) {
                for (String reason : reasons) {
                    text += "\n- " + reason;
                }
            }
        }

        // The way's name is the title, with a close button.
        new MessageHelper(act())
                .setTitle(shippingRetrieval.getName())
                .setMessage(text)
                .setOkButton(getString(R.string.tutup), null)
                .show();
    }

    /**
     * Opens the outlets near the address that have the goods, for a pickup.
     */
    public void chooseOutlet() {
        // A changed order uses the patient's coordinates, with null read as 0, and its own
        // products. A cart checkout uses the chosen address and the cart.
        double latitude;
        double longitude;
        List<Cart> cartList;
        if (isChoosePayment) {
            latitude = transactionForChoosePayment.getPasienLat() != null ? transactionForChoosePayment.getPasienLat() : 0;
            longitude = transactionForChoosePayment.getPasienLong() != null ? transactionForChoosePayment.getPasienLong() : 0;
            cartList = transactionForChoosePayment.getProductList();
        } else {
            latitude = checkoutAddress.getLatitude();
            longitude = checkoutAddress.getLongitude();
            cartList = checkoutCarts.getCartList();
        }
        Intent intent = new Intent(act(), ListOutletActivity.class);
        // The current outlet and its row are passed so the list can mark them. The coordinates go
        // as strings.
        intent.putExtra(ListOutletActivity.INDICATOR_EXTRA_OUTLET_ID_OLD, outletId);
        intent.putExtra(ListOutletActivity.INDICATOR_EXTRA_OUTLET_NAME_OLD, outletName);
        intent.putExtra(ListOutletActivity.INDICATOR_EXTRA_LATITUDE, String.valueOf(latitude));
        intent.putExtra(ListOutletActivity.INDICATOR_EXTRA_LONGITUDE, String.valueOf(longitude));
        intent.putExtra(ListOutletActivity.INDICATOR_EXTRA_ADDRESS_POSITION, outletPosition);
        // Copied into an ArrayList because the extra requires that type.
        intent.putParcelableArrayListExtra(ListOutletActivity.INDICATOR_EXTRA_CART_LIST,
                new ArrayList<Cart>(cartList != null ? cartList : new ArrayList<Cart>()));
        // The answer updates the outlet fields and the pickup notes in onActivityResult.
        startActivityForResult(intent, INDICATOR_INTENT_CHOOSE_OUTLET);
    }

    /**
     * A logged-in user picks another saved address, a guest sets a new one on the map.
     */
    private void changeAddress() {
        // The answer comes back under the map flow or INDICATOR_INTENT_LIST_ADDRESS.
        if (isWithoutLogin) {
            initMapActivity(true);
        } else {
            Intent intent = new Intent(act(), ListAddressActivity.class);
            intent.putExtra(ListAddressActivity.INDICATOR_EXTRA_ACCOUNT, account);
            // indexOf gives -1 for an address not in the list, so the position is clamped to 0.
            intent.putExtra(ListAddressActivity.INDICATOR_EXTRA_ADDRESS_POSITION, Math.max(checkoutAddressPosition, 0));
            startActivityForResult(intent, INDICATOR_INTENT_LIST_ADDRESS);
        }
    }

    private boolean isPaket(ShippingRetrievalMethod method) {
        // Compares the upper-case metode, in the default locale, with the start of
        // SHIPPING_METHOD_PAKET, so any parcel service counts as a parcel.
        return method.getMetode().toUpperCase().startsWith(ShippingMethod.SHIPPING_METHOD_PAKET);
    }

    /**
     * The shipping method the payment step and the server know this way by: both parcel services
     * are "PAKET", the express one with INDICATOR_EXTRA_CHECKOUT_PAKET_EXPRESS.
     */
    private String getShippingMetode(ShippingRetrievalMethod method) {
        // A parcel way maps to the single parcel method, and any other way keeps its own metode.
        return isPaket(method) ? ShippingMethod.SHIPPING_METHOD_PAKET : method.getMetode();
    }

    private boolean hasProductNotForPaket() {
        // Reads the cart saved in the local database, not checkoutCarts. A product whose packet
        // flag is null counts as fit for a parcel.
        for (Cart cart : getDbHelper().getCart()) {
            if (cart.getPacket() != null && !cart.getPacket()) return true;
        }
        return false;
    }

    /**
     * What the user chose on InactiveCheckoutActivity.
     */
    private void doInactiveCheckoutAction(String action) {
        // An unknown or null action does nothing, and the screen stays as it was.
        if ("address".equals(action)) {
            changeAddress();
        } else if ("remove".equals(action)) {
            // The products that cannot be sent were taken out of the cart: check out the rest.
            checkoutCarts.setCartList(getDbHelper().getCart());
            // If nothing is left the checkout ends. Otherwise the ways are loaded again for the
            // smaller cart.
            if (checkoutCarts.getCartList().isEmpty()) {
                finish();
            } else {
                loadShipping();
            }
        } else if ("chat".equals(action)) {
            // Opens a chat, and this screen stays open.
            ChatUtils.getInstance().initChat(act());
        } else if ("cart".equals(action)) {
            // Clears the screens above the cart and closes this one.
            Intent intent = new Intent(act(), CartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Checks the choice and goes on to the payment step with the address and the shipping.
     */
    @Override
    protected void inputFieldAction() {
        // The base class runs first, then the checks in order: a way, an outlet and a time for
        // pickup, then products a parcel cannot take.
        super.inputFieldAction();

        if (selectedShippingRetrieval == null) {
            new MessageHelper(act()).setMessage(getString(R.string.checkout_payment_shipping_shipping_required)).show();
            return;
        }
        boolean isAmbilDiApotek = selectedShippingRetrieval.getCategory().equalsIgnoreCase(METODE_AMBIL_DI_APOTEK);
        if (isAmbilDiApotek && (outletId == null || outletId.isEmpty())) {
            new MessageHelper(act()).setMessage(getString(R.string.checkout_address_outlet_required)).show();
            return;
        }
        if (isAmbilDiApotek && waktuEstimasi == null) {
            new MessageHelper(act()).setMessage(getString(R.string.checkout_payment_shipping_ambil_waktu_estimasi)).show();
            return;
        }
        // Not checked when changing an order, whose products are not in the local cart.
        if (isPaket(selectedShippingRetrieval) && !isChoosePayment && hasProductNotForPaket()) {
            startActivityForResult(new Intent(act(), InactiveCheckoutActivity.class), INDICATOR_INTENT_INACTIVE_CHECKOUT);
            return;
        }

        String metode = getShippingMetode(selectedShippingRetrieval);
        // The stored method for this metode is used when there is one. Otherwise a new one is made
        // with the metode and the way's name.
        ShippingMethod checkoutShipping = getDbHelper().getShippingMethod(metode);
        if (checkoutShipping == null) {
            checkoutShipping = new ShippingMethod();
            checkoutShipping.setMetode(metode);
            checkoutShipping.setName(selectedShippingRetrieval.getName());
        }
        // Packing counts only when its row shows and the box is checked.
        boolean packingKayu = packingKayuLayout.getVisibility() == View.VISIBLE && packingKayuCheckBox.isChecked();
        // Remembered for showShippingRetrieval on the next visit, and for the screens that follow.
        Holder.getInstance().setCheckoutShipping(checkoutShipping);
        Holder.getInstance().setCheckoutShippingIsPackingKayu(packingKayu);

        // A price of zero for a parcel is worked out later (-1); for the other ways it is free.
        double shippingCost = selectedShippingRetrieval.getPrice();
        // For example, a price of 12000 stays as it is, a parcel at 0 becomes -1, and a pickup at
        // 0 stays 0.
        if (shippingCost <= 0) shippingCost = isPaket(selectedShippingRetrieval) ? -1 : 0;

        Intent intent = new Intent(act(), CheckoutPaymentShippingActivity.class);
        intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_CHECKOUT_SHIPPING, checkoutShipping);
        intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_CHECKOUT_SHIPPING_RETRIEVAL, selectedShippingRetrieval);
        intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_CHECKOUT_SHIPPING_COST, shippingCost);
        // The packing cost is sent only when packing is chosen, and 0 otherwise.
        intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_CHECKOUT_PACKING_KAYU, packingKayu ? packingKayuCost : 0);
        // 1 only for the express parcel metode, since both parcel services share one shipping
        // method.
        intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_CHECKOUT_PAKET_EXPRESS,
                selectedShippingRetrieval.getMetode().equalsIgnoreCase(METODE_PAKET_EKSPRES) ? 1 : 0);
        // Outlet and pickup time go along only for a pickup, where the checks above made them
        // present.
        if (isAmbilDiApotek) {
            intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK, outletId);
            intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_NAME, outletName);
            intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_CHECKOUT_AMBIL_DI_APOTEK_ADDRESS, outletAddress);
            intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_CHECKOUT_WAKTU_ESTIMASI, waktuEstimasi);
        }
        if (deliverySource != null) {
            intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE, deliverySource);
            intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_CHECKOUT_DELIVERY_SOURCE_TYPE, deliverySourceType);
        }
        if (forcePriceWithoutPromo)
            intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_FORCE_PRICE_WITHOUT_PROMO, true);

        // The payment step's result comes back under INDICATOR_INTENT_CHOOSE_PAYMENT, which closes
        // this screen with RESULT_OK.
        if (isChoosePayment) {
            intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_ORDER_CODE, orderCode);
            startActivityForResult(intent, INDICATOR_INTENT_CHOOSE_PAYMENT);
        } else {
            // A cart checkout sends the cart, the guest flag, the account and the address together
            // with its new-address mark.
            intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_CHECKOUT_CART, checkoutCarts);
            intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_CHECKOUT_IS_UNREGISTERED, isWithoutLogin ? 1 : 0);
            intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_CHECKOUT_ACCOUNT, account);
            intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_CHECKOUT_IS_NEW_ADDRESS, checkoutIsNewAddress);
            intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_CHECKOUT_ADDRESS, checkoutAddress);

            if (resepImagePathForCheckout != null && !resepImagePathForCheckout.isEmpty())
                intent.putExtra(CheckoutPaymentShippingActivity.INDICATOR_EXTRA_RESEP_IMAGE_PATH, resepImagePathForCheckout);
            // This screen stays below the payment step, so back returns to the shipping choice.
            startActivity(intent);
        }
    }
}
