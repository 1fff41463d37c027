/*
 * Shared parent for the app's screens. onCreate sets the resource locale on Android N and later,
 * starts crash reporting, and builds the API service, the SQLite helper and the MoEHelper that the
 * later lifecycle callbacks forward to, so subclasses must call super.onCreate before using
 * getApiService, getDbHelper or act(). Toolbar items for Up, search, wishlist and cart are routed
 * here, and the cart badge count is read from the database helper. The remaining helpers cover a
 * single loading dialog, BaseDialog launches through intent extras, intent-extra checks,
 * permissions, Play Services, location settings, form fields kept in inputFieldList, and a version
 * check that opens UpdateActivity.
 */
package com.dev.obat24.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.dev.obat24.R;
import com.dev.obat24.api.ApiService;
import com.dev.obat24.api.ApiServiceGenerator;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.cart.CartActivity;
import com.dev.obat24.init.UpdateActivity;
import com.dev.obat24.product.search.ProductSearchActivity;
import com.dev.obat24.sqlite.SQLiteDatabaseHelper;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.BadgeDrawable;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.wishlist.WishlistActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.moe.pushlibrary.MoEHelper;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BaseActivity extends AppCompatActivity {

    /**
     * Subclasses override this to return their own name; validateInputFields and doValidateVersion
     * put it in front of their debug log lines.
     */
    public String getTag() {
        return "BaseActivity";
    }

    /***
     * BaseActivity Object
     */
    private BaseActivity baseActivity;
    /**
     * Returns this activity as stored in onCreate, so it is null before onCreate has run;
     * showLoading uses that null as a reason not to show.
     */
    public BaseActivity act() {
        return baseActivity;
    }

    /***
     * API Service Object
     */
    private ApiService apiService;
    /**
     * Built in onCreate by ApiServiceGenerator with this activity as context, and null until then.
     */
    public ApiService getApiService() {
        return apiService;
    }

    /***
     * SQLite Database Helper
     */
    private SQLiteDatabaseHelper sqLiteDatabaseHelper;
    /**
     * Each activity creates its own helper in onCreate; setBadgeCount and doValidateVersion read
     * the cart and the update state through it.
     */
    public SQLiteDatabaseHelper getDbHelper() {
        return sqLiteDatabaseHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On N and later, both the JVM default Locale and this activity's resource configuration
        // are set to the AppUtils locale, so views a subclass inflates after super.onCreate load
        // strings in that language; older versions keep the system configuration here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale.setDefault(AppUtils.getInstance().getLocale());
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.setLocale(AppUtils.getInstance().getLocale());
            getResources().updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        // Crash reporting is initialised here on every activity's onCreate, in addition to the
        // call in the application's onCreate.
        Fabric.with(this, new Crashlytics());

        // baseActivity must be set before createService, because act() is the context handed to
        // it.
        baseActivity = this;
        apiService = ApiServiceGenerator.createService(act(), ApiService.class);
        sqLiteDatabaseHelper = new SQLiteDatabaseHelper(this);

        // onStart, onResume, onStop and the save and restore callbacks all use mHelper without a
        // null check, so they rely on onCreate having run first.
        mHelper = MoEHelper.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this screen in the AppUtils singleton each time it starts, so the most
        // recently started activity is the one stored there.
        AppUtils.getInstance().setCurrentActivity(this);

        mHelper.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mHelper.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        mHelper.onStop(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mHelper.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; any other id is passed on, and the superclass's answer
        // is returned.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // If onBackPressed throws, the activity is finished instead, so the Up arrow still
                // leaves the screen.
                try {
                    onBackPressed();
                } catch (Exception e) {
                    finish();
                }
                break;
            // Three menu layouts each have their own search id; all of them open the same product
            // search screen.
            case R.id.menu_main_search:
            case R.id.menu_search_and_help_search:
            case R.id.menu_search_only_search:
                ProductSearchActivity.Factory.launch(this);
                break;
            case R.id.menu_wishlist:
                startActivity(new Intent(this, WishlistActivity.class));
                break;
            case R.id.menu_main_cart:
            case R.id.menu_cart_only_cart:
                startActivity(new Intent(this, CartActivity.class));
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private MoEHelper mHelper;

    /***
     * Untuk switch type layout
     */
    protected HashMap<String, View> layouts = new HashMap<>();
    /**
     * Shows the entry whose key equals visibleLayout ignoring case and hides all others. If no key
     * matches, every registered view is hidden; a null argument does the same, since
     * equalsIgnoreCase returns false for null.
     */
    protected void switchLayout(String visibleLayout) {
        for (Map.Entry<String, View> entry : layouts.entrySet()) {
            LayoutUtils.getInstance()
                    .setVisibility(entry.getValue(), entry.getKey().equalsIgnoreCase(visibleLayout));
        }
    }

    /***
     * set menu jumlah badge cart
     */
    protected void setBadgeCount(Context context, MenuItem menuItem) {
        // Does nothing if either argument is null. The badge shows the number of cart rows in the
        // database, capped as text: 5 rows show "5", 12 rows show "9+".
        if (context != null && menuItem != null) {
            BadgeDrawable badgeDrawable = new BadgeDrawable(context);
            List<Cart> items = getDbHelper().getCart();
            if (items.size() > 9) {
                badgeDrawable.setCount("9+");
            } else {
                badgeDrawable.setCount(String.valueOf(items.size()));
            }
            // From Jelly Bean on, the menu icon must already be a LayerDrawable that has a layer
            // with id app_menu_cart_badge; after mutate, that layer is swapped for the badge so
            // other holders of the same icon drawable are not changed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                LayerDrawable icon = (LayerDrawable) menuItem.getIcon();
                icon.invalidateSelf();
                icon.mutate();
                icon.setDrawableByLayerId(R.id.app_menu_cart_badge, badgeDrawable);
            } else {
                // Older versions build a new two-layer icon, the cart drawable with the badge on
                // top. If the drawable has no constant state, the NullPointerException is logged
                // and the old icon stays.
                try {
                    menuItem.setIcon(new LayerDrawable(new Drawable[]{getResources().getDrawable(R.drawable.ic_shopping_cart_white_24dp).getConstantState().newDrawable(),
                            badgeDrawable}));
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Untuk mendapatkan parameter intent
     */
    protected boolean getIntentExtra(String key, Class<?> valueType) {
        // Checks this activity's own launch intent; the public overload below lets callers check
        // any intent with the same rules.
        return doGetIntentExtra(getIntent(), key, valueType);
    }
    public boolean getIntentExtra(Intent intent, String key, Class<?> valueType) {
        return doGetIntentExtra(intent, key, valueType);
    }
    /**
     * True only when the key is present and its value passes the check for its type: a non-empty
     * String, an int of 0 or more, a double of 0 or more, or a boolean that is true. For example,
     * an int extra of -3 gives false, and a boolean extra of false gives false, so for booleans
     * the result is the flag itself. For a type not listed, a present key is enough to return
     * true.
     */
    protected static boolean doGetIntentExtra(Intent intent, String key, Class<?> valueType) {
        boolean result = true;
        if (isIntentHasExtras(intent) && intent.hasExtra(key)) {
            if (valueType == String.class) { // String Key
                if (intent.getStringExtra(key) == null || intent.getStringExtra(key).isEmpty()) {
                    result = false;
                }
            } else if (valueType == Integer.class || valueType == int.class) { // Int Key
                // -1 is the fallback Bundle returns when the key holds no int, so a value of
                // another type fails the check as well.
                if (intent.getIntExtra(key, -1) < 0) {
                    result = false;
                }
            } else if (valueType == Double.class || valueType == double.class) { // Double Key
                // Written as "not >= 0" so that NaN, which fails every comparison, is rejected
                // too.
                if (!(intent.getDoubleExtra(key, -1) >= 0)) {
                    result = false;
                }
            } else if (valueType == Boolean.class || valueType == boolean.class) { // Boolean Key
                result = intent.getBooleanExtra(key, false);
            }
        } else { // Invalid Intent / No Parameter
            result = false;
        }
        return result;
    }
    /**
     * An intent whose extras bundle is empty counts as having none, so every key is reported
     * missing.
     */
    protected static boolean isIntentHasExtras(Intent intent) {
        return intent != null && intent.getExtras() != null && intent.getExtras().size() > 0;
    }

    /**
     * Untuk Inisiasi Dialog
     */
    protected void setDialogTitle(String title) {
        setTitle(AppUtils.getInstance().toCamelCase(title));
    }

    /***
     * Untuk Inisiasi Toolbar
     */
    protected void initToolbar(Toolbar toolbar, String title) {
        // The toolbar becomes the support action bar with an Up arrow, whose clicks reach
        // onOptionsItemSelected as android.R.id.home. A non-empty title is shown; a null or empty
        // title hides the title area.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (title != null && !title.isEmpty()) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(title);
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }
    /**
     * For layouts with their own title TextView: the text goes into tvTitle, and the action bar's
     * title display is left unchanged.
     */
    protected void initToolbar(Toolbar toolbar, String title, TextView tvTitle) {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (title != null && !title.isEmpty() && tvTitle != null) {
            tvTitle.setText(title);
        }
    }
    /**
     * Installs the toolbar with the Up arrow only; the title settings stay as they are.
     */
    protected void initToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
    /**
     * showBackButton is passed to setDisplayHomeAsUpEnabled in place of the fixed true used by the
     * other overloads. A null or empty title leaves the current title.
     */
    protected void initToolbar(Toolbar toolbar, String title, boolean showBackButton) {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(showBackButton);
        }
        if (title != null && !title.isEmpty()) {
            getSupportActionBar().setTitle(title);
        }
    }

//    ---------------------------------------------------------------------------------------------- Loading Dialog

    /***
     * Loading Dialog Object
     */
    private AppCompatDialog loadingDialog;

    /***
     * Show Loading Dialog
     */
    public void showLoading() {
        showLoading(getString(R.string.loading_title));
    }
    public void showLoading(String label) {
        // At most one loading dialog is held. A second call while one is held returns at once and
        // keeps the first label, and nothing is created for a finishing activity.
        if (loadingDialog != null || act() == null || act().isFinishing()) return;
        loadingDialog = new AppCompatDialog(act());
        // The no-title feature has to be requested before setContentView, which fixes the order of
        // these calls.
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.getWindow().setLayout(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        loadingDialog.setContentView(R.layout.tools_progress);
        // Back and outside touches do not cancel it, so it goes away only through dismissLoading.
        loadingDialog.setCancelable(false);

        TextView textView = (TextView) loadingDialog.findViewById(R.id.tools_progress_text);
        if (textView != null) textView.setText(label);
        // The finishing check is repeated just before show, so no dialog is shown on an activity
        // that started finishing during setup.
        if (act() == null || act().isFinishing()) return;
        loadingDialog.show();
    }

    /***
     * Dismiss Loading Dialog
     */
    protected void dismissLoading() {
        // The field is cleared only when the dialog is showing; a held dialog that is not showing
        // stays in the field and keeps showLoading from creating another.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

//    ---------------------------------------------------------------------------------------------- Base Dialog

    /***
     * Show Base Dialog
     */
    protected void showBaseDialog(Activity activity, String message, String button1, String button2,
                               boolean isCallHard,
                               boolean isUpdateNotification) {
        // Starts BaseDialog from the given activity. button1 becomes the positive label and
        // button2 the negative label, and BaseDialog reads each flag back through getIntentExtra.
        Intent intent = new Intent(activity, BaseDialog.class);
        intent.putExtra(BaseDialog.EXTRA_DIALOG_MESSAGE, message);
        intent.putExtra(BaseDialog.EXTRA_DIALOG_POSITIVE_BUTTON, button1);
        intent.putExtra(BaseDialog.EXTRA_DIALOG_NEGATIVE_BUTTON, button2);
        intent.putExtra(BaseDialog.EXTRA_DIALOG_IS_CALL_HARD, isCallHard);
        intent.putExtra(BaseDialog.EXTRA_DIALOG_IS_UPDATE_NOTIFICATION, isUpdateNotification);
        activity.startActivity(intent);
    }
    /**
     * Only String and Boolean values are copied into extras under their keys; null values and
     * values of any other type, such as Integer, are dropped. Keys take effect only if they match
     * BaseDialog's EXTRA_ constants.
     */
    protected void showBaseDialog(Activity activity, HashMap<String, Object> params) {
        Intent intent = new Intent(activity, BaseDialog.class);
        for (Map.Entry entry : params.entrySet()) {
            if (entry.getValue() instanceof String) {
                intent.putExtra((String) entry.getKey(), entry.getValue().toString());
            } else if (entry.getValue() instanceof Boolean) {
                intent.putExtra((String) entry.getKey(), (Boolean) entry.getValue());
            }
        }
        activity.startActivity(intent);
    }

//    ---------------------------------------------------------------------------------------------- Permissions

    protected boolean simpleRequestPermission(String permissionName, int requestCode) {
        // Returns true only if the permission is already granted. Otherwise it requests the
        // permission unless the system says a rationale should be shown, in which case nothing is
        // requested; in both cases false is returned, and a request's answer arrives later in
        // onRequestPermissionsResult under requestCode.
        boolean result = false;
        if (ContextCompat.checkSelfPermission(this, permissionName)
                != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
                ActivityCompat.requestPermissions(this, new String[] {permissionName}, requestCode);
            }
        } else {
            result = true;
        }
        return result;
    }

//    ---------------------------------------------------------------------------------------------- Google Play Services

    /**
     * Untuk Cek Google Play Services
     */
    protected boolean checkPlayServices() {
        // Returns true only on SUCCESS. A status the user can resolve shows Play Services' own
        // error dialog with request code 0; any other failure is only logged.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(
                        resultCode, this,
                        0).show();
            } else {
                DebugUtils.getInstance().v("ERROR: PlayServices not recoverable");
            }

            return false;
        }

        return true;
    }

//    ---------------------------------------------------------------------------------------------- Location

    protected boolean isLocationEnabled() {
        // Starts as true and is cleared only by the checks below.
        boolean result = true;
        // On KitKat and later the LOCATION_MODE setting decides, and a missing setting is logged
        // and counted as off. Older versions count location as enabled when
        // LOCATION_PROVIDERS_ALLOWED lists any provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                DebugUtils.getInstance().e(e.getMessage());
            }
            if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                result = false;
            }
        }
        else {
            String locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(locationProviders)) {
                result = false;
            }
        }
        return result;
    }

