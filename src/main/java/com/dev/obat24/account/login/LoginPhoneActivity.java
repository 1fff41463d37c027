/*
 * Checks a phone number with the server and, when it is registered and a verification route is
 * available, starts PhoneAuthActivity for a result, passing the matching users. The same screen
 * serves both login and password reset. EXTRA_LOGIN_PHONE_FORGET_PASSWORD swaps the toolbar, label
 * and button text, shows the reset email layout, and is forwarded to PhoneAuthActivity. When that
 * screen returns RESULT_OK, doneProcess follows the same rule as LoginActivity: it either returns
 * RESULT_OK to its own caller or opens MenuActivity on a cleared task.
 */
package com.dev.obat24.account.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.obat24.R;
import com.dev.obat24.account.PhoneAuthActivity;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class LoginPhoneActivity extends ApiSupportedActivity {

	/**
	 * Request code for PhoneAuthActivity, checked in onActivityResult.
	 */
	private static final int INDICATOR_INTENT_TO_LOGIN_PHONE = 1;

	InputField phoneField;
	Button lupaPassword;
	LinearLayout resetEmailLayout;
	TextView title;

	boolean fromForgetPassword = false;
	boolean isReturnOnSuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_login_phone_activity);
		DebugUtils.getInstance().v("onCreate: LoginPhoneActivity");

		Toolbar toolbar = (Toolbar) findViewById(R.id.login_phone_toolbar);
		Button btnLogin = (Button) findViewById(R.id.login_button);
		lupaPassword = (Button) findViewById(R.id.lupa_password_button);
		resetEmailLayout = (LinearLayout) findViewById(R.id.reset_email_layout);
		title = (TextView) findViewById(R.id.label_phone_text);

		// Both flags are read before the UI text is set, because the reset flag picks the toolbar,
		// label and button wording.
		fromForgetPassword = getIntentExtra("EXTRA_LOGIN_PHONE_FORGET_PASSWORD", Boolean.class);
		isReturnOnSuccess = getIntentExtra(LoginActivity.INDICATOR_RETURN_ON_SUCCESS, Boolean.class);

		if (fromForgetPassword) {
			initToolbar(toolbar, getString(R.string.login_title_forget));
			title.setText(getString(R.string.login_phone_label_reset));
			btnLogin.setText(getString(R.string.login_phone_reset));
			resetEmailLayout.setVisibility(View.VISIBLE);
		} else {
			initToolbar(toolbar, getString(R.string.login_title));
			title.setText(getString(R.string.login_phone_label));
			btnLogin.setText(getString(R.string.login_button_text));
		}

		phoneField = (new InputField())
				.setEditor(findViewById(R.id.phone_text))
				.setLayout(findViewById(R.id.phone_layout))
				.setValidation(new Integer[]{1})
				.setLabelResource(R.string.login_phone_text);
		inputFieldList.add(phoneField);
		initInputFields();
		applyImeOptions(true);

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inputFieldAction();
			}
		});

		// This button opens ForgetPasswordActivity with a plain start, so its result is never
		// handled here.
		lupaPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(act(), ForgetPasswordActivity.class));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == INDICATOR_INTENT_TO_LOGIN_PHONE) && resultCode == RESULT_OK) doneProcess();
	}

	private void doneProcess() {
		if (isReturnOnSuccess) {
			setResult(RESULT_OK, getIntent());
			finish();
		} else {
			Intent intentHome = new Intent(LoginPhoneActivity.this, MenuActivity.class);
			intentHome.putExtra("EXTRA_MAIN_NEW_LOGIN", true);
			intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intentHome);
		}
	}

	@Override
	protected void inputFieldAction() {
		super.inputFieldAction();
		// Request 71 here is the phone-number check that getCall builds from phoneField's text.
		if (validateInputFields(false)) {
			setProgressDialog(71, getString(R.string.login_phone_loading_message));
			initApiCall(71);
		}
	}

	@Override
	protected Call<JsonObject> getCall(int requestCode) {
		switch (requestCode) {
			case 71:
				return getApiService().checkPhoneNumber(phoneField.getText());

			default:
				return super.getCall(requestCode);
		}
	}

	@Override
	public void doOnApiCallSuccess(int requestCode, Response<JsonObject> response) {
		switch (requestCode) {
			case 71:
				// Only an exist value of "0" marks the number as unregistered. A missing or null
				// exist falls through to the branch that reads the counts.
				if (response.body().has("exist") && !response.body().get("exist").isJsonNull() && response.body().get("exist").getAsString().equals("0")) {
					phoneField.getEditor().requestFocus();
					phoneField.setError("Nomor Hp belum terdaftar di akun ContohApotek");
				} else {
					// count_user, chance_firebase and chance_twilio are read without presence
					// checks.
					String countUser = response.body().get("count_user").getAsString();
					int chanceFirebase = response.body().get("chance_firebase").getAsInt();
					int chanceTwilio = response.body().get("chance_twilio").getAsInt();

					// Verification stops only when neither chance is above zero. For example,
					// firebase 0 with twilio 1 still goes on to PhoneAuthActivity.
					if (chanceFirebase <= 0 && chanceTwilio <= 0 ) {
						phoneField.getEditor().requestFocus();
						phoneField.setError("Mohon maaf, untuk semetara fitur ini tidak dapat digunakan. Silakan login menggunakan email");
						return;
					}

					// The TypeToken keeps the generic List<UserList> type for Gson. The list is
					// then copied into an ArrayList because putParcelableArrayListExtra only
					// accepts an ArrayList.
					List<UserList> dataUsers = AppUtils.getInstance().gsonFormatter().fromJson(response.body().get("users"), new TypeToken<List<UserList>>() {
					}.getType());

					Intent phoneAuth = new Intent(act(), PhoneAuthActivity.class);
					phoneAuth.putExtra("EXTRA_LOGIN_PHONE_MOBILE_PHONE", phoneField.getText());
					phoneAuth.putExtra("EXTRA_LOGIN_PHONE_USER_COUNT", countUser);
					if (fromForgetPassword) phoneAuth.putExtra("EXTRA_LOGIN_PHONE_FORGET_PASSWORD", true);
					phoneAuth.putParcelableArrayListExtra("EXTRA_LOGIN_PHONE_USERS", new ArrayList<UserList>(dataUsers));
					phoneAuth.putExtra(LoginActivity.INDICATOR_RETURN_ON_SUCCESS, true);
					phoneAuth.putExtra("FIREBASE_VERIFICATION_CHANCE",chanceFirebase);
					phoneAuth.putExtra("TWILLIO_VERIFICATION_CHANCE",chanceTwilio);
					phoneAuth.putExtra(LoginActivity.INDICATOR_RETURN_ON_SUCCESS, true);

					// PhoneAuthActivity is started for a result, so its RESULT_OK comes back
					// through onActivityResult into doneProcess.
					startActivityForResult(phoneAuth, INDICATOR_INTENT_TO_LOGIN_PHONE);
				}
				break;
			default:
				super.doOnApiCallSuccess(requestCode, response);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On every resume, focus is taken off the phone editor.
		phoneField.getEditor().clearFocus();
	}
}
