/*
 * Lets the user pick a biller product for a customer number, or fetch a bill for that number, and
 * then opens the payment or inquiry screen. onCreate reads the type extra and sets one of three
 * modes: products chosen by phone operator, inquiry with a category spinner and a bill lookup, or
 * donation with a category spinner whose selection loads products. Each request starts with
 * initApiCall and an INDICATOR_GET_* code. getCall builds the request for that code, and
 * doOnApiCallSuccess handles the reply with the same code. BillerItemRecyclerAdapter shows
 * billerItemList, which this activity refills in place, and reports taps back through
 * setSelectedBillerItem and setTotalText.
 */
package com.dev.obat24.biller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.base.object.SpinnerOption;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class BillerItemActivity extends ApiSupportedActivity {

    /**
     * Intent extra keys read in onCreate. The type extra chooses the mode and must be present,
     * because equals is called on it directly.
     */
    public static final String INDICATOR_EXTRA_CLIENT_NUMBER = "INDICATOR_EXTRA_CLIENT_NUMBER";
    public static final String INDICATOR_EXTRA_IS_REORDER = "INDICATOR_EXTRA_IS_REORDER";
    public static final String INDICATOR_EXTRA_TITLE = "INDICATOR_EXTRA_TITLE";
    public static final String INDICATOR_EXTRA_TYPE = "INDICATOR_EXTRA_TYPE";
    /**
     * Request codes passed to initApiCall and matched in getCall and doOnApiCallSuccess, so each
     * value must differ from the others.
     */
    private static final int INDICATOR_GET_INQUIRY_DETAIL = 2;
    private static final int INDICATOR_GET_PRODUCT_CATEGORY = 3;
    private static final int INDICATOR_GET_PRODUCT_CATEGORY_DONASI = 5;
    private static final int INDICATOR_GET_PRODUCT_DIGITAL = 1;
    private static final int INDICATOR_GET_PRODUCT_DIGITAL_DONASI = 4;
    Button billerButton;
    RecyclerView billerItemRecycler;
    String clientNumber;
    LinearLayout custometNumberMainLayout;
    LinearLayout noteLayout;
    TextView noteText;
    String operator;
    InputField phoneField;
    /**
     * Product tapped in the grid. It stays null until a tap and goes back to null whenever a new
     * product list arrives, so the button then asks for a choice.
     */
    BillerItem selectedBillerItem;
    InputField spinnerField;
    LinearLayout spinnerLayout;
    TextView totalText;
    String type;
    /**
     * Shared by reference with the recycler adapter, so it is only cleared and refilled, never
     * reassigned. In inquiry mode it holds the categories instead, in the same order as the
     * spinner options.
     */
    List<BillerItem> billerItemList = new ArrayList<>();
    /**
     * Donation categories, kept in the same order as the spinner options so the spinner value can
     * index this list.
     */
    List<BillerItem> billerCategoryList = new ArrayList<>();
    boolean isDonasi = false;
    boolean isInquiry = false;
    boolean isReorder = false;
    /**
     * Debounce window in milliseconds for the number field. last_text_edit records when the last
     * long-enough edit happened.
     */
    long delay = 1000L;
    long last_text_edit = 0L;
    Handler handler = new Handler();
    // Runs once the user has stopped typing for a moment
    private Runnable input_finish_checker = new Runnable() {

        @Override
        public void run() {
            // Passes when at least delay - 500 ms have gone by since the last edit. The check is
            // posted with the full delay, so an edit at 10000 ms runs it near 11000, which is past
            // 10500, and it proceeds.
            if (System.currentTimeMillis() > BillerItemActivity.this.last_text_edit + BillerItemActivity.this.delay - 500) {
                // Only the operator product mode reloads products from the typed number; inquiry
                // mode waits for the button.
                if (!BillerItemActivity.this.isInquiry && !BillerItemActivity.this.isDonasi) {
                    BillerItemActivity.this.getDigitalProduct();
                }
                // In donation mode the field holds an amount, and that amount is shown as the
                // total. Text that is not a number leaves the total unchanged.
                if (BillerItemActivity.this.isDonasi && BillerItemActivity.this.phoneField.getText() != null) {
                    try {
                        BillerItemActivity.this.totalText.setText(AppUtils.getInstance().currencyFormat(Double.parseDouble(BillerItemActivity.this.phoneField.getText())));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int spanCount;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biller_item_activity);
        this.clientNumber = getIntent().getStringExtra(INDICATOR_EXTRA_CLIENT_NUMBER);
        this.isReorder = getIntent().getBooleanExtra(INDICATOR_EXTRA_IS_REORDER, false);
        this.type = getIntent().getStringExtra(INDICATOR_EXTRA_TYPE);
        initToolbar((Toolbar) findViewById(R.id.biller_item_act_toolbar), getIntent().getStringExtra(INDICATOR_EXTRA_TITLE));
        this.billerButton = (Button) findViewById(R.id.biller_item_act_button);
        this.billerItemRecycler = (RecyclerView) findViewById(R.id.biller_item_act_recycler);
        this.custometNumberMainLayout = (LinearLayout) findViewById(R.id.biller_item_act_client_number_main_layout);
        this.noteLayout = (LinearLayout) findViewById(R.id.biller_item_act_note_layout);
        this.noteText = (TextView) findViewById(R.id.biller_item_act_note_text);
        this.spinnerLayout = (LinearLayout) findViewById(R.id.biller_item_act_spinner_layout);
        this.totalText = (TextView) findViewById(R.id.biller_item_act_total_text);
        TextInputLayout clientNumberLayout = (TextInputLayout) findViewById(R.id.biller_item_act_client_number_layout);
        // The number field is validated as a phone number. The spinner skips validation and is
        // shown only in inquiry and donation modes.
        this.phoneField = new InputField().setEditor(findViewById(R.id.biller_item_act_client_number)).setLayout(clientNumberLayout).setValidation(new Integer[]{InputField.FIELD_VALID_PHONE});
        this.spinnerField = new InputField(Spinner.class).setEditor(findViewById(R.id.biller_item_act_spinner)).setLayout(findViewById(R.id.biller_item_act_spinner)).setValidation(new Integer[]{InputField.FIELD_SKIP_VALIDATION}).setLabelResource(R.string.biller_hint_durasi).setDefaultSelection(2);
        // Each type sets the field hint and the number of grid columns: two columns only for
        // pulsa_prabayar, one for every other type. The inquiry types also turn on isInquiry.
        int hintRes = R.string.biller_text_nomor_pelanggan;
        if (this.type.equals("pulsa_prabayar")) {
            hintRes = R.string.biller_text_nomor_telepon;
            spanCount = 2;
        } else if (this.type.equals("pulsa_pascabayar")) {
            this.isInquiry = true;
            this.noteText.setText(R.string.biller_note_pulsa_pasca_bayar);
            hintRes = R.string.biller_text_nomor_telepon;
            spanCount = 1;
        } else if (this.type.equals("paket_data")) {
            hintRes = R.string.biller_text_nomor_telepon;
            spanCount = 1;
        } else if (this.type.equals("bpjs_kesehatan")) {
            this.isInquiry = true;
            spanCount = 1;
        } else if (this.type.equals("bpjs_ketenagakerjaan")) {
            this.isInquiry = true;
            this.noteText.setText(getString(R.string.biller_note_bpjs_ketenagakerjaan));
            spanCount = 1;
        } else {
            // Donation mode hides the number input. Every spinner selection shows a dialog and
            // loads products for the chosen category, so the grid follows the spinner.
            if (this.type.equals("donasi")) {
                this.isDonasi = true;
                this.custometNumberMainLayout.setVisibility(View.GONE);
                this.spinnerField.getSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        BillerItemActivity.this.setProgressDialog(INDICATOR_GET_PRODUCT_DIGITAL_DONASI, "Loading");
                        BillerItemActivity.this.initApiCall(INDICATOR_GET_PRODUCT_DIGITAL_DONASI);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
            spanCount = 1;
        }
        this.inputFieldList.add(this.phoneField);
        this.inputFieldList.add(this.spinnerField);
        initInputFields();
        // Inquiry mode hides the product grid and loads categories for the spinner, and the button
        // then fetches the bill instead of opening payment. Donation mode loads its categories
        // without a progress dialog.
        if (this.isInquiry) {
            this.billerButton.setText(getString(R.string.biller_button_tagihan));
            this.billerButton.setEnabled(true);
            this.noteLayout.setVisibility(View.VISIBLE);
            this.spinnerLayout.setVisibility(View.VISIBLE);
            this.billerItemRecycler.setVisibility(View.GONE);
            setProgressDialog(INDICATOR_GET_PRODUCT_CATEGORY, "Loading");
            initApiCall(INDICATOR_GET_PRODUCT_CATEGORY);
        } else if (this.isDonasi) {
            this.noteLayout.setVisibility(View.GONE);
            this.spinnerLayout.setVisibility(View.VISIBLE);
            initApiCall(INDICATOR_GET_PRODUCT_CATEGORY_DONASI);
        } else {
            this.noteLayout.setVisibility(View.GONE);
            this.spinnerLayout.setVisibility(View.GONE);
        }
        clientNumberLayout.setHint(getString(hintRes));
        // The adapter receives billerItemList itself, so later in-place changes followed by
        // notifyDataSetChanged update the grid.
        this.billerItemRecycler.setLayoutManager(new GridLayoutManager(act(), spanCount));
        this.billerItemRecycler.setHasFixedSize(true);
        this.billerItemRecycler.setAdapter(new BillerItemRecyclerAdapter(this, this.billerItemList));
        this.billerItemRecycler.setNestedScrollingEnabled(false);
        this.phoneField.getEditor().setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.phoneField.getEditor().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the IME done and search actions and a hardware Enter key-down. Returning
                // false leaves any other event to the default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE && (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
                    return false;
                }
                // Shift+Enter is also passed through unhandled.
                if (event != null && event.isShiftPressed()) {
                    return false;
                }
                // After hiding the keyboard, this does the same work as the debounced checker, but
                // at once.
                BillerItemActivity.hideSoftKeyboard(BillerItemActivity.this.act());
                if (!BillerItemActivity.this.isInquiry && !BillerItemActivity.this.isDonasi) {
                    BillerItemActivity.this.getDigitalProduct();
                }
                if (BillerItemActivity.this.isDonasi && BillerItemActivity.this.phoneField.getText() != null) {
                    try {
                        BillerItemActivity.this.totalText.setText(AppUtils.getInstance().currencyFormat(Double.parseDouble(BillerItemActivity.this.phoneField.getText())));
                    } catch (NumberFormatException e) {
                    }
                }
                return true;
            }
        });
        this.phoneField.getEditor().addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change cancels the pending check, so only the last edit within the window
                // can trigger a load.
                BillerItemActivity.this.handler.removeCallbacks(BillerItemActivity.this.input_finish_checker);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The check is scheduled only once the text is longer than seven characters;
                // shorter input never loads products by itself.
                if (s.length() > 7) {
                    BillerItemActivity.this.last_text_edit = System.currentTimeMillis();
                    BillerItemActivity.this.handler.postDelayed(BillerItemActivity.this.input_finish_checker, BillerItemActivity.this.delay);
                }
            }
        });
        this.billerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Branch order matters. A missing number blocks every mode except donation.
                // Inquiry mode fetches the bill. Otherwise a chosen product opens payment with the
                // number and the donation flag. The last two branches only choose the prompt shown
                // when nothing is selected.
                if (BillerItemActivity.this.phoneField.getText() == null && !BillerItemActivity.this.isDonasi) {
                    new MessageHelper(BillerItemActivity.this.act()).setMessage("Nomor belum diisi").show();
                } else if (BillerItemActivity.this.isInquiry) {
                    BillerItemActivity.this.setProgressDialog(INDICATOR_GET_INQUIRY_DETAIL, "Loading");
                    BillerItemActivity.this.initApiCall(INDICATOR_GET_INQUIRY_DETAIL);
                } else if (BillerItemActivity.this.selectedBillerItem != null) {
                    Intent i = new Intent(BillerItemActivity.this.act(), BillerPaymentActivity.class);
                    i.putExtra("INDICATOR_EXTRA_BILLER_ITEM", BillerItemActivity.this.selectedBillerItem);
                    i.putExtra("INDICATOR_EXTRA_CUSTOMER_NUMBER", BillerItemActivity.this.phoneField.getText());
                    i.putExtra("INDICATOR_EXTRA_IS_DONASI", BillerItemActivity.this.isDonasi);
                    BillerItemActivity.this.act().startActivity(i);
                } else if (BillerItemActivity.this.isDonasi) {
                    new MessageHelper(BillerItemActivity.this.act()).setMessage("Silakan pilih tujuan donasi Anda").show();
                } else {
                    new MessageHelper(BillerItemActivity.this.act()).setMessage("Silakan pilih produk terlebih dahulu").show();
                }
            }
        });
        // A reorder fills in the earlier number. For the two operator-based types the list is
        // loaded straight away.
        if (this.isReorder) {
            this.phoneField.getEditor().setText(this.clientNumber);
            if (this.type.equals("paket_data") || this.type.equals("pulsa_prabayar")) {
                getDigitalProduct();
            }
        }
    }

    // Maps the four-digit number prefix to an operator code, or "" if unknown
    private String matchPhoneNumber(String phoneNumber) {
        // Assumes at least four characters; getDigitalProduct checks this before calling.
        String ndepan = phoneNumber.substring(0, 4);
        // A leading +62 becomes 0, so +6281234 turns into 081234 with the prefix 0812. If fewer
        // than four characters remain, no operator is found.
        if (String.valueOf(phoneNumber.charAt(0)).equals("+")) {
            String normalized = phoneNumber.replace("+62", "0");
            if (normalized.length() < 4) {
                return "";
            }
            ndepan = normalized.substring(0, 4);
        }
        // Each prefix appears in only one list, so the order of the checks does not change the
        // result.
        String[] halo = {"0811"};
        String[] simpati = {"0812", "0813", "0821", "0822"};
        String[] as = {"0852", "0853", "0823", "0851"};
        String[] indosat = {"0814"};
        String[] mentari = {"0815", "0816", "0855", "0858"};
        String[] im3 = {"0856", "0857"};
        String[] xl = {"0817", "0818", "0819", "0859", "0877", "0878"};
        String[] axis = {"0838", "0831", "0832", "0833"};
        String[] three = {"0895", "0896", "0897", "0898", "0899"};
        String[] smartfren = {"0881", "0882", "0883", "0884", "0885", "0886", "0887", "0888", "0889"};
        if (Arrays.asList(halo).contains(ndepan)) {
            return "halo";
        }
        if (Arrays.asList(simpati).contains(ndepan)) {
            return "simpati";
        }
        if (Arrays.asList(as).contains(ndepan)) {
            return "as";
        }
        if (Arrays.asList(indosat).contains(ndepan)) {
            return "indosat";
        }
        if (Arrays.asList(mentari).contains(ndepan)) {
            return "mentari";
        }
        if (Arrays.asList(im3).contains(ndepan)) {
            return "im3";
        }
        if (Arrays.asList(xl).contains(ndepan)) {
            return "xl";
        }
        if (Arrays.asList(axis).contains(ndepan)) {
            return "axis";
        }
        if (Arrays.asList(three).contains(ndepan)) {
            return "tri";
        }
        if (Arrays.asList(smartfren).contains(ndepan)) {
            return "smartfren";
        }
        return "";
    }

    /**
     * Needs a focused view in the activity, because the window token comes from getCurrentFocus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    private void getDigitalProduct() {
        // Rejects empty input, or input shorter than four characters, before matchPhoneNumber
        // takes its four-character substring.
        if (this.phoneField.getText() == null || this.phoneField.getText().length() < 4) {
            Toast.makeText(act(), "Nomor telepon tidak valid", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stores the operator code in the field that getCall reads for
        // INDICATOR_GET_PRODUCT_DIGITAL.
        this.operator = matchPhoneNumber(this.phoneField.getText());
        if (!this.operator.isEmpty()) {
            initApiCall(INDICATOR_GET_PRODUCT_DIGITAL);
        } else {
            Toast.makeText(act(), "Operator tidak ditemukan", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Call<JsonObject> getCall(int respondCode) {
        // Builds the request for each code. When the data a request needs is missing, it falls
        // back to the base class call.
        if (respondCode == INDICATOR_GET_PRODUCT_DIGITAL) {
            if (this.operator != null) {
                return getApiService().getDigitalProduct(this.type, this.operator);
            }
            return super.getCall(respondCode);
        } else if (respondCode == INDICATOR_GET_INQUIRY_DETAIL) {
            // Requires the categories to have loaded. The spinner value indexes billerItemList to
            // find the product code.
            if (this.billerItemList.size() > 0) {
                StringBuilder customerNumber = new StringBuilder(this.phoneField.getText());
                // BPJS Kesehatan numbers are left-padded with zeros to 16 digits
                if (this.type.equals("bpjs_kesehatan") && this.phoneField.getText() != null && this.phoneField.getText().length() < 16) {
                    // The bound comes from the unchanged field text, so the loop pads to exactly
                    // 16 characters: 12345, for example, gets eleven zeros.
                    for (int i = 0; i < 16 - this.phoneField.getText().length(); i++) {
                        customerNumber.insert(0, "0");
                    }
                }
                return getApiService().tokopedia("inquiry", this.billerItemList.get(this.spinnerField.getValue()).getProductCode(), customerNumber.toString());
            }
            return super.getCall(respondCode);
        } else if (respondCode == INDICATOR_GET_PRODUCT_CATEGORY) {
            return getApiService().getDigitalProductCategory(this.type);
        } else {
            // Donation categories use the same endpoint as inquiry categories, but the reply is
            // stored in billerCategoryList.
            if (respondCode == INDICATOR_GET_PRODUCT_CATEGORY_DONASI) {
                return getApiService().getDigitalProductCategory(this.type);
            }
            if (respondCode == INDICATOR_GET_PRODUCT_DIGITAL_DONASI) {
                if (this.billerCategoryList.size() > 0) {
                    // Donation products are requested by the lowercased name of the selected
                    // category, not by its code.
                    return getApiService().getDigitalProduct(this.type, this.billerCategoryList.get(this.spinnerField.getValue()).getProductName().toLowerCase());
                }
                return super.getCall(respondCode);
            }
            return super.getCall(respondCode);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int respondCode, Response<JsonObject> response) {
        // Replies that arrive after the activity has started finishing are dropped.
        if (act() != null && !act().isFinishing()) {
            if (respondCode == INDICATOR_GET_PRODUCT_DIGITAL || respondCode == INDICATOR_GET_PRODUCT_DIGITAL_DONASI) {
                JsonArray data = response.body().get("data").getAsJsonArray();
                List<BillerItem> tempList = AppUtils.getInstance().gsonFormatter().fromJson(data, new TypeToken<List<BillerItem>>() {
                }.getType());
                // A new list clears the earlier selection and resets the total to zero before the
                // grid is refreshed.
                setSelectedBillerItem(null);
                setTotalText(AppUtils.getInstance().currencyFormat(0.0d));
                this.billerItemList.clear();
                this.billerItemList.addAll(tempList);
                this.billerItemRecycler.getAdapter().notifyDataSetChanged();
                // With no products the button is disabled, so nothing can be submitted.
                if (this.billerItemList.size() == 0) {
                    this.billerButton.setEnabled(false);
                    new MessageHelper(act()).setMessage(getString(R.string.biller_text_tidak_terdaftar)).show();
                    return;
                }
                this.billerButton.setEnabled(true);
            } else if (respondCode == INDICATOR_GET_INQUIRY_DETAIL) {
                // An array in "data" carries errors, an object carries the inquiry result
                if (response.body().get("data").isJsonArray()) {
                    JsonArray errs = response.body().get("data").getAsJsonArray();
                    // Only the first error is considered. If it lacks "detail", a generic message is shown.
                    // An empty error array shows a generic message.
                    if (errs.size() > 0) {
                        JsonObject err = errs.get(0).getAsJsonObject();
                        if (err.has("detail")) {
                            String errString = err.get("detail").getAsString().replace("rpc error: code = Internal desc = ", "");
                            new MessageHelper(act()).setMessage(errString).show();
                            return;
                        }
                    }
                    new MessageHelper(act()).setMessage("Internal server error, try again later").show();
                    return;
                }
                // Only a reply with attributes opens the inquiry screen. The inquiry result is
                // passed as a JSON string, and the screen title is passed as the product name.
                JsonObject inside = response.body().get("data").getAsJsonObject();
                if (inside.has("attributes")) {
                    JsonObject resultInside = inside.get("attributes").getAsJsonObject();
                    JsonArray inquiryResultBiller = resultInside.get("inquiry_result").getAsJsonArray();
                    Intent i = new Intent(act(), BillerInquiryActivity.class);
                    i.putExtra("INDICATOR_EXTRA_CUSTOMER_NUMBER", this.phoneField.getText());
                    i.putExtra("INDICATOR_EXTRA_INQUIRY_RESULT", inquiryResultBiller.toString());
                    i.putExtra("INDICATOR_EXTRA_PRODUCT_CODE", resultInside.get("product_code").getAsString());
                    i.putExtra("INDICATOR_EXTRA_PRODUCT_NAME", getIntent().getStringExtra(INDICATOR_EXTRA_TITLE));
                    i.putExtra("INDICATOR_EXTRA_SALES_PRICE", resultInside.get("sales_price").getAsInt());
                    act().startActivity(i);
                    return;
                }
                new MessageHelper(act()).setMessage(getString(R.string.biller_text_produk_tidak_ditemukan)).show();
            } else if (respondCode == INDICATOR_GET_PRODUCT_CATEGORY) {
                // Each category becomes a spinner option whose id is its index. It is also added
                // to billerItemList as a BillerItem with price 0 at that same index, which getCall
                // relies on.
                JsonArray list = response.body().get("data").getAsJsonArray();
                List<SpinnerOption> categoryList = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    JsonObject temp = list.get(i).getAsJsonObject();
                    categoryList.add(new SpinnerOption(i, temp.get("product_name").getAsString()));
                    this.billerItemList.add(new BillerItem(temp.get("product_code").getAsString(), temp.get("product_name").getAsString(), 0));
                }
                this.spinnerField.setOptions(categoryList);
                initInputFields();
            } else if (respondCode == INDICATOR_GET_PRODUCT_CATEGORY_DONASI) {
                // Works like the inquiry branch but fills billerCategoryList. Choosing an option
                // then runs the listener set in onCreate, which loads that category's products.
                JsonArray list = response.body().get("data").getAsJsonArray();
                List<SpinnerOption> categoryList = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    JsonObject temp = list.get(i).getAsJsonObject();
                    categoryList.add(new SpinnerOption(i, temp.get("product_name").getAsString()));
                    this.billerCategoryList.add(new BillerItem(temp.get("product_code").getAsString(), temp.get("product_name").getAsString(), 0));
                }
                this.spinnerField.setOptions(categoryList);
                initInputFields();
            } else {
                super.doOnApiCallSuccess(respondCode, response);
            }
        }
    }

    /**
     * Called by the adapter on each tap, and with null when a new list loads. The button click
     * reads this value.
     */
    public void setSelectedBillerItem(BillerItem billerItem) {
        this.selectedBillerItem = billerItem;
    }

    /**
     * Shows a formatted amount: the tapped product's price, zero after a reload, or the typed
     * donation amount.
     */
    public void setTotalText(String total) {
        this.totalText.setText(total);
    }
}
