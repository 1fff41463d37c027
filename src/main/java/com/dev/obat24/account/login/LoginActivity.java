/*
 * Signs a user in with username and password, or hands off to phone login or registration, then
 * either returns RESULT_OK to whoever opened this screen or opens MenuActivity. Intent extras read
 * in onCreate set isReturnOnSuccess and isFromRequest, which decide where doneProcess goes and
 * whether the register link is shown. The login button validates both fields and starts request
 * 71. For that code, getCall builds the login call from the field text, and doOnApiCallSuccess
 * builds an Account from the JSON reply, saves it through getDbHelper().setLogin, pushes user
 * attributes to MoEHelper and calls doneProcess. Child screens started for a result reach the same
 * doneProcess through onActivityResult when they return RESULT_OK.
 */
package com.dev.obat24.account.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dev.obat24.R;
import com.dev.obat24.account.Account;
import com.dev.obat24.account.register.RegisterActivity;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.MessageHelper;
import com.google.gson.JsonObject;
import com.moe.pushlibrary.MoEHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends ApiSupportedActivity {

	/**
	 * Intent extra key; when true, a successful login finishes this screen with RESULT_OK instead
	 * of opening the menu. LoginPhoneActivity and RegisterActivity are also sent this key.
	 */
	public static final String INDICATOR_RETURN_ON_SUCCESS = "INDICATOR_RETURN_ON_SUCCESS";
	/**
	 * Intent extra key; when true, onCreate hides the register link.
	 */
	public static final String INDICATOR_EXTRA_REQUEST = "INDICATOR_EXTRA_REQUEST";

	/**
	 * Request codes for the child screens started for a result. onActivityResult only acts on
	 * these two codes.
	 */
	private static final int INDICATOR_INTENT_TO_REGISTER = 1;
	private static final int INDICATOR_INTENT_TO_LOGIN_PHONE = 2;

	InputField usernameField;
	InputField passwordField;

	boolean isReturnOnSuccess = false;
	boolean isFromRequest = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_login_activity);
		DebugUtils.getInstance().v("onCreate: LoginActivity");

		Toolbar toolbar = (Toolbar) findViewById(R.id.login_activity_toolbar);
		Button lupaPassword = (Button) findViewById(R.id.login_activity_lupa_password);
		Button loginButton = (Button) findViewById(R.id.login_activity_button_login);
		Button btnPhone = (Button) findViewById(R.id.button_phone);
		Button toRegister = (Button) findViewById(R.id.login_activity_to_register);

		// The username field is added to inputFieldList before initInputFields and applyImeOptions
		// run, and validateInputFields later checks it against rules 1 and 2.
		usernameField = (new InputField())
				.setEditor(findViewById(R.id.login_activity_username))
				.setLayout(findViewById(R.id.login_activity_username_layout))
				.setValidation(new Integer[]{1, 2})
				.setLabelResource(R.string.login_hint_username);
		inputFieldList.add(usernameField);

		passwordField = (new InputField())
				.setEditor(findViewById(R.id.login_activity_password))
				.setLayout(findViewById(R.id.login_activity_password_layout))
				.setValidation(new Integer[]{1})
				.setLabelResource(R.string.login_hint_password);
		inputFieldList.add(passwordField);
		initToolbar(toolbar, getString(R.string.login_title));
		initInputFields();
		applyImeOptions(true);

		// After a fresh registration, the caller can pass the new credentials so both editors are
		// prefilled. The welcome message then replaces [username] with whatever text the username
		// editor holds at that moment.
		if (getIntentExtra("EXTRA_LOGIN_NEW_REGISTER", Boolean.class)) {
			if (getIntentExtra("EXTRA_LOGIN_NEW_REGISTER_USERNAME", String.class) && getIntentExtra("EXTRA_LOGIN_NEW_REGISTER_PASSWORD", String.class)) {
				usernameField.getEditor().setText(getIntent().getStringExtra("EXTRA_LOGIN_NEW_REGISTER_USERNAME"));
				passwordField.getEditor().setText(getIntent().getStringExtra("EXTRA_LOGIN_NEW_REGISTER_PASSWORD"));
			}
			MessageHelper message = new MessageHelper(this);
			message.setMessage(getString(R.string.login_success).replace("[username]", usernameField.getEditor().getText().toString())).show();
		}

		isReturnOnSuccess = getIntentExtra(LoginActivity.INDICATOR_RETURN_ON_SUCCESS, Boolean.class);
		isFromRequest = getIntentExtra(LoginActivity.INDICATOR_EXTRA_REQUEST, Boolean.class);

		// A screen opened with INDICATOR_EXTRA_REQUEST set hides the whole register row.
		if (isFromRequest) {
			FrameLayout root = (FrameLayout) findViewById(R.id.login_activity_to_register_layout);
			root.setVisibility(View.GONE);
		}

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inputFieldAction();
			}
		});

		// Phone login is started for a result with the return flag set. LoginPhoneActivity then
		// finishes with RESULT_OK instead of opening the menu, and onActivityResult here calls
		// doneProcess.
		btnPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent phone = new Intent(act(), LoginPhoneActivity.class);
				phone.putExtra(LoginActivity.INDICATOR_RETURN_ON_SUCCESS, true);
				startActivityForResult(phone, INDICATOR_INTENT_TO_LOGIN_PHONE);
			}
		});

		// The forgot-password path reuses LoginPhoneActivity in reset mode but uses plain
		// startActivity. Its outcome therefore never reaches onActivityResult.
		lupaPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Kirim EXTRA_LOGIN_PHONE_FORGET_PASSWORD berisi boolean True ketika intent maka LoginPhone akan memunculkan perintah reset email
				Intent phone = new Intent(act(), LoginPhoneActivity.class);
				phone.putExtra("EXTRA_LOGIN_PHONE_FORGET_PASSWORD", true);
				startActivity(phone);

			}
		});

		toRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Registration is only started for a result when this screen must itself return a
				// result. That lets a successful registration flow back through onActivityResult
				// into doneProcess.
				if (isReturnOnSuccess) {
					Intent intentRegister = new Intent(act(), RegisterActivity.class);
					intentRegister.putExtra(LoginActivity.INDICATOR_RETURN_ON_SUCCESS, true);
					startActivityForResult(intentRegister, INDICATOR_INTENT_TO_REGISTER);
				} else startActivity(new Intent(act(), RegisterActivity.class));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Registration and phone login share one exit. A cancelled child screen or any other
		// request code leaves the user on this screen.
		if ((requestCode == INDICATOR_INTENT_TO_REGISTER || requestCode == INDICATOR_INTENT_TO_LOGIN_PHONE) && resultCode == RESULT_OK) doneProcess();
	}

	@Override
	protected void inputFieldAction() {
		super.inputFieldAction();
		if (validateInputFields(false)) {
			// The code 71 used here is the same value that getCall and doOnApiCallSuccess switch
			// on. user_id is the key that doOnApiCallSuccess later reads without a presence check.
			setCallRequiredField(71, "user_id");
			setProgressDialog(71, getString(R.string.login_loading_message));
			initApiCall(71);
		}
	}

	@Override
	protected Call<JsonObject> getCall(int requestCode) {
		switch (requestCode) {
			case 71:
				return getApiService().login(usernameField.getText(), passwordField.getText());

			default:
				return super.getCall(requestCode);
		}
	}

	@Override
	public void doOnApiCallSuccess(int requestCode, Response<JsonObject> response) {

		switch (requestCode) {
			case 71:
				Account account = new Account();
				// user_id is converted to an int with the app's Gson instance.
				account.setID(AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("user_id"), int.class));
				account.setUsername(usernameField.getText());
				account.setPassword(passwordField.getText());
				// Each optional profile field is copied only when the key exists and its string is
				// non-empty. mobile_phone_verified is checked only for presence before being read
				// as a boolean.
				if (response.body().has("name") && !response.body().get("name").getAsString().isEmpty()) account.setName(response.body().get("name").getAsString());
				if (response.body().has("last_name") && !response.body().get("last_name").getAsString().isEmpty()) account.setLastName(response.body().get("last_name").getAsString());
				if (response.body().has("gender") && !response.body().get("gender").getAsString().isEmpty()) account.setGender(response.body().get("gender").getAsString());
				if (response.body().has("mobile_phone") && !response.body().get("mobile_phone").getAsString().isEmpty()) account.setMobilePhone(response.body().get("mobile_phone").getAsString());
				if (response.body().has("mobile_phone_verified")) account.setMobilePhoneVerified(response.body().get("mobile_phone_verified").getAsBoolean());
				if (response.body().has("prefix") && !response.body().get("prefix").getAsString().isEmpty()) account.setPrefix(response.body().get("prefix").getAsString());
				// birth_date is parsed as yyyy-MM-dd with the app locale. If parsing fails, the
				// error is only printed and setBirthDate is never called.
				if (response.body().has("birth_date") && !response.body().get("birth_date").getAsString().isEmpty()) {
					String birthDate = response.body().get("birth_date").getAsString();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", AppUtils.getInstance().getLocale());

					try {
						account.setBirthDate(sdf.parse(birthDate));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				// The age is sent as a string, and it is empty when no birth date was stored. It
				// must be computed from the same account that is then saved.
				String strAge = account.getBirthDate() != null ? String.valueOf(calculateAge(account.getBirthDate())) : "";
				// Save account data
				getDbHelper().setLogin(account);

				// Moengage attributes

				MoEHelper.getInstance(getApplicationContext()).setUniqueId(account.getID());

				// The saved account's id, names, username (sent as the email attribute), phone,
				// gender derived from the prefix, and age string are each sent as a MoEHelper user
				// attribute.
				MoEHelper.getInstance(this).setUserAttribute("USER_ATTRIBUTE_UNIQUE_ID", account.getID());
				MoEHelper.getInstance(this).setUserAttribute("USER_ATTRIBUTE_USER_FIRST_NAME", account.getName());
				MoEHelper.getInstance(this).setUserAttribute("USER_ATTRIBUTE_USER_LAST_NAME", account.getLastName());
				MoEHelper.getInstance(this).setUserAttribute("USER_ATTRIBUTE_USER_EMAIL", account.getUsername());
				MoEHelper.getInstance(this).setUserAttribute("USER_ATTRIBUTE_USER_MOBILE", account.getMobilePhone());
				MoEHelper.getInstance(this).setUserAttribute("USER_ATTRIBUTE_USER_GENDER", account.getGenderFromPrefix());
				MoEHelper.getInstance(this).setUserAttribute("USER_ATTRIBUTE_USER_AGE", strAge);

				doneProcess();
				break;

			default:
				super.doOnApiCallSuccess(requestCode, response);
				break;
		}
	}

	/**
	 * In return mode, the original intent is handed back with RESULT_OK and the screen finishes.
	 * Otherwise MenuActivity starts with EXTRA_MAIN_NEW_LOGIN, and NEW_TASK combined with
	 * CLEAR_TASK clears the existing task so the menu becomes its root.
	 */
	private void doneProcess() {
		if (isReturnOnSuccess) {
			setResult(RESULT_OK, getIntent());
			finish();
		} else {
			Intent intentHome = new Intent(LoginActivity.this, MenuActivity.class);
			intentHome.putExtra("EXTRA_MAIN_NEW_LOGIN", true);
			intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intentHome);
		}
	}

	/**
	 * The age starts as the difference in years and drops by one if this year's birthday is still
	 * ahead. For example, someone born on day 15 of month 8, checked on day 10 of month 8 with a
	 * year difference of 24, gets 23.
	 */
	private int calculateAge(Date pBirthDate) {
		Calendar born = Calendar.getInstance();
		born.setTime(pBirthDate);

		Calendar now = Calendar.getInstance();

		int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);

		if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH)) age--;
		else if (now.get(Calendar.MONTH) == born.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)) age--;
		return age;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On every resume, focus is taken off the username editor.
		usernameField.getEditor().clearFocus();
	}
}
