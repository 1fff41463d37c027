/*
 * Runs a pay-to-open gift screen. On resume a GET call fetches the current point cost, and the pay
 * button sends a POST call that spends points and returns the reward. After a successful POST the
 * gift shakes and waits for a tap. openKado then plays a timed sequence of fade, margin and resize
 * animations, and showReward fills the reward panel from the stored response. Closing that panel
 * calls reset, which restores the views and flags to the confirmation state and fetches the cost
 * again. Three boolean flags shared by these methods decide when onResume reloads and when back
 * presses are ignored, and a missing user id sends the user to login first.
 */
package com.dev.obat24.k24klikpoint.kado;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.animation.FadeAnimation;
import com.dev.obat24.animation.LayoutParams;
import com.dev.obat24.animation.ResizeAnimation;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.home.voucher.InboxVoucherActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DataUtils;
import com.dev.obat24.tools.IntentUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Response;

public class KadoActivity extends ApiSupportedActivity implements View.OnClickListener {

    /**
     * Request codes passed to setProgressDialog and initApiCall and routed back through getCall,
     * doOnApiCallSuccess and doOnApiCallFail. GET loads the cost and POST spends the points.
     */
    private static final int INDICATOR_GET = 11;
    private static final int INDICATOR_POST = 12;
    /**
     * Request code for the login screen, matched in onActivityResult.
     */
    private static final int INDICATOR_INTENT_FROM_LOGIN = 21;
    /**
     * Config key that caches the last known cost locally. onCreate reads it and each successful
     * GET writes it.
     */
    private static final String CONFIG_KLIKKADO_PAY = "KLIKKADO_PAY";

    /**
     * Set before sharing or showing a dialog so that the next onResume skips its GET. onResume
     * clears it at the end of every call.
     */
    Boolean preventReload = false;
    /**
     * True from a successful POST until reset. Together with kadoOpened it makes onBackPressed
     * ignore presses while a paid gift is still unopened.
     */
    Boolean kadoShown = false;
    /**
     * True once openKado starts, until reset. It blocks a second open, further payments and the
     * GET in onResume.
     */
    Boolean kadoOpened = false;

    String userId;
    /**
     * Fallback cost in points, used until the cached config value or the GET response replaces it.
     */
    Double pay = 200.0;
    String rewardShareTextDefault = "Hey! Aku berhasil mendapatkan hadiah menarik dari KlikKado loh!";
    /**
     * Text handed to the share intent. showReward may replace it with the server's text, and reset
     * restores the default.
     */
    String rewardShareText = rewardShareTextDefault;

    ImageView imageViewBackground;
    ImageView imageViewRewardHeader;
    ImageView imageViewCaphy;
    TextView textViewRewardHeader;
    TextView textViewRewardDescription;
    TextView textViewConfirmationDescription;
    TextView textViewBalance;
    Button buttonPay;
    TextView textViewSnk1;
    View imageViewKado;
    View viewKadoOpenTop;
    View viewKadoOpenBottom;
    View viewRewardHelperLeft;
    View viewRewardHelperRight;
    View viewBintangHelperLeft;
    View viewBintangHelperRight;
    View buttonRewardVoucher;
    View buttonRewardClose;
    View viewKlikDisini;
    View viewConfirmation;
    View viewReward;
    View viewBintang;
    View viewParent;
    View layoutSnk;