//    ---------------------------------------------------------------------------------------------- Checking

    /***
     * Input Fields List
     */
    protected List<InputField> inputFieldList = new ArrayList<>();

    /***
     * Untuk Input Field (Form)
     */
    protected void inputFieldAction() {}

    /**
     * The keyboard is forced visible only if the view actually took focus.
     */
    protected void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
    /**
     * Initialises each field against this activity; subclasses fill inputFieldList before calling
     * this.
     */
    protected void initInputFields() {
        for (InputField inputField : inputFieldList) {
            inputField.init(act());
        }
    }
    protected void initInputFields(boolean lastSameAs) {
        for (InputField inputField : inputFieldList) {
            inputField.init(act(), lastSameAs);
        }
    }
    /**
     * Initialises another list of fields without touching inputFieldList.
     */
    protected void initInputFields(List<InputField> newInputFieldList) {
        for (InputField inputField : newInputFieldList) {
            inputField.init(act());
        }
    }
    /**
     * Every field except the last gets the Next action. The last gets Go, which calls
     * inputFieldAction, when lastSameAs is true, and Done otherwise. With three fields and
     * lastSameAs true, fields 0 and 1 get Next and field 2 gets Go.
     */
    protected void applyImeOptions(boolean lastSameAs) {
        for (int i = 0; i < inputFieldList.size(); i++) {
            if (i != inputFieldList.size() - 1) {
                inputFieldList.get(i).applyIme(EditorInfo.IME_ACTION_NEXT, null);
            } else {
                if (lastSameAs) {
                    inputFieldList.get(i).applyIme(
                            EditorInfo.IME_ACTION_GO,
                            new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView textView, int keyAction, KeyEvent keyEvent) {
                                    // Only the Go action is consumed; any other action returns
                                    // false and gets the default handling.
                                    if (keyAction == EditorInfo.IME_ACTION_GO) {
                                        inputFieldAction();
                                        return true;
                                    }
                                    return false;
                                }
                            }
                    );
                } else {
                    inputFieldList.get(i).applyIme(EditorInfo.IME_ACTION_DONE, null);
                }
            }
        }
    }
    /**
     * With ignoreHidden, fields whose layout is GONE are skipped. validate returns an empty string
     * when a field passes, and any other text counts as an error. Only the first failing field in
     * list order gets focus. Returns false if at least one error was collected.
     */
    protected boolean validateInputFields(boolean ignoreHidden) {
        boolean result = true;
        boolean requestedFocus = false;
        List<String> errorList = new ArrayList<>();
        for (InputField inputField : inputFieldList) {
            if (ignoreHidden && inputField.getLayout().getVisibility() == View.GONE) continue;
            String error = inputField.validate(act());
            if (!error.isEmpty()) {
                errorList.add(error);
                if (!requestedFocus) {
                    inputField.requestFocus();
                    requestedFocus = true;
                }
            } else {
                DebugUtils.getInstance().v(getTag() + ":: validateInputFields: false on " + getString(inputField.getLabelResource()));
            }
        }
        if (errorList.size() != 0) {
            result = false;
        }
        return result;
    }

    /**
     * Same check for a separate list, without skipping hidden fields and without moving focus.
     */
    protected boolean validateInputFields(List<InputField> newInputFieldList) {
        List<String> errorList = new ArrayList<>();
        for (InputField inputField : newInputFieldList) {
            String error = inputField.validate(act());
            if (!error.equals("")) {
                errorList.add(error);
            } else {
                DebugUtils.getInstance().v(getTag() + ":: validateInputFields: false on " + getString(inputField.getLabelResource()));
            }
        }
        return (errorList.size() == 0);
    }

