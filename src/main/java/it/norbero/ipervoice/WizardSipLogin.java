/*
 * Shows the SIP login wizard layout and has no logic of its own.
 */
package it.norbero.ipervoice;

import android.app.Activity;
import android.os.Bundle;

import it.norbero.call2u.R;

public class WizardSipLogin extends Activity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wizard_sip_login);
    }
}
