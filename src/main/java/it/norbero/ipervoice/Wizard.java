package it.norbero.ipervoice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.norbero.call2u.R;

/**
 * First-run screen: opens the login, register, forgot password and SIP login screens; closes once
 * a login or a registration is done.
 */
public class Wizard extends Activity implements View.OnClickListener {
	/**
	 * Request codes for the two screens that answer; onActivityResult checks only the result code,
	 * not these.
	 */
	private static final int LOGIN = 1;
	private static final int REGISTER = 2;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wizard);

		findViewById(R.id.norberoLogin).setOnClickListener(this);
		findViewById(R.id.norberoRegister).setOnClickListener(this);
		findViewById(R.id.forgotPassword).setOnClickListener(this);
		findViewById(R.id.sipLogin).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.norberoLogin:
			startActivityForResult(new Intent().setClass(this, WizardNorberoLogin.class), LOGIN);
			break;
		case R.id.norberoRegister:
			startActivityForResult(new Intent().setClass(this, WizardNorberoRegister.class), REGISTER);
			break;
		// Forgot password and SIP login are started without a result, so they never close this
		// screen.
		case R.id.forgotPassword:
			startActivity(new Intent().setClass(this, WizardForgotPassword.class));
			break;
		case R.id.sipLogin:
			startActivity(new Intent().setClass(this, WizardSipLogin.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Login and register answer 1 once the outdoor credentials are saved; Home is shown again.
		if (resultCode == 1) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
