/*
 * Launch screen that routes the user onward and then closes. onCreate initialises the app and
 * hands any deep-link URI to RedirectHelper, finishing at once if it handles it. Otherwise it
 * captures optional message extras, logs a "welcome" event and calls initNext. initNext starts
 * WelcomeActivity while the first-run preference flag is still unset and MenuActivity otherwise.
 * onResume then seeds the local database on first run, clears the flag, tells MoEngage whether the
 * user is existing, and finishes. Because initNext runs in onCreate before onResume writes the
 * flag, the first launch still routes to WelcomeActivity.
 */
package com.dev.obat24.init;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.RedirectHelper;
import com.facebook.appevents.AppEventsLogger;
import com.moe.pushlibrary.MoEHelper;

public class SplashActivity extends ApiSupportedActivity {

    @Override
    public String getTag() {
        return "SplashActivity";
    }

    /**
     * Preference key whose absence counts as first run, since every read defaults to true.
     */
    private final String FIRST_RUN = "com.dev.obat24.FIRSTRUN";

    SharedPreferences sharedPreferences = null;

    String showMessage = null;
    String showMessageLink = null;
    String activityName = null;
    String activityPassId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugUtils.getInstance().v(getTag(), "onCreate: SplashActivity");

        // Preferences file named after the package, shared by onResume and initNext.
        sharedPreferences = getSharedPreferences(getPackageName(),MODE_PRIVATE);

        AppUtils.getInstance().initApp(this);

        Uri data = this.getIntent().getData();

        boolean isHandled = false;

        if (data!=null) {
            DebugUtils.getInstance().v(getTag(), "Got data from deep linking");

            //set disable popup
            AppUtils.getInstance().disablePopupForThisSession(true);

            RedirectHelper redirectHelper = new RedirectHelper(this);

            // When the redirect is handled, the activity finishes inside onCreate, so Android
            // skips onResume. In that path no seeding, first-run flag update, event logging or
            // onward navigation happens here.
            isHandled = redirectHelper.setUri(data).fromDeepLink(true).redirectHandled();

            if (isHandled) {
                this.finish();
                return;
            }
        }

        // The link and target-screen extras are read only when a message exists, and the pass id
        // only when an activity name exists; initNext forwards them with the same nesting.
        if (this.getIntentExtra(getIntent(), "message", String.class)) {
            showMessage = getIntent().getStringExtra("message");

            if (this.getIntentExtra(getIntent(), "message_link", String.class))
                showMessageLink = getIntent().getStringExtra("message_link");

            if (this.getIntentExtra(getIntent(), "activity_name", String.class)) {
                activityName = getIntent().getStringExtra("activity_name");

                if (this.getIntentExtra(getIntent(), "activity_pass_id", String.class))
                    activityPassId = getIntent().getStringExtra("activity_pass_id");
            }
        }

        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("welcome");

        initNext();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The seed data is filled only once because the flag is stored as false right after.
        if(sharedPreferences.getBoolean(FIRST_RUN, true))
        {
            DebugUtils.getInstance().v("onResume: SplashActivity: first run");

            // Seeds location and cart-status data; on later launches the flag skips this.
            getDbHelper().fillLocationData(SplashActivity.this);
            getDbHelper().fillCartStatusData();

            // Write Data to Shared preference
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(FIRST_RUN, false);
            editor.apply();
            editor.commit();

            // The MoEngage user flag is marked new only while the activity is not already
            // finishing; returning users are marked existing on every resume.
            if(!isFinishing())
            {
                MoEHelper mHelper = MoEHelper.getInstance(this);

                mHelper.setExistingUser(false);
            }
        }else{
            MoEHelper mhelper = MoEHelper.getInstance(this);

            mhelper.setExistingUser(true);
        }

        // Closes the splash on every resume, after initNext has already started the next screen,
        // so back from there does not return here.
        finish();
    }


    /**
     * Chooses the next screen from the first-run flag; nothing is started if the activity is
     * already finishing.
     */
    private void initNext() {
        if (!isFinishing()) {
            DebugUtils.getInstance().v("initNext: SplashActivity");

            Intent i = null;

            // The first-run intent carries the launch extras on to WelcomeActivity, which reads
            // the message extras from them as SplashActivity does.
            if (sharedPreferences.getBoolean(FIRST_RUN, true)) {
                i = new Intent(this, WelcomeActivity.class);

                i.putExtra("INDICATOR_EXTRA_FROM_SPLASH", true);
                i.putExtras(getIntent());
            } else {
                i = new Intent(this, MenuActivity.class);

                i.putExtra("INDICATOR_EXTRA_FROM_SPLASH", true);

                // Message extras are renamed to the INDICATOR keys and forwarded only when
                // non-empty, keeping the message, then activity name, then pass id nesting.
                if (showMessage!=null && !showMessage.isEmpty()){
                    i.putExtra("INDICATOR_EXTRA_SHOW_MESSAGE", showMessage);

                    if (showMessageLink!=null && !showMessageLink.isEmpty()){
                        i.putExtra("INDICATOR_EXTRA_SHOW_MESSAGE_LINK", showMessageLink);
                    }

                    if (activityName!=null && !activityName.isEmpty()){
                        i.putExtra("INDICATOR_EXTRA_ACTIVITY_NAME", activityName);

                        if (activityPassId!=null && !activityPassId.isEmpty()){
                            i.putExtra("INDICATOR_EXTRA_ACTIVITY_PASS_ID", activityPassId);
                        }
                    }
                }
            }

            startActivity(i);
        }
    }
}
