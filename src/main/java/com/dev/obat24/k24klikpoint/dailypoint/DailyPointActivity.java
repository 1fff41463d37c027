/*
 * Runs a timed tap game and reports its score. onCreate starts the properties call.
 * doOnApiCallSuccess copies the answer into duration, limit and multiplier and enables the start
 * button. startGame then starts a CountDownTimer while taps on Caphy add to point. The timer's
 * onFinish calls finishGame, which posts the score, and the answer is shown in a dialog whose OK
 * closes the screen. The fields point and isPlaying are shared by the timer, the tap listener and
 * the API callbacks.
 */
package com.dev.obat24.k24klikpoint.dailypoint;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The points game: after "Mulai", every tap on Caphy collects points until the time runs out; the
 * points collected, never more than the limit, are then claimed with postDailyPoint.
 * Without extras it is the daily point: getDailyPoint gives the time and limit, and a claim marks
 * the day as done in the config (CONFIG_KEY_yyyy-MM-dd = DONE, which hides the home button). With
 * INDICATOR_EXTRA_GAMIFICATION_CHANCE_ID it plays that game chance: gamificationChanceProperties
 * gives its time, limit and multiplier.
 */
public class DailyPointActivity extends ApiSupportedActivity {

    /**
     * Key of an int extra. Its presence switches the screen from the daily point to that
     * gamification chance, whose id is then sent with both calls.
     */
    public static final String INDICATOR_EXTRA_GAMIFICATION_CHANCE_ID = "INDICATOR_EXTRA_GAMIFICATION_CHANCE_ID";

    /**
     * Indicators that getCall and the doOnApiCall callbacks use to tell the two requests apart:
     * the properties come first, then the score post once the timer ends.
     */
    private static final int INDICATOR_CALL_GET_PROPERTIES = 11;
    private static final int INDICATOR_CALL_POST_POINT = 12;

    String userId;
    /**
     * -1 for the daily point.
     */
    int chanceId = -1;

    /**
     * Defaults until the server's values arrive: 15 seconds, up to 100 points, 1 point a tap.
     */
    int duration = 15;
    /**
     * Upper bound the score is clamped to on each tap. When the server sends limit_max, it
     * overrides limit.
     */
    double limit = 100;
    double multiplier = 1;
    /**
     * Score of the current round, reset to 0 by startGame and sent by finishGame.
     */
    double point = 0;

    /**
     * True only between startGame and finishGame; taps outside that window are ignored.
     */
    boolean isPlaying = false;
    /**
     * Kept so onDestroy can cancel a running round.
     */
    CountDownTimer timer;

