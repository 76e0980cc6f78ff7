/* Stand-in for the SIP library's billing listener: empty callbacks to override. */
package org.linphone.purchase;

import java.util.ArrayList;

public class InAppPurchaseListenerBase {
	public void onServiceAvailableForQueries() {
	}

	public void onPurchasedItemsQueryFinished(ArrayList<Purchasable> items) {
	}

	public void onPurchasedItemConfirmationQueryFinished(boolean success) {
	}

	public void onError(String error) {
	}
}
