/*
 * Shows a form that sends a request for a product, prefilling the requester's name, email and
 * phone from the logged-in account or the device line number. The send button validates the four
 * InputFields, then starts an API call under INDICATOR_CALL_SEND_REQUEST; getCall builds the
 * preorder request for that indicator, and the doOnApiCall callbacks handle the reply. A reply
 * shows one of three things: an exception panel, a horizontal list of recommended products in
 * place of the form, or a success dialog that closes the screen. passRecommendation is state
 * shared across sends: it becomes 1 once recommendations arrive and goes out with every later
 * request.
 */
package com.dev.obat24.product.preorder;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.product.detail.ProductDetailRelatedRecyclerAdapter;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.dev.obat24.tools.StringStyleBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class ProductPreorderActivity extends ApiSupportedActivity {

    /**
     * Shared by the progress dialog, initApiCall, getCall and both result callbacks to tell this
     * request apart from calls the base class handles.
     */
    private static final int INDICATOR_CALL_SEND_REQUEST = 2;

    View layoutMain;
    View layoutRecommend;
    View layoutForm;
    View layoutException;
    TextView textViewExceptionHeader;
    TextView textViewExceptionMessage;
    TextView textViewNote;
    ScrollView scrollView;
    RecyclerView recyclerViewRecommend;
    TextView textViewShowForm;
    InputField productNameField;
    InputField pemesanField;
    InputField emailField;
    InputField phoneField;

    /**
     * Captured when the request is built, so the exception texts show the name that was sent even
     * if the field changes afterwards.
     */
    String productName;
    /**
     * Only ever set to 1, at the recommendation reply, and never back to 0.
     */
    int passRecommendation = 0; //0 (not pass) or 1 (pass)

    @Override
    public String getTag() {
        return "ProductPreorderActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_preorder_activity);

        DebugUtils.getInstance().v("onCreate: ProductPreorderActivity");

        scrollView = findViewById(R.id.product_preorder_activity_scroll);
        layoutMain = findViewById(R.id.product_preorder_activity_layout_main);
        layoutRecommend = findViewById(R.id.product_preorder_activity_layout_recommend);
        layoutForm = findViewById(R.id.product_preorder_activity_layout_form);
        layoutException = findViewById(R.id.product_preorder_activity_layout_exception);
        textViewExceptionHeader = findViewById(R.id.product_preorder_activity_text_exception_header);
        textViewExceptionMessage = findViewById(R.id.product_preorder_activity_text_exception_message);
        textViewNote = findViewById(R.id.textview_note);
        recyclerViewRecommend = findViewById(R.id.product_preorder_activity_recycler_recommend);
        textViewShowForm = findViewById(R.id.textview_request_show_form);
        Button btnSend = findViewById(R.id.product_preorder_activity_button);

        // Each field gets an editor, a layout, validation codes and a label, and is added to the
        // inherited inputFieldList before initInputFields runs.
        productNameField = new InputField()
                .setEditor(findViewById(R.id.product_preorder_activity_product_name))
                .setLayout(findViewById(R.id.product_preorder_activity_product_name_layout))
                .setValidation(new Integer[]{1})
                .setLabelResource(R.string.product_preorder_hint_product_name);
        inputFieldList.add(productNameField);

        pemesanField = new InputField()
                .setEditor(findViewById(R.id.product_preorder_activity_pemesan))
                .setLayout(findViewById(R.id.product_preorder_activity_pemesan_layout))
                .setValidation(new Integer[]{1})
                .setLabelResource(R.string.product_preorder_hint_pemesan);
        inputFieldList.add(pemesanField);

        emailField = new InputField()
                .setEditor(findViewById(R.id.product_preorder_activity_email))
                .setLayout(findViewById(R.id.product_preorder_activity_email_layout))
                .setValidation(new Integer[]{1, 2})
                .setLabelResource(R.string.product_preorder_hint_email);
        inputFieldList.add(emailField);

        phoneField = new InputField()
                .setEditor(findViewById(R.id.product_preorder_activity_phone))
                .setLayout(findViewById(R.id.product_preorder_activity_phone_layout))
                .setValidation(new Integer[]{1, 4})
                .setLabelResource(R.string.product_preorder_hint_phone);
        inputFieldList.add(phoneField);

        // Attached before the prefill below, so phone numbers set by setText also pass through
        // this watcher.
        phoneField.getEditor().addTextChangedListener(InputField.getPhoneTextWatcher(phoneField.getEditor()));

        initToolbar((Toolbar) findViewById(R.id.product_preorder_activity_toolbar), getString(R.string.product_preorder_title));
        initInputFields();
        applyImeOptions(true);

        // Prefills only when an account is stored. The username is placed in the email field.
        Account account = getDbHelper().getLoggedinAccount();
        if(account != null) {
            pemesanField.getEditor().setText(account.getFullName());
            emailField.getEditor().setText(account.getUsername());
            phoneField.getEditor().setText(account.getMobilePhone());
        }

        // Only when the phone is still empty does this read the device number, first asking for
        // READ_PHONE_STATE if it is not granted. Request code 3 must match the case in
        // onRequestPermissionsResult.
        if (phoneField.getText() != null && phoneField.getText().isEmpty()) {
            if (ContextCompat.checkSelfPermission(act(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                applyPhoneNumber();
            } else {
                ActivityCompat.requestPermissions(act(), new String[]{Manifest.permission.READ_PHONE_STATE}, 3);
            }
        }

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputFieldAction();
            }
        });

        // Builds a three-part text whose middle part is coloured with colorPrimary.
        // BufferType.SPANNABLE keeps that styling.
        StringStyleBuilder st = new StringStyleBuilder()
                .addRegular("Jika produk yang Anda cari tidak muncul pada list di atas, silakan ")
                .addColored("klik disini", ContextCompat.getColor(this, R.color.colorPrimary))
                .addRegular(" untuk menampilkan ulang form permintaan produk");
        textViewShowForm.setText(st.get(), TextView.BufferType.SPANNABLE);

        // Swaps the recommendation panel back to the form. passRecommendation stays 1, so the next
        // send still carries it.
        textViewShowForm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutUtils.getInstance().setVisibility(layoutRecommend, false);
                LayoutUtils.getInstance().setVisibility(layoutForm, true);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 3 is handled. The phone is filled only if the first result is granted;
        // a denial leaves the field for the user to type.
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyPhoneNumber();
                }
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void applyPhoneNumber() {
        TelephonyManager tMgr = (TelephonyManager) act().getSystemService(Context.TELEPHONY_SERVICE);
        if (tMgr != null) {
            // getLine1Number may return null or an empty string, which leaves the field blank.
            phoneField.getEditor().setText(tMgr.getLine1Number());
        }
    }

    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();
        if(validateInputFields(false)) {
            setProgressDialog(INDICATOR_CALL_SEND_REQUEST, getString(R.string.product_preorder_loading));
            initApiCall(INDICATOR_CALL_SEND_REQUEST);
        }
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        Call<JsonObject> call;
        switch (indicator) {
            case INDICATOR_CALL_SEND_REQUEST:
                // Stored so the success handler can put the submitted name into the exception
                // texts. The last argument sends 0 on the first try and 1 after recommendations
                // have been shown.
                productName = productNameField.getText();
                call = getApiService().preorder(
                        productName,
                        pemesanField.getText(),
                        emailField.getText(),
                        phoneField.getText(),
                        getString(R.string.source_android),
                        passRecommendation //nilai 1 dari respon sebelumnya
                );
                break;
            // Any other indicator is left to the base class.
            default: call = super.getCall(indicator);
        }
        return call;
    }

    @Override
    protected void doOnApiCallFail(int indicator, Response<JsonObject> response) {
        switch (indicator) {
            case INDICATOR_CALL_SEND_REQUEST:
                // Expects message to be an object keyed by field name, such as {"email":["..."]},
                // and shows the first string of each list as that field's error. Keys other than
                // email and mobile_phone are ignored.
                if(response.body().get("message") != null) {
                    DebugUtils.getInstance().v(getTag(), "doOnApiCallFail: error message field catched");
                    try {
                        JsonObject errorObj = response.body().get("message").getAsJsonObject();

                        Map<String, InputField> map = new HashMap<>();
                        map.put("email", emailField);
                        map.put("mobile_phone", phoneField);

                        for(Map.Entry<String, InputField> e: map.entrySet()) {
                            if(errorObj.has(e.getKey())) {
                                if(errorObj.get(e.getKey()) != null) {
                                    String[] values = AppUtils.getInstance().gsonFormatter().fromJson(errorObj.get(e.getKey()), String[].class);
                                    if(values.length > 0) {
                                        e.getValue().setError(values[0].trim());
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        DebugUtils.getInstance().v(getTag(), "doOnApiCallFail: error message field catched in fail save with exception");
                        DebugUtils.getInstance().e(getTag(), "doOnApiCallFail: " + e.getMessage());
                    }
                }
                break;

            default: super.doOnApiCallFail(indicator, response);
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        switch (indicator) {
            case INDICATOR_CALL_SEND_REQUEST:
                // The note is hidden on every successful reply to this request.
                LayoutUtils.getInstance().setVisibility(textViewNote,false);

                // An exception value of 1 takes priority: the main layout is replaced by the
                // exception panel, with the submitted product name in both header and message.
                if(response != null && response.body() != null && response.body().has("exception") && response.body().get("exception").getAsInt() == 1) {
                    textViewExceptionHeader.setText(getString(R.string.product_preorder_exception_header, productName));
                    textViewExceptionMessage.setText(getString(R.string.product_preorder_exception_message, productName));
                    LayoutUtils.getInstance().setVisibility(layoutMain, false);
                    LayoutUtils.getInstance().setVisibility(layoutException, true);

                } else if(response != null && response.body() != null && response.body().has("isRecommend") && response.body().get("isRecommend").getAsInt() == 1 && response.body().has("recommend")) {
                    // Set before the list is read, so any later send, including the immediate
                    // resend below, reports that the recommendation step was passed.
                    passRecommendation = 1;
                    List<Product> data = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("recommend"), new TypeToken<List<Product>>(){}.getType());
                    // A non-empty list is shown horizontally with the related-products adapter in
                    // place of the form, and the page scrolls back to the top.
                    if(data.size() > 0) {
                        recyclerViewRecommend.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
                        recyclerViewRecommend.setHasFixedSize(false);
                        recyclerViewRecommend.setNestedScrollingEnabled(true);
                        recyclerViewRecommend.setAdapter(new ProductDetailRelatedRecyclerAdapter(this, data));
                        scrollView.fullScroll(ScrollView.FOCUS_UP);
                        LayoutUtils.getInstance().setVisibility(layoutRecommend, true);
                        LayoutUtils.getInstance().setVisibility(layoutForm, false);
                    } else {
                        // An empty list resends the current form values at once, now with
                        // passRecommendation 1.
                        setProgressDialog(INDICATOR_CALL_SEND_REQUEST, getString(R.string.product_preorder_loading));
                        initApiCall(INDICATOR_CALL_SEND_REQUEST);
                    }
                } else {
                    // Any other successful reply counts as accepted, and the OK button leaves the
                    // screen through onBackPressed.
                    new MessageHelper(this)
                            .setMessage(getString(R.string.product_preorder_success))
                            .setOkButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    onBackPressed();
                                }
                            }).show();
                }
                break;
            default: super.doOnApiCallSuccess(indicator, response);
        }
    }

    public static class Factory {
        /**
         * Starts the screen with no extras; all input comes from the form and the stored account.
         */
        public static void launch(Context context) {
            context.startActivity(new Intent(context, ProductPreorderActivity.class));
        }
    }
}
