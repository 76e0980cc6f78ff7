/*
 * Helps a user who has lost access to an account. One text field takes a username or an email, and
 * two buttons send it to the server: one asks for a password-recovery link, the other for the
 * username by email. Both paths build the XML-RPC helper from the server URL in the default shared
 * preferences, pass the raw field text, and post their callbacks to mHandler so dialogs open on
 * the activity's thread. An OK result shows a confirmation whose OK button ends the activity with
 * result 1; known errors show a dialog and leave the form open.
 */
package it.norbero.ipervoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import it.norbero.call2u.R;
import it.norbero.ipervoice.xmlrpc.NorberoXmlRpcHelper;
import it.norbero.ipervoice.xmlrpc.XmlRpcListenerBase;

import org.linphone.mediastream.Log;

public class WizardForgotPassword extends Activity implements View.OnClickListener {
    private EditText usernameOrEmail;
    private Handler mHandler = new Handler();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_forgot_password);

        usernameOrEmail = (EditText) findViewById(R.id.usernameOrEmail);
        findViewById(R.id.getNewPassword).setOnClickListener(this);
        findViewById(R.id.getUsername).setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.getUsername:
                // Only emptiness is checked here. The text is not trimmed or checked for an email
                // shape, so the server decides whether it names an account or an address.
                if (usernameOrEmail.getText().toString().length() > 0) {
                    getUsername();
                } else {
                    // Each button has its own empty-field message: this one for the username
                    // lookup, the no-username one for the password reset.
                    displayMessage(R.string.wizard_norbero_forgot_password_error_no_email, false);
                }
                break;
            case R.id.getNewPassword:
                if (usernameOrEmail.getText().toString().length() > 0) {
                    resetPassword();
                } else {
                    displayMessage(R.string.wizard_norbero_forgot_password_error_no_username, false);
                }
                break;
        }
    }

    private void resetPassword() {
        // The server URL comes from the xmlrpc_server_url preference and falls back to the
        // built-in endpoint when that preference is unset.
        String serverUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("xmlrpc_server_url", "https://sip.intercom.example/xmlrpc.php");
        NorberoXmlRpcHelper xmlRpc = new NorberoXmlRpcHelper(serverUrl);
        xmlRpc.sendRecoverPasswordLinkByEmailAsync(new XmlRpcListenerBase() {
            @Override
            public void onRecoverPasswordLinkSent(final String result) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any result other than OK is only logged, so the user stays on the form
                        // with no dialog.
                        if ("OK".equals(result)) {
                            displayMessage(R.string.wizard_norbero_forgot_password_confirmation, true);
                        } else {
                            Log.e("Unexpected result: " + result);
                        }
                    }
                });
            }

            @Override
            public void onError(final String result) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Unknown-account and unknown-email errors show the same not-found
                        // message, since the field may hold either kind of value.
                        if ("ERROR_ACCOUNT_DOESNT_EXIST".equals(result)) {
                            displayMessage(R.string.wizard_norbero_forgot_password_error_username_not_found, false);
                        } else if ("ERROR_EMAIL_DOESNT_EXIST".equals(result)) {
                            displayMessage(R.string.wizard_norbero_forgot_password_error_username_not_found, false);
                        } else {
                            Log.e("Unexpected result: " + result);
                        }
                    }
                });
            }
        }, usernameOrEmail.getText().toString());
    }

    /**
     * Follows the same flow as resetPassword, but goes through sendUsernameByEmailAsync and
     * onUsernameSent and shows its own confirmation.
     */
    private void getUsername() {
        String serverUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("xmlrpc_server_url", "https://sip.intercom.example/xmlrpc.php");
        NorberoXmlRpcHelper xmlRpc = new NorberoXmlRpcHelper(serverUrl);
        xmlRpc.sendUsernameByEmailAsync(new XmlRpcListenerBase() {
            @Override
            public void onUsernameSent(final String result) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ("OK".equals(result)) {
                            displayMessage(R.string.wizard_norbero_forgot_username_confirmation, true);
                        } else {
                            Log.e("Unexpected result: " + result);
                        }
                    }
                });
            }

            @Override
            public void onError(final String result) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ("ERROR_ACCOUNT_DOESNT_EXIST".equals(result)) {
                            displayMessage(R.string.wizard_norbero_forgot_password_error_username_not_found, false);
                        } else if ("ERROR_EMAIL_DOESNT_EXIST".equals(result)) {
                            displayMessage(R.string.wizard_norbero_forgot_password_error_username_not_found, false);
                        } else {
                            Log.e("Unexpected result: " + result);
                        }
                    }
                });
            }
        }, usernameOrEmail.getText().toString());
    }

    /**
     * With returnOnOk true, pressing OK sets result 1 and finishes the activity; with false it
     * only dismisses the dialog.
     */
    private void displayMessage(int message, final boolean returnOnOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (returnOnOk) {
                    setResult(1);
                    finish();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
