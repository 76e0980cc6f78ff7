/* Stand-in for the SIP library's billing helper: no store; answers unpaid unless a test marked an item paid. */
package org.linphone.purchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class InAppPurchaseHelper {
	private static volatile Purchasable paidForTest;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private InAppPurchaseListenerBase listener;

	public InAppPurchaseHelper(Activity activity, InAppPurchaseListenerBase listener) {
		this.listener = listener;
		post(new Runnable() {
			public void run() {
				if (InAppPurchaseHelper.this.listener != null) InAppPurchaseHelper.this.listener.onServiceAvailableForQueries();
			}
		});
	}

	// For tests only: the item every later answer treats as paid; null makes them unpaid again.
	public static void markPaidForTest(Purchasable item) {
		paidForTest = item;
	}

	public void getPurchasedItemsAsync() {
		final ArrayList<Purchasable> items = new ArrayList<Purchasable>();
		if (paidForTest != null) items.add(paidForTest);
		post(new Runnable() {
			public void run() {
				if (listener != null) listener.onPurchasedItemsQueryFinished(items);
			}
		});
	}

	public void purchaseItemAsync(String id, String user) {
		answerConfirmation();
	}

	public void parseAndVerifyPurchaseItemResultAsync(int requestCode, int resultCode, Intent data) {
		answerConfirmation();
	}

	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}

	private void answerConfirmation() {
		final boolean paid = paidForTest != null;
		post(new Runnable() {
			public void run() {
				if (listener != null) listener.onPurchasedItemConfirmationQueryFinished(paid);
			}
		});
	}

	private void post(Runnable r) {
		handler.post(r);
	}
}
