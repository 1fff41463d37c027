/*
 * Sets a new password for the account identified by the SRC intent extra. The reset button
 * validates both fields and starts request 71. getCall sends src together with the new and
 * confirmation passwords, and on success a dialog confirms the change, and its OK button opens
 * LoginActivity and closes this screen.
 */
package com.dev.obat24.account.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dev.obat24.R;
import com.dev.obat24.api.ApiSupportedActivity;
import com.dev.obat24.base.object.InputField;
import com.dev.obat24.tools.DebugUtils;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Response;

public class ResetPasswordActivity extends ApiSupportedActivity {

	/**
	 * Intent extra key whose string value is passed as the first argument of resetPassword.
	 */
	public static final String SRC = "SRC";
	InputField newPasswordField;
	InputField confirmNewPasswordField;
	String src;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_reset_password_activity);
		DebugUtils.getInstance().v("onCreate: ResetPasswordActivity");

		Toolbar toolbar = (Toolbar) findViewById(R.id.reset_password_activity_toolbar);
		Button resetPassword = (Button) findViewById(R.id.reset_password_activity_button);
		// getStringExtra returns null when the caller omitted SRC, and that value is sent to
		// resetPassword as-is.
		src = getIntent().getStringExtra(SRC);

		newPasswordField = (new InputField())
				.setEditor(findViewById(R.id.reset_password_activity_new_pasword))
				.setLayout(findViewById(R.id.reset_password_activity_new_pasword_layout))
				.setValidation(new Integer[]{1})
				.setLabelResource(R.string.login_hint_password);
		inputFieldList.add(newPasswordField);

		confirmNewPasswordField = (new InputField())
				.setEditor(findViewById(R.id.reset_password_activity_confirm_new_pasword))
				.setLayout(findViewById(R.id.reset_password_activity_confirm_new_pasword_layout))
				.setValidation(new Integer[]{1})
				.setLabelResource(R.string.login_hint_password);
		inputFieldList.add(confirmNewPasswordField);

		initToolbar(toolbar, "Reset Password");
		initInputFields();
		applyImeOptions(true);

		resetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				inputFieldAction();
			}
		});
	}

	@Override
	protected void inputFieldAction() {
		super.inputFieldAction();
		// Each field only has to pass validation rule 1. Both texts are then sent unchanged to
		// resetPassword.
		if (validateInputFields(false)) {
			setProgressDialog(71, getString(R.string.forget_password_loading_message));
			initApiCall(71);
		}
	}

	@Override
	protected Call<JsonObject> getCall(int requestCode) {
		switch (requestCode) {
			case 71:
				return getApiService().resetPassword(src,newPasswordField.getText(), confirmNewPasswordField.getText());
			default:
				return super.getCall(requestCode);
		}
	}

	@Override
	protected void doOnApiCallSuccess(int requestCode, Response<JsonObject> response) {
		switch (requestCode) {
			case 71:
				AlertDialog dialog = new AlertDialog.Builder(act())
						.setMessage("Password berhasil diubah")
						.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Login is opened fresh and this screen finishes, so going back
								// does not return to the reset form.
								startActivity(new Intent(act(), LoginActivity.class));
								finish();
							}
						}).create();

				// The dialog shows only its message and OK button, without a title bar.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.show();
				break;
			default:
				super.doOnApiCallSuccess(requestCode, response);
				break;
		}
	}
}
