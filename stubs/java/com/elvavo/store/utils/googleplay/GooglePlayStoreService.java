// Stand-in for the Google Play in-app billing service (can't be had: no billing library here).
// Its setup succeeds, but nobody pays, so it answers unpaid: purchases, inventory queries and
// consumes report a failed result (a Product2 whose isPaid() is true, which the callers read as a
// failure) and no purchase ever completes. Only a test's own call to setPaidForTest(true) makes
// it answer as if the store had charged.
package com.elvavo.store.utils.googleplay;

import android.app.Activity;
import android.content.Context;

import com.elvavo.store.StoreType;
import com.elvavo.store.product.Product2;
import com.elvavo.store.product.ProductRegistry;
import com.elvavo.store.product.Purchase;
import com.elvavo.store.utils.StoreService;

public class GooglePlayStoreService implements StoreService {
	// Billing response codes.
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final String ITEM_TYPE_INAPP = "inapp";

	private static boolean paid = false;

	private final ProductRegistry owned = new ProductRegistry();
	private boolean disposed = false;

	public GooglePlayStoreService(Context context, String publicKey) {
	}

	/**
	 * For tests only: true makes the stand-in answer as a store that charged.
	 */
	public static void setPaidForTest(boolean value) {
		paid = value;
	}

	private static Product2 result() {
		return paid ? new Product2(BILLING_RESPONSE_RESULT_OK, "OK", true)
				: new Product2(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.", false);
	}

	/**
	 * The callers use this to dispose of the service.
	 */
	@Override
	public void start() {
		disposed = true;
	}

	/**
	 * The activity, requestId and charge arguments are ignored, and the callback runs before
	 * purchase returns, with an empty signature. Google Play billing instead opens its purchase
	 * screen from the activity and answers only after the user acts, with signed purchase data.
	 */
	@Override
	public void purchase(Activity activity, String productId, int requestId, boolean charge,
			PurchaseCallback callback, String extra) {
		if (paid) {
			// The purchase data as the store returns it, unsigned.
			String receipt = "{\"productId\":\"" + productId + "\",\"developerPayload\":\"" + extra + "\",\"purchaseTime\":"
					+ System.currentTimeMillis() + "}";
			Purchase purchase = new Purchase(ITEM_TYPE_INAPP, productId, productId, extra, receipt, "");
			owned.addProduct(purchase);
			callback.onPurchased(result(), purchase);
		} else {
			callback.onPurchased(result(), null);
		}
	}

	@Override
	public void queryItem(Purchase p, ItemCallback callback) {
		callback.onItem(p, result());
	}

	/**
	 * Reports the setup result (done) at once; nothing is kept.
	 */
	@Override
	public void addListener(FailureCallback callback) {
		callback.onFailed(new Product2(BILLING_RESPONSE_RESULT_OK, "Setup successful.", true));
	}

	@Override
	public void addProductsListener(ProductsCallback callback) {
		callback.onProducts(result(), owned);
	}

	@Override
	public void removeListener(FailureCallback callback) {
	}

	/**
	 * The callers read this as "disposed".
	 */
	@Override
	public boolean isReady() {
		return disposed;
	}

	@Override
	public StoreType getStoreType() {
		return StoreType.GooglePlay;
	}
}
