/*
 * Lets the signed-in user change their account password on the server. onCreate reads the stored
 * identity and keeps only the part before '@' as the username. onClick validates the three fields
 * and calls changePassword, which sends hashes of the old and new passwords through the XML-RPC
 * helper. The helper's callbacks are posted to mHandler, and only an OK result writes the plain
 * new password into the default shared preferences. displayMessage reports each outcome in a
 * dialog and, on success, closes the activity with result 1.
 */
package it.norbero.ipervoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import it.norbero.call2u.R;
import it.norbero.ipervoice.xmlrpc.NorberoXmlRpcHelper;
import it.norbero.ipervoice.xmlrpc.XmlRpcListenerBase;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.linphone.mediastream.Log;

public class WizardChangePassword extends Activity implements View.OnClickListener {
    private EditText oldPassword, newPassword, confirmPassword;
    /**
     * username is the identity without its '@' part and is also used by matchesRestrictions;
     * password holds the new plain text until the success callback stores it.
     */
    private String username, password;
    private Handler mHandler = new Handler();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_change_password);

        oldPassword = (EditText) findViewById(R.id.oldPassword);
        newPassword = (EditText) findViewById(R.id.newPassword);
        confirmPassword = (EditText) findViewById(R.id.confirmNewPassword);
        findViewById(R.id.changePassword).setOnClickListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        username = prefs.getString(getString(R.string.outdoor_identity_key), null);
        // Example: a stored identity "user1@host" becomes "user1"; an identity without '@' is kept
        // whole.
        username = username.split("@")[0];
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changePassword:
                // Checks run in this order: all three fields non-empty, new password equal to its
                // confirmation, then the strength rule. The first failure picks the dialog, and no
                // request is sent.
                if (oldPassword.getText().toString().length() > 0
                        && newPassword.getText().toString().length() > 0
                        && confirmPassword.getText().toString().length() > 0) {
                    if (newPassword.getText().toString().equals(confirmPassword.getText().toString())) {
                        if (matchesRestrictions(newPassword.getText().toString())) {
                            changePassword();
                        } else {
                            displayMessage(R.string.wizard_norbero_change_password_error_new_password_not_allowed, false);
                        }
                    } else {
                        displayMessage(R.string.wizard_norbero_change_password_error_new_confirmation_mismatch, false);
                    }
                } else {
                    displayMessage(R.string.wizard_norbero_change_password_error_all_fields_mandatory, false);
                }
                break;
        }
    }

    private String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // Non-ASCII characters are encoded as '?'.
            digest.update(s.getBytes(Charset.forName("US-ASCII")));
            byte[] messageDigest = digest.digest();

            // Create Hex String
            BigInteger bi = new BigInteger(1, messageDigest);
            // The width is twice the digest length, giving "%032x" for MD5's 16 bytes, so leading
            // zero bytes still appear as '0' digits; signum 1 keeps the BigInteger non-negative.
            String hash = String.format("%0" + (messageDigest.length << 1)
                    + "x", bi);

            return hash;
        } catch (NoSuchAlgorithmException e) {
            Log.e("Error: no MD5 algorithm found");
            return null;
        }
    }

    private String hashPassword(String user, String password) {
        // Joins user, a fixed realm string and password with colons, the same shape as the HA1
        // value of HTTP digest authentication.
        String toHash = user + ":sip.intercom.example:" + password;
        return md5(toHash);
    }

    private void changePassword() {
        // Kept in a field because the success callback runs later and stores this plain value, not
        // its hash.
        password = newPassword.getText().toString();

        String serverUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("xmlrpc_server_url", "https://sip.intercom.example/xmlrpc.php");
        NorberoXmlRpcHelper xmlRpc = new NorberoXmlRpcHelper(serverUrl);
        xmlRpc.changeAccountHashPasswordAsync(new XmlRpcListenerBase() {
            @Override
            public void onAccountPasswordChanged(final String result) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the exact string OK counts as success; any other value is only
                        // logged and no dialog appears.
                        if ("OK".equals(result)) {
                            // Save new password
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WizardChangePassword.this);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(getString(R.string.outdoor_password_key), password);
                            editor.commit();

                            displayMessage(R.string.wizard_norbero_change_password_confirmation, true);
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
                        // A wrong old password is the only error shown to the user; every other
                        // error is only logged.
                        if ("ERROR_PASSWORD_DOESNT_MATCH".equals(result)) {
                            displayMessage(R.string.wizard_norbero_change_password_error_old_password_incorrect, false);
                        } else {
                            Log.e("Unexpected result: " + result);
                        }
                    }
                });
            }
        }, username, hashPassword(username, oldPassword.getText().toString()), hashPassword(username, newPassword.getText().toString()));
    }

    private boolean matchesRestrictions(String password) {
        // Requires a lowercase letter, an uppercase letter and a digit, and forbids the username
        // as a case-sensitive substring: "Secret9" passes, "secret9" fails, and "xuser1Y" fails
        // for username "user1".
        return password.matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9]).+$") && !password.contains(username);
    }

    /**
     * With returnOnOk true, OK sets result 1 and closes the activity; with false it only dismisses
     * the dialog and the form stays editable.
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