    /**
     * POST response kept from payment until the gift is opened, so showReward can read the reward
     * fields. It is null before payment and again after reset.
     */
    Response<JsonObject> responseReward;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kado_activity);

        // The cached cost replaces the fallback only when it is above zero, so a stored "0" keeps
        // 200.
        String pay = getDbHelper().getConfigParam(CONFIG_KLIKKADO_PAY);
        if(pay != null){
            if(Double.parseDouble(pay) > 0){
                this.pay = Double.parseDouble(pay);
            }
        }

        viewParent = findViewById(R.id.kado_activity_layout_parent);
        imageViewBackground = findViewById(R.id.kado_activity_image_background);
        imageViewKado = findViewById(R.id.kado_activity_image_kado);
        viewKadoOpenBottom = findViewById(R.id.kado_activity_image_kado_open_bottom);
        viewKadoOpenTop = findViewById(R.id.kado_activity_layout_kado_open_top);
        imageViewCaphy = findViewById(R.id.kado_activity_image_caphy);
        viewConfirmation = findViewById(R.id.kado_activity_layout_confirmation);
        textViewConfirmationDescription = findViewById(R.id.kado_activity_text_confirmation_description);
        textViewBalance = findViewById(R.id.kado_activity_text_balance);
        buttonPay = findViewById(R.id.kado_activity_button_pay);
        layoutSnk = findViewById(R.id.kado_activity_layout_snk);
        textViewSnk1 = findViewById(R.id.kado_activity_text_snk1);
        viewKlikDisini = findViewById(R.id.kado_activity_layout_klikdisini);
        viewBintang = findViewById(R.id.kado_activity_layout_bintang);
        viewBintangHelperLeft = findViewById(R.id.kado_activity_layout_bintang_helper_left);
        viewBintangHelperRight = findViewById(R.id.kado_activity_layout_bintang_helper_right);
        viewReward = findViewById(R.id.kado_activity_layout_reward);
        viewRewardHelperLeft = findViewById(R.id.kado_activity_layout_reward_helper_left);
        viewRewardHelperRight = findViewById(R.id.kado_activity_layout_reward_helper_right);
        imageViewRewardHeader = findViewById(R.id.kado_activity_image_reward_header);
        textViewRewardHeader = findViewById(R.id.kado_activity_text_reward_header);
        textViewRewardDescription = findViewById(R.id.kado_activity_text_reward_description);
        buttonRewardVoucher = findViewById(R.id.kado_activity_button_reward_voucher);
        buttonRewardClose = findViewById(R.id.kado_activity_image_reward_close);

        // "%.0f" rounds to whole points, so 200.0 gives "200" and 150.6 gives "151". The same
        // string fills the three labels below.
        String pointFormat = String.format(AppUtils.getInstance().getLocale(), "%.0f", this.pay);

        buttonPay.setText(getString(R.string.kado_pay, pointFormat));
        textViewConfirmationDescription.setText(getString(R.string.klikkado_confirmation_description, pointFormat));
        textViewSnk1.setText(getString(R.string.klikkado_snk1, pointFormat));

        // The balance line is shown only when a balance has been cached, for example by an earlier
        // POST response; otherwise it is hidden.
        String saldoK24Poin = getDbHelper().getConfigParam("CONFIG_K24KLIKPOINT_BALANCE");
        if(saldoK24Poin != null){
            textViewBalance.setText("Saldo K24Klik Points: " + AppUtils.getInstance().standardNumberFormat(Double.parseDouble(saldoK24Poin), true));
            LayoutUtils.getInstance().setVisibility(textViewBalance, true);
        }else{
            LayoutUtils.getInstance().setVisibility(textViewBalance, false);
        }

        findViewById(R.id.kado_activity_image_back).setOnClickListener(this);
        buttonRewardClose.setOnClickListener(this);
        findViewById(R.id.kado_activity_image_confirmation_close).setOnClickListener(this);
        findViewById(R.id.kado_activity_button_reward_share).setOnClickListener(this);
        findViewById(R.id.kado_activity_button_snk).setOnClickListener(this);
        findViewById(R.id.kado_activity_image_snk_close).setOnClickListener(this);

        imageViewKado.setOnClickListener(this);
        buttonPay.setOnClickListener(this);
        buttonRewardVoucher.setOnClickListener(this);

        // The helper widths depend on the parent's measured width, which is only known after the
        // first layout pass. The listener therefore removes itself on its first call and sets the
        // widths once.
        viewParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
                // deprecated method name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    viewParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    viewParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                // Each of the four helpers starts at half the parent width, so openKado can shrink
                // them to zero.
                new LayoutParams()
                        .init(viewRewardHelperLeft)
                        .width(viewParent.getMeasuredWidth()/2)
                        .set();

                new LayoutParams()
                        .init(viewRewardHelperRight)
                        .width(viewParent.getMeasuredWidth()/2)
                        .set();

                new LayoutParams()
                        .init(viewBintangHelperLeft)
                        .width(viewParent.getMeasuredWidth()/2)
                        .set();

                new LayoutParams()
                        .init(viewBintangHelperRight)
                        .width(viewParent.getMeasuredWidth()/2)
                        .set();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful login rereads the user id and fetches the cost. Any other result closes the
        // screen with a message.
        if(requestCode == INDICATOR_INTENT_FROM_LOGIN){
            if(resultCode == RESULT_OK){
                userId = getDbHelper().getUserId();
                setProgressDialog(INDICATOR_GET, getString(R.string.loading_title));
                initApiCall(INDICATOR_GET);
            }else{
                finishWithToast("Anda harus login terlebih dahulu");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any loading indicator left from before leaving the screen is cleared before deciding
        // whether to load again.
        dismissLoading();
        userId = getDbHelper().getUserId();
        // Without a logged-in user the login screen is started for a result, and the GET then
        // happens from onActivityResult.
        if(userId == null){
            toLogin();
        }else{
            // The reload is skipped when returning from sharing or a dialog, and also after the
            // gift is opened, so the reward panel stays in place.
            if(!preventReload){
                if(!kadoOpened){
                    setProgressDialog(INDICATOR_GET, getString(R.string.loading_title));
                    initApiCall(INDICATOR_GET);
                }
            }
        }

        // Cleared in every branch, so each set of preventReload skips exactly one resume.
        preventReload = false;
    }

    @Override
    public void onClick(View view) {
        // The gift opens only if it has not been opened yet and the confirmation panel is hidden.
        // A successful POST is what hides that panel.
        if(view.getId() == imageViewKado.getId()){
            if(!kadoOpened){
                if(viewConfirmation.getVisibility() != View.VISIBLE){
                    openKado();
                }
            }
        }else if(view.getId() == buttonPay.getId()){
            // Payment is ignored once the gift has been opened.
            if(!kadoOpened){
                setProgressDialog(INDICATOR_POST, getString(R.string.loading_title));
                initApiCall(INDICATOR_POST);
            }
        }else if(view.getId() == R.id.kado_activity_button_snk){
            LayoutUtils.getInstance().setVisibility(layoutSnk, true);
        }else if(view.getId() == R.id.kado_activity_image_snk_close){
            LayoutUtils.getInstance().setVisibility(layoutSnk, false);
        }else if(view.getId() == R.id.kado_activity_image_confirmation_close){
            onBackPressed();
        }else if(view.getId() == R.id.kado_activity_button_reward_share){
            // Sharing leaves the activity, so the flag stops the return to this screen from
            // re-fetching and overwriting the state.
            preventReload = true;
            IntentUtils.getInstance().share(this, rewardShareText);
        }else if(view.getId() == buttonRewardVoucher.getId()){
            startActivity(new Intent(this, InboxVoucherActivity.class));
        }else if(view.getId() == R.id.kado_activity_image_back){
            onBackPressed();
        }else if(view.getId() == R.id.kado_activity_image_reward_close){
            // Closing the reward panel goes back to the confirmation state through reset, which
            // also issues a new GET.
            reset();
        }
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        // Maps request codes to Retrofit calls. The POST sends the stored userId, and other codes
        // go to the base class.
        if(indicator == INDICATOR_GET){
            return getApiService().getKado();
        }else if(indicator == INDICATOR_POST){
            return getApiService().postKado(userId);
        }
        return super.getCall(indicator);
    }

    @Override
    protected void showBaseDialog(Activity activity, HashMap<String, Object> data) {
        // The flag is set before delegating so that the next onResume skips its GET.
        preventReload = true;
        super.showBaseDialog(activity, data);
    }

    @Override
    protected void showBaseDialog(Activity activity, String title, String message, String imageUrl, boolean buttonShow, boolean buttonFinish) {
        // Same as the other overload: the next resume does not reload.
        preventReload = true;
        super.showBaseDialog(activity, title, message, imageUrl, buttonShow, buttonFinish);
    }

    @Override
    protected void doOnApiCallFail(int indicator, String msg) {
        super.doOnApiCallFail(indicator, msg);
        // A failed GET leaves the screen. A failed POST keeps the confirmation panel open so the
        // user can try again.
        if(indicator == INDICATOR_GET){
            onBackPressed();
        }
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if(indicator == INDICATOR_GET){
            // The server cost replaces the current one only when the field is present and
            // non-null. It is then cached as a whole-point string, so 250.0 is stored as "250" and
            // the next onCreate shows it before the GET returns.
            if(response.body().has("pay")){
                if(!response.body().get("pay").isJsonNull()){
                    pay = response.body().get("pay").getAsDouble();
                }
            }
            String pointFormat = String.format(AppUtils.getInstance().getLocale(), "%.0f", pay);
            getDbHelper().setConfigParam(CONFIG_KLIKKADO_PAY, pointFormat);

            buttonPay.setText(getString(R.string.kado_pay, pointFormat));
            textViewConfirmationDescription.setText(getString(R.string.klikkado_confirmation_description, pointFormat));
            textViewSnk1.setText(getString(R.string.klikkado_snk1, pointFormat));
        }else if(indicator == INDICATOR_POST){
            // From here until the gift is opened, onBackPressed ignores back presses.
            kadoShown = true;

            // The balance is cached only when the field is valid. reset later reads it for the
            // balance line.
            if(DataUtils.getInstance().isValid(response.body(), "k24klikpoint_balance")){
                Double balance = response.body().get("k24klikpoint_balance").getAsDouble();
                getDbHelper().setConfigParam("CONFIG_K24KLIKPOINT_BALANCE", balance);
            }

            // Hides the confirmation panel, shows the tap prompt and keeps the response for
            // showReward. The gift shakes until openKado clears the animation.
            LayoutUtils.getInstance().setVisibility(viewConfirmation, false);
            LayoutUtils.getInstance().setVisibility(viewKlikDisini, true);

            responseReward = response;

            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            imageViewKado.startAnimation(shake);
        }else{
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    /**
     * Plays the opening timeline on the main thread. At 0 ms the flag is set, the gift fades out
     * and the open parts fade in. At 200 ms the lid slides over 500 ms and the star helpers
     * shrink. At 1000 ms the reward fades in over 100 ms. At 1200 ms the reward helpers shrink. At
     * 1600 ms showReward fills the reward panel.
     */
    private void openKado(){
        kadoOpened = true;
        imageViewKado.clearAnimation();
        LayoutUtils.getInstance().setVisibility(viewKlikDisini, false);

        final Animation kadoTopAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewKadoOpenTop.getLayoutParams();
                // At interpolatedTime 0.5 the top margin is -100 and the bottom margin is 100. By
                // the end the lid has moved up 200 pixels without changing its height.
                params.topMargin = (int)(-200 * interpolatedTime);
                params.bottomMargin = (int)(200 * interpolatedTime);
                viewKadoOpenTop.setLayoutParams(params);
            }
        };
        kadoTopAnimation.setDuration(500);

        // These views become visible before fading in. reset sets the alpha of the lid and the
        // reward back to 0, so each fade starts from transparent.
        LayoutUtils.getInstance().setVisibility(viewKadoOpenTop, true);
        LayoutUtils.getInstance().setVisibility(viewBintang, true);
        LayoutUtils.getInstance().setVisibility(viewReward, true);

        LayoutUtils.getInstance().setImage(act(), imageViewBackground, R.drawable.klikkado_background_with_light);
        new FadeAnimation().init(imageViewKado, 0f).animate();
        new FadeAnimation().init(viewKadoOpenBottom, 1f).animate();
        new FadeAnimation().init(viewKadoOpenTop, 1f).animate();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted with a delay so the lid only starts sliding after the fades have begun.
                viewKadoOpenTop.startAnimation(kadoTopAnimation);

                new ResizeAnimation()
                        .init(viewBintangHelperLeft)
                        .width(0)
                        .duration(500)
                        .animate();

                new ResizeAnimation()
                        .init(viewBintangHelperRight)
                        .width(0)
                        .duration(500)
                        .animate();
            }
        }, 200);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new FadeAnimation().init(viewReward, 1f).setDuration(100L).animate();
            }
        }, 1000);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new ResizeAnimation()
                        .init(viewRewardHelperLeft)
                        .width(0)
                        .animate();

                new ResizeAnimation()
                        .init(viewRewardHelperRight)
                        .width(0)
                        .animate();
            }
        }, 1200);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showReward();
            }
        }, 1600);
    }

    private void showReward(){
        // Without a stored response the panel is left untouched.
        if(responseReward != null){
            // "got" names the reward type. If it is missing or invalid the screen is left; back is
            // not blocked here because kadoOpened is already true.
            if(DataUtils.getInstance().isValidString(responseReward.body(), "got")){
                String got = responseReward.body().get("got").getAsString();
                // The header and description appear only when the response carries valid strings
                // for them. reset hides them again.
                LayoutUtils.getInstance().setVisibleIfValidString(textViewRewardHeader, responseReward.body(), "reward_header");
                LayoutUtils.getInstance().setVisibleIfValidString(textViewRewardDescription, responseReward.body(), "reward_description");
                if(DataUtils.getInstance().isValidString(responseReward.body(), "reward_share_text")){
                    rewardShareText = responseReward.body().get("reward_share_text").getAsString();
                }

                // The voucher button, which opens the voucher inbox, appears only for voucher
                // rewards.
                if(got.equals("voucher")){
                    LayoutUtils.getInstance().setVisibility(buttonRewardVoucher, true);
                }else{
                    LayoutUtils.getInstance().setVisibility(buttonRewardVoucher, false);
                }

                // The sad image is used only for a point reward below the cost, for example 100
                // points when the cost is 200. Equal or higher amounts and other reward types get
                // the happy image.
                if(got.equals("point") && DataUtils.getInstance().isValid(responseReward.body(), "got_point_amount")
                        && responseReward.body().get("got_point_amount").getAsDouble() < pay){
                    LayoutUtils.getInstance().setImage(this, imageViewCaphy, R.drawable.klikkado_caphy_sedih);
                }else{
                    LayoutUtils.getInstance().setImage(this, imageViewCaphy, R.drawable.klikkado_caphy_senang);
                }
                // The close button is shown last, so reset can only be reached after the reward
                // has been filled in.
                LayoutUtils.getInstance().setVisibility(buttonRewardClose, true);
            }else{
                onBackPressed();
            }
        }
    }

    /**
     * Undoes openKado and the POST state. It refreshes the balance line from the cache, clears the
     * response, flags and share text, and restores visibility, alpha, images, lid margins and
     * helper widths. It then fetches the cost again. The parent has been measured by now, so half
     * its width is valid here.
     */
    private void reset(){
        String saldoK24Poin = getDbHelper().getConfigParam("CONFIG_K24KLIKPOINT_BALANCE");
        if(saldoK24Poin != null){
            textViewBalance.setText("Saldo K24Klik Points: " + AppUtils.getInstance().standardNumberFormat(Double.parseDouble(saldoK24Poin), true));
            LayoutUtils.getInstance().setVisibility(textViewBalance, true);
        }else{
            LayoutUtils.getInstance().setVisibility(textViewBalance, false);
        }

        responseReward = null;

        preventReload = false;
        kadoShown = false;
        kadoOpened = false;

        rewardShareText = rewardShareTextDefault;

        // Stops any shake still running on the gift.
        imageViewKado.clearAnimation();

        LayoutUtils.getInstance().setVisibility(viewConfirmation, true);
        LayoutUtils.getInstance().setVisibility(viewKlikDisini, false);
        LayoutUtils.getInstance().setVisibility(viewBintang, false);
        LayoutUtils.getInstance().setVisibility(viewKadoOpenTop, false);
        LayoutUtils.getInstance().setVisibility(viewReward, false);
        LayoutUtils.getInstance().setVisibility(buttonRewardVoucher, false);
        LayoutUtils.getInstance().setVisibility(textViewRewardHeader, false);
        LayoutUtils.getInstance().setVisibility(textViewRewardDescription, false);
        LayoutUtils.getInstance().setVisibility(buttonRewardClose, false);

        // Alphas go back to their pre-open values so the next openKado fades start from the same
        // state.
        imageViewKado.setAlpha(1);
        viewKadoOpenBottom.setAlpha(0);
        viewKadoOpenTop.setAlpha(0);
        viewReward.setAlpha(0);

        LayoutUtils.getInstance().setImage(this, imageViewBackground, R.drawable.klikkado_background);
        LayoutUtils.getInstance().setImage(this, imageViewCaphy, R.drawable.klikkado_caphy_biasa);

        // Zeroing the margins puts the lid back in place after kadoTopAnimation moved it 200
        // pixels up.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewKadoOpenTop.getLayoutParams();
        params.topMargin = 0;
        params.bottomMargin = 0;
        viewKadoOpenTop.setLayoutParams(params);

        new LayoutParams()
                .init(viewRewardHelperLeft)
                .width(viewParent.getMeasuredWidth()/2)
                .set();

        new LayoutParams()
                .init(viewRewardHelperRight)
                .width(viewParent.getMeasuredWidth()/2)
                .set();

        new LayoutParams()
                .init(viewBintangHelperLeft)
                .width(viewParent.getMeasuredWidth()/2)
                .set();

        new LayoutParams()
                .init(viewBintangHelperRight)
                .width(viewParent.getMeasuredWidth()/2)
                .set();

        setProgressDialog(INDICATOR_GET, getString(R.string.loading_title));
        initApiCall(INDICATOR_GET);
    }

    private void toLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // The extra is read by the login screen. The result comes back under
        // INDICATOR_INTENT_FROM_LOGIN.
        intent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
        startActivityForResult(intent, INDICATOR_INTENT_FROM_LOGIN);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored only in the window between a successful payment and opening the gift, so
        // a paid gift cannot be left unopened.
        if(kadoShown){
            if(!kadoOpened){
                return;
            }
        }

        try{
            super.onBackPressed();
        }catch (NullPointerException ignored){
        }
    }
}
