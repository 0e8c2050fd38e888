/*
 * Contract for a store backend. It covers starting the service, buying and querying products,
 * registering failure and product listeners, and reporting readiness and the store type. Results
 * come back through the nested callback interfaces as Product2, Purchase and ProductRegistry
 * objects.
 */
package com.elvavo.store.utils;

import android.app.Activity;

import com.elvavo.store.StoreType;
import com.elvavo.store.product.ProductRegistry;
import com.elvavo.store.product.Product2;
import com.elvavo.store.product.Purchase;

import java.util.List;

public interface StoreService {
	interface FailureCallback {
		void onFailed(Product2 product);
	}

	interface ItemCallback {
		void onItem(Purchase purchase, Product2 product);
	}

	interface ProductListCallback {
		void onListed(List<Purchase> ownedPurchases, List<Product2> products);
	}

	interface ProductsCallback {
		void onProducts(Product2 product, ProductRegistry productRegistry);
	}

	interface PurchaseCallback {
		void onPurchased(Product2 product, Purchase purchase);
	}

	void start();

	void purchase(Activity activity, String productId, int requestId,
			boolean charge, PurchaseCallback callback, String extra);

	void queryItem(Purchase p, ItemCallback callback);

	void addListener(FailureCallback callback);

	void addProductsListener(ProductsCallback callback);

	void removeListener(FailureCallback callback);

	boolean isReady();

	StoreType getStoreType();
}