    TextView headerText, descriptionText, timerText, pointText;
    ImageView caphyImage;
    Button startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.k24klikpoint_dailypoint_activity);
        DebugUtils.getInstance().v(getTag(), "onCreate:");

        // Every call needs the user id, so without a login the screen closes. The return keeps the
        // views and the call below from being set up.
        userId = getDbHelper().getUserId();
        if (userId == null) {
            finishWithToast(getString(R.string.need_login));
            return;
        }

        // Once the extra check passes, the int extra is read. The -1 fallback for an absent value
        // keeps the daily point mode.
        if (getIntentExtra(INDICATOR_EXTRA_GAMIFICATION_CHANCE_ID, Integer.class)) {
            chanceId = getIntent().getIntExtra(INDICATOR_EXTRA_GAMIFICATION_CHANCE_ID, -1);
        }

        initToolbar((Toolbar) findViewById(R.id.dailypoint_activity_toolbar), getString(R.string.k24klikpoint_main_title));

        headerText = (TextView) findViewById(R.id.dailypoint_activity_header);
        descriptionText = (TextView) findViewById(R.id.dailypoint_activity_description);
        timerText = (TextView) findViewById(R.id.dailypoint_activity_timer);
        pointText = (TextView) findViewById(R.id.dailypoint_activity_point);
        caphyImage = (ImageView) findViewById(R.id.dailypoint_activity_caphy);
        startButton = (Button) findViewById(R.id.dailypoint_activity_button_start);

        // The background the points home stored from its last answer.
        String background = getDbHelper().getConfigParam(DailyPoint.CONFIG_CAPHY_BACKGROUND_KEY);
        if (background != null && !background.isEmpty()) {
            Glide.with(this).load(background).into((ImageView) findViewById(R.id.dailypoint_activity_background));
        }

        // A daily point opened today counts as shown until it is claimed.
        if (chanceId < 0 && !DailyPoint.DONE.equals(getDbHelper().getConfigParam(getConfigKey()))) {
            getDbHelper().setConfigParam(getConfigKey(), DailyPoint.SHOWN);
        }

        // Start stays disabled until the properties call succeeds, so a round can't begin on the
        // default duration and limit. refreshTexts shows those defaults meanwhile.
        startButton.setEnabled(false);
        refreshTexts();

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGame();
            }
        });

        caphyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying) {
                    // Capped at limit: with limit 100 and multiplier 3, a tap at 99 gives min(102,
                    // 100) = 100, and further taps leave it there.
                    point = Math.min(point + multiplier, limit);
                    refreshTexts();
                }
            }
        });

        // The properties call runs on every create. Its success enables the game, and its failure
        // closes the screen in doOnApiCallFail.
        setProgressDialog(INDICATOR_CALL_GET_PROPERTIES, getString(R.string.loading_title));
        initApiCall(INDICATOR_CALL_GET_PROPERTIES);
    }

    @Override
    public String getTag() {
        return "DailyPointActivity";
    }

    /**
     * Today's daily point state key, e.g. "CONFIG_KEY_2019-05-01".
     */
    private String getConfigKey() {
        return DailyPoint.CONFIG_KEY + "_" + AppUtils.getInstance().getCurrentDateTime("yyyy-MM-dd");
    }

    private void refreshTexts() {
        descriptionText.setText(getString(R.string.k24klikpoint_history_mainkan_text_description, AppUtils.getInstance().standardNumberFormat(duration)));
        pointText.setText(getString(R.string.dailypoint_point).replace("[point]", AppUtils.getInstance().standardNumberFormat(point)));
    }

    private void startGame() {
        isPlaying = true;
        point = 0;
        refreshTexts();
        // Hiding the button keeps another tap from starting a second timer on top of this one. The
        // button is not shown again, because the round ends in finishGame and the result dialog
        // closes the screen.
        LayoutUtils.getInstance().setVisibility(startButton, false);
        LayoutUtils.getInstance().setImage(this, caphyImage, R.drawable.klikkado_caphy_senang);
        // duration * 1000L is computed as a long, the type CountDownTimer takes. Ticks come once a
        // second.
        timer = new CountDownTimer(duration * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds the remaining milliseconds up to whole seconds. For example, 14,200 ms
                // gives (14200 + 999) / 1000 = 15, so the first tick shows the full duration
                // rather than one less.
                timerText.setText(getString(R.string.dailypoint_timer).replace("[second]", String.valueOf((millisUntilFinished + 999) / 1000)));
            }

            @Override
            public void onFinish() {
                // CountDownTimer gives no tick at zero, so the final value is written here before
                // the round ends.
                timerText.setText(getString(R.string.dailypoint_timer).replace("[second]", "0"));
                finishGame();
            }
        }.start();
    }

    private void finishGame() {
        // Clearing isPlaying first turns any later tap into a no-op, so the score posted below is
        // final.
        isPlaying = false;
        LayoutUtils.getInstance().setImage(this, caphyImage, R.drawable.klikkado_caphy_biasa);
        setProgressDialog(INDICATOR_CALL_POST_POINT, getString(R.string.loading_title));
        initApiCall(INDICATOR_CALL_POST_POINT);
    }

    @Override
    protected Call<JsonObject> getCall(int indicator) {
        if (indicator == INDICATOR_CALL_GET_PROPERTIES) {
            if (chanceId >= 0) {
                // A chance's properties call also carries the device's ANDROID_ID, the OS release
                // and the source string.
                return getApiService().gamificationChanceProperties(userId, String.valueOf(chanceId),
                        Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                        Build.VERSION.RELEASE, getString(R.string.source_android));
            }
            return getApiService().getDailyPoint(userId);
        } else if (indicator == INDICATOR_CALL_POST_POINT) {
            Map<String, Object> map = new HashMap<>();
            map.put("user_id", userId);
            map.put("point", AppUtils.getInstance().standardNumberFormat(point));
            // The chance id is added only in chance mode; the daily point post leaves it out.
            if (chanceId >= 0) map.put("gamification_chance_id", chanceId);
            map.put("source", getString(R.string.source_android));
            return getApiService().postDailyPoint(map);
        }
        return super.getCall(indicator);
    }

    @Override
    protected void doOnApiCallFail(int indicator, String message) {
        super.doOnApiCallFail(indicator, message);
        // Without the game's properties there is nothing to play.
        if (indicator == INDICATOR_CALL_GET_PROPERTIES) finish();
    }

    @Override
    protected void doOnApiCallSuccess(int indicator, Response<JsonObject> response) {
        if (indicator == INDICATOR_CALL_GET_PROPERTIES) {
            JsonObject body = response.body();
            // Each value is taken only when its key is present and not JSON null; otherwise the
            // earlier value stays. When both limit keys come, limit_max wins: limit 50 and
            // limit_max 80 leave limit at 80.
            if (isValid(body, "duration")) duration = body.get("duration").getAsInt();
            if (isValid(body, "limit")) limit = body.get("limit").getAsDouble();
            if (isValid(body, "limit_max")) limit = body.get("limit_max").getAsDouble();
            if (isValid(body, "multiplier")) multiplier = body.get("multiplier").getAsDouble();
            // Redraws the description with the server's duration.
            refreshTexts();

            // A daily point already claimed today cannot be played again.
            if (chanceId < 0 && isValid(body, "hasGotPoint") && body.get("hasGotPoint").getAsString().equals("1")) {
                // The server's answer is stored as today's DONE state, replacing the SHOWN set in
                // onCreate.
                getDbHelper().setConfigParam(getConfigKey(), DailyPoint.DONE);
                headerText.setText(getString(R.string.k24klikpoint_history_mainkan_text_header_alt));
                // The button stays disabled and is also hidden, so this visit can't start a round.
                LayoutUtils.getInstance().setVisibility(startButton, false);
            } else {
                headerText.setText(getString(R.string.k24klikpoint_history_mainkan_text_header));
                startButton.setEnabled(true);
            }
        } else if (indicator == INDICATOR_CALL_POST_POINT) {
            // Only the daily point marks today's config as DONE; a chance leaves the config
            // untouched.
            if (chanceId < 0) getDbHelper().setConfigParam(getConfigKey(), DailyPoint.DONE);
            // The server's count wins over the one made here.
            double got = isValid(response.body(), "point") ? response.body().get("point").getAsDouble() : point;
            // The dialog is not cancelable, so only OK dismisses it, and OK also closes the
            // screen.
            new MessageHelper(this)
                    .setMessage(getString(R.string.dailypoint_success).replace("[point]", AppUtils.getInstance().standardNumberFormat(got)))
                    .setOkButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            super.doOnApiCallSuccess(indicator, response);
        }
    }

    /**
     * Returns false for a null body, a missing key or a JSON null, so the getAs calls that follow
     * never get null.
     */
    private static boolean isValid(JsonObject body, String key) {
        return body != null && body.has(key) && !body.get(key).isJsonNull();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a running timer from reaching onFinish, and so from posting the score,
        // once the screen is gone.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }
}
