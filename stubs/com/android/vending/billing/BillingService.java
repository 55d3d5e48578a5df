/* Stand-in for the store's billing service: there is no store here, so every purchase answers unpaid. */
package com.android.vending.billing;

public class BillingService {

	public interface PurchaseListener {
		void onPurchaseFinished(boolean paid);
	}

	public void purchase(String productId, PurchaseListener listener) {
		listener.onPurchaseFinished(isPaid(productId));
	}

	protected boolean isPaid(String productId) {
		return false;
	}
}
