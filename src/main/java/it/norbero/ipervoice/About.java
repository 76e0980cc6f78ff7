package it.norbero.ipervoice;

import android.app.Activity;
import android.os.Bundle;

import it.norbero.call2u.R;

/**
 * Screen that shows the about text.
 */
public class About extends Activity {
	/**
	 * No state and no listeners: the screen only shows its layout.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);
	}
}