//    ---------------------------------------------------------------------------------------------- Version Check

    private boolean updateNotificationShown = false;

    /**
     * Runs once per activity instance: after UpdateActivity has been started, the flag blocks
     * later calls. The flag is not kept in the saved instance state, so a recreated activity
     * checks again.
     */
    protected void doValidateVersion() {
        if (!updateNotificationShown) {
            int needUpdate = getDbHelper()
                    .isNeedUpdate(AppUtils.getInstance().getVersionNow(this));
            // 0: no update needed, 1: optional update
            if (needUpdate != 0) {
                // Any nonzero value other than 1 starts UpdateActivity with the optional flag set
                // to false.
                Intent intent = new Intent(this, UpdateActivity.class);
                intent.putExtra(UpdateActivity.INDICATOR_UPDATE_OPTIONAL,
                        needUpdate == 1);
                startActivity(intent);
                updateNotificationShown = true;

                DebugUtils.getInstance().v(getTag() + ":: doValidateVersion: run intent");
            }
        }
    }

//    ---------------------------------------------------------------------------------------------- Utils

    protected void finishWithToast(String message) {
        // A null message falls back to the connection timeout text. The toast is shown before
        // finish, so it stays on screen after the activity closes.
        Toast.makeText(
                this,
                message != null ? message
                        : getString(R.string.connection_error_message_timeout),
                Toast.LENGTH_LONG)
                .show();
        finish();
    }
}
