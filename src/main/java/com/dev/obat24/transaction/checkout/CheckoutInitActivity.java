/*
 * Guards the checkout entry point: a user with a stored account goes straight to the address step,
 * and a guest goes to it flagged as not logged in. Otherwise the user signs in by email, by phone
 * or through the forgot-password flow. An email login runs two API calls in sequence through the
 * shared getCall/doOnApiCallSuccess hooks, keyed by the INDICATOR_CALL_* values. The login call
 * stores the account and then starts the cart check. The cart check rewrites cart limits and
 * prices in the local database, and either stops with a message or moves on to the address step.
 * checkoutCarts and resepImagePath are read once from the launching intent and passed on to that
 * step.
 */
package com.dev.obat24.transaction.checkout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.account.login.LoginPhoneActivity;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.cart.CheckoutCarts;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.transaction.checkout.address.CheckoutAddressActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

public class CheckoutInitActivity extends ApiSupportedActivity {
    /**
     * Indicators for API calls are passed to initApiCall and matched in getCall and
     * doOnApiCallSuccess; INDICATOR_INTENT_TO_LOGIN_PHONE is the request code matched in
     * onActivityResult.
     */
    private static final int INDICATOR_CALL_CHECK_MAX_QTY = 3;
    private static final int INDICATOR_CALL_LOGIN = 2;
    private static final int INDICATOR_INTENT_TO_LOGIN_PHONE = 4;
    public static final String INDICATOR_EXTRA_CHECKOUT_CART = "INDICATOR_EXTRA_CHECKOUT_CART";
    public static final String INDICATOR_EXTRA_RESEP_IMAGE_PATH = "INDICATOR_EXTRA_RESEP_IMAGE_PATH";
    /**
     * Extra set to true on the phone-login intent.
     */
    public static final String INDICATOR_RETURN_ON_SUCCESS = "INDICATOR_RETURN_ON_SUCCESS";

    InputField usernameField, passwordField;
    Button buttonCheckoutUnregistered, buttonLoginEmail, buttonForgetPassword, buttonLoginPhone;
    LinearLayout loginLayout, nextLayout;
    CheckoutCarts checkoutCarts;
    Account account;
    /**
     * checkoutType is set by the two button listeners just before inputFieldAction runs, and is
     * read only there.
     */
    String checkoutType, resepImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkout_init_activity);
        DebugUtils.getInstance().v("onCreate: CheckoutInitActivity");

        // The cart extra is required; without it the activity closes before any view is set up.
        if(!getIntentExtra(INDICATOR_EXTRA_CHECKOUT_CART, Parcelable.class)) {
            finish();
            return;
        }

        checkoutCarts = getIntent().getParcelableExtra(INDICATOR_EXTRA_CHECKOUT_CART);

        if(getIntentExtra(INDICATOR_EXTRA_RESEP_IMAGE_PATH, String.class)
                && !getIntent().getStringExtra(INDICATOR_EXTRA_RESEP_IMAGE_PATH).isEmpty()) {
            resepImagePath = getIntent().getStringExtra(INDICATOR_EXTRA_RESEP_IMAGE_PATH);
        }

        // Keeps resepImagePath either null or non-empty, so later code only needs a null check.
        if(resepImagePath != null && resepImagePath.isEmpty()) {
            resepImagePath = null;
        }

        // When an account is already stored, initNextRegistered starts the address step and
        // finishes this activity, though onCreate still goes on to build the views below.
        account = getDbHelper().getLoggedinAccount();
        if(account != null) {
            initNextRegistered();
        }

        nextLayout = (LinearLayout) findViewById(R.id.checkout_init_activity_next_layout);
        loginLayout = (LinearLayout) findViewById(R.id.checkout_init_activity_login_layout);
        buttonCheckoutUnregistered = (Button) findViewById(R.id.checkout_init_activity_login_next);
        buttonLoginEmail = (Button) findViewById(R.id.checkout_init_activity_login_email);
        buttonForgetPassword = (Button) findViewById(R.id.checkout_init_activity_forget_password);
        buttonLoginPhone = (Button) findViewById(R.id.checkout_init_activity_login_phone);
        usernameField = new InputField()
                .setEditor(findViewById(R.id.checkout_init_activity_username))
                .setLayout(findViewById(R.id.checkout_init_activity_username_layout))
                .setValidation(new Integer[]{1, 2})
                .setLabelResource(R.string.login_hint_username);
        // Both fields go into inputFieldList, which validateInputFields checks before the email
        // login call.
        inputFieldList.add(usernameField);
        passwordField = new InputField()
                .setEditor(findViewById(R.id.checkout_init_activity_password))
                .setLayout(findViewById(R.id.checkout_init_activity_password_layout))
                .setValidation(new Integer[]{1})
                .setLabelResource(R.string.login_hint_password);
        inputFieldList.add(passwordField);
        initToolbar((Toolbar) findViewById(R.id.checkout_init_activity_toolbar),
                getString(R.string.checkout_init_title));
        initInputFields();
        applyImeOptions(true);

        // A resep image path hides nextLayout.
        if(resepImagePath != null) {
            nextLayout.setVisibility(View.GONE);
        }

        buttonCheckoutUnregistered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkoutType = "unregistered";
                inputFieldAction();
            }
        });

        buttonLoginEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkoutType = "registeredEmail";
                inputFieldAction();
            }
        });

        buttonForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The forgot-password and phone-login buttons use the same request code, so a
                // RESULT_OK from either one leads to initNextRegistered.
                Intent phoneLogin = new Intent(act(), LoginPhoneActivity.class);
                phoneLogin.putExtra("EXTRA_LOGIN_PHONE_FORGET_PASSWORD", true);
                startActivityForResult(phoneLogin, INDICATOR_INTENT_TO_LOGIN_PHONE);
            }
        });

        buttonLoginPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent phoneLogin = new Intent(act(), LoginPhoneActivity.class);
                phoneLogin.putExtra(INDICATOR_RETURN_ON_SUCCESS, true);
                startActivityForResult(phoneLogin, INDICATOR_INTENT_TO_LOGIN_PHONE);
            }
        });
    }

    @Override
    protected void inputFieldAction() {
        super.inputFieldAction();

        // Only the email-login button sets "registeredEmail"; the login call starts only if the
        // fields pass validation.
        if(checkoutType != null && checkoutType.equals("registeredEmail")) {
            DebugUtils.getInstance().v(getTag(), "inputFieldAction: registered");
            if(validateInputFields(false)) {
                // doOnApiCallSuccess reads user_id from the login response body.
                setCallRequiredField(INDICATOR_CALL_LOGIN, "user_id");
                setProgressDialog(INDICATOR_CALL_LOGIN, getString(R.string.login_loading_message));
                initApiCall(INDICATOR_CALL_LOGIN);
            }
        }

        else if(checkoutType == null || checkoutType.equals("unregistered")) {
            DebugUtils.getInstance().v(getTag(), "inputFieldAction: unregistered");
            Intent intent = new Intent(act(), CheckoutAddressActivity.class);
            intent.putExtra(INDICATOR_EXTRA_CHECKOUT_CART, checkoutCarts);
            intent.putExtra("CHECKOUT_ADDRESS_WITHOUT_LOGIN", true);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // initNextRegistered reads the account from the database again, so nothing happens unless
        // the phone flow stored one.
        if (requestCode == INDICATOR_INTENT_TO_LOGIN_PHONE && resultCode == RESULT_OK) {
            initNextRegistered();
        }

    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if(indicator == INDICATOR_CALL_LOGIN) {
            // Sends the raw text of both fields; the same values are saved into the Account after
            // a successful login.
            return getApiService().login(usernameField.getText(), passwordField.getText());
        }

        else if(indicator == INDICATOR_CALL_CHECK_MAX_QTY) {
            String productParam = "";
            String bingkisan = "";
            // The ids are joined with "|" and the trailing pipe is removed. For regular "A" and
            // "B" plus a bingkisan "C", productParam is "A|B" and bingkisan is "A|B|BING_C". An
            // empty cart sends two empty strings.
            if(checkoutCarts.getCartList().size() > 0) {
                // Regular products go into both lists; bingkisan items only into the second, with a BING_ prefix
                for (Cart cart : checkoutCarts.getCartList()) {
                    if(!cart.getProductId().startsWith("BING_") && !cart.isBingkisan) {
                        productParam += cart.getProductId() + "|";
                        bingkisan += cart.getProductId() + "|";
                    } else {
                        // The prefix is added only when the id lacks it, so "BING_C" is never sent
                        // as "BING_BING_C".
                        bingkisan += (!cart.getProductId().startsWith("BING_") ? "BING_" : "") + cart.getProductId() + "|";
                    }
                }

                bingkisan = bingkisan.replaceAll(Pattern.quote("|") + "$", "");
                productParam = productParam.replaceAll(Pattern.quote("|") + "$", "");
            }

            // Runs with the user id that the login step has just stored.
            return getApiService().getCartValidation(productParam, bingkisan, getDbHelper().getUserId());
        }

        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if(indicator == INDICATOR_CALL_LOGIN) {
            // Builds the Account from the response; optional fields are set only when present and
            // non-empty, so the Account keeps its defaults for those that are missing.
            Account account = new Account();
            account.setID(AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("user_id"), int.class));
            account.setUsername(usernameField.getText());
            account.setPassword(passwordField.getText());

            if(response.body().has("name") && !response.body().get("name").getAsString().isEmpty()) {
                account.setName(response.body().get("name").getAsString());
            }

            if(response.body().has("last_name") && !response.body().get("last_name").getAsString().isEmpty()) {
                account.setLastName(response.body().get("last_name").getAsString());
            }

            if(response.body().has("gender") && !response.body().get("gender").getAsString().isEmpty()) {
                account.setGender(response.body().get("gender").getAsString());
            }

            if(response.body().has("mobile_phone") && !response.body().get("mobile_phone").getAsString().isEmpty()) {
                account.setMobilePhone(response.body().get("mobile_phone").getAsString());
            }

            if(response.body().has("mobile_phone_verified")) {
                account.setMobilePhoneVerified(response.body().get("mobile_phone_verified").getAsBoolean());
            }

            if(response.body().has("prefix") && !response.body().get("prefix").getAsString().isEmpty()) {
                account.setPrefix(response.body().get("prefix").getAsString());
            }
            // The account must be stored before the cart check, because getCall for that check
            // reads getDbHelper().getUserId().
            getDbHelper().setLogin(account);

            setProgressDialog(INDICATOR_CALL_CHECK_MAX_QTY, getString(R.string.cart_loading_text_minimum_payment));
            initApiCall(INDICATOR_CALL_CHECK_MAX_QTY);
        }

        else if(indicator == INDICATOR_CALL_CHECK_MAX_QTY) {
            boolean updated = false;
            String message = "";

            if(response.body().has("product")) {
                for (Map.Entry<String, JsonElement> product : response.body().get("product").getAsJsonObject().entrySet()) {
                    // Missing max_qty or multiply_qty falls back to AppUtils.MAXIMUM_BUY and
                    // STEP_BUY, so a product the server leaves unlimited can still differ from the
                    // stored values and trigger an update.
                    Integer max = AppUtils.MAXIMUM_BUY;
                    if(product.getValue().getAsJsonObject().has("max_qty")) {
                        max = product.getValue().getAsJsonObject().get("max_qty").getAsInt();
                    }

                    Integer multiply = AppUtils.STEP_BUY;
                    if(product.getValue().getAsJsonObject().has("multiply_qty")) {
                        multiply = product.getValue().getAsJsonObject().get("multiply_qty").getAsInt();
                    }

                    // Writes to the database and flags a change only when a value differs from the
                    // one stored for that product.
                    if(!max.equals(getDbHelper().getProductMaxQtyInCart(product.getKey()))
                            || !multiply.equals(getDbHelper().getProductMultiplyQtyInCart(product.getKey()))) {
                        getDbHelper().updateCartMaxMultipleQtyAndValidate(product.getKey(), max, multiply);
                        updated = true;
                    }

                    if(product.getValue().getAsJsonObject().has("price")) {
                        double price = product.getValue().getAsJsonObject().get("price").getAsDouble();
                        // The exact double comparison flags any price difference at all as a
                        // change.
                        if(price != getDbHelper().getProductPriceInCart(product.getKey()) ) {
                            getDbHelper().updateCartPrice(product.getKey(), price);
                            updated = true;
                        }
                    }
                }
            }

            if(response.body().has("bingkisan")) {
                for (Map.Entry<String, JsonElement> product : response.body().get("bingkisan").getAsJsonObject().entrySet()) {
                    // Keys under "bingkisan" are bare ids; the prefix matches them to the BING_
                    // ids stored in the cart. Only max_qty is checked for these.
                    String bingkisanId = "BING_" + product.getKey();
                    Integer max = AppUtils.MAXIMUM_BUY;
                    if(product.getValue().getAsJsonObject().has("max_qty")) {
                        max = product.getValue().getAsJsonObject().get("max_qty").getAsInt();
                    }

                    if(!max.equals(getDbHelper().getProductMaxQtyInCart(bingkisanId))) {
                        getDbHelper().updateCartMaxAndValidate(bingkisanId, max);
                        updated = true;
                    }
                }
            }

            if(updated) {
                message += getString(R.string.cart_changed_message);
            }

            if (response.body().has("produktidakbisapaket")
                    && response.body().get("produktidakbisapaket").getAsJsonObject().has("success")
                    && response.body().get("produktidakbisapaket").getAsJsonObject().get("success").getAsString().equals("1")
                    && response.body().get("produktidakbisapaket").getAsJsonObject().has("data")
                    && !response.body().get("produktidakbisapaket").getAsJsonObject().get("data").getAsString().isEmpty()
                    && response.body().get("produktidakbisapaket").getAsJsonObject().has("data_name")
                    && !response.body().get("produktidakbisapaket").getAsJsonObject().get("data_name").getAsString().isEmpty()) {

                // When both notices apply, they are shown as two dash items, for example "- <cart
                // changed>\n- <not packable text>"; a single notice has no dash.
                if(!message.isEmpty()) {
                    message = "- " + message + "\n- ";
                }

                // The data_name value fills the placeholder of the string resource.
                message += getString(R.string.cart_product_tidak_bisa_paket, response.body().get("produktidakbisapaket").getAsJsonObject().get("data_name").getAsString());
            }

            // Any notice stops the flow: the dialog is shown, RESULT_OK goes back to the caller
            // with the launching intent, and the activity finishes. Only a clean check goes on to
            // the address step.
            if(!message.isEmpty()) {
                showBaseDialog(this, message, getString(R.string.ok), "", false, false);
                setResult(RESULT_OK, getIntent());
                finish();
            } else {
                initNextRegistered();
            }

        } else {
            super.doOnApiCallSuccess(indicator, response);
        }

    }

    /**
     * Goes to the address step only if an account is stored; otherwise it does nothing. It passes
     * the cart and the non-empty resep image path under a different extra key, then finishes so
     * that Back skips this screen.
     */
    private void initNextRegistered() {
        account = getDbHelper().getLoggedinAccount();
        if(account != null) {
            Intent intent = new Intent(act(), CheckoutAddressActivity.class);
            intent.putExtra(INDICATOR_EXTRA_CHECKOUT_CART, checkoutCarts);
            if(resepImagePath != null && !resepImagePath.isEmpty()) {
                intent.putExtra("INDICATOR_EXTRA_RESEP_IMAGE_PATH_FOR_CHECKOUT", resepImagePath);
            }
            startActivity(intent);
            finish();
        }
    }
}
