/*
 * An immutable holder. All six strings are final, set once in the constructor and exposed only
 * through getters, so a Purchase can be shared or stored without being copied.
 */
package com.elvavo.store.product;

/**
 * A purchase made in the store: the bought item (sku), the developer payload it was launched with
 * (the transaction id), and the store's receipt with its signature. ProductRegistry keeps it under
 * its name.
 */
public class Purchase {
	private final String productId;
	private final String name;
	private final String sku;
	private final String developerPayload;
	private final String receipt;
	private final String signature;

	public Purchase(String productId, String name, String sku, String developerPayload, String receipt,
			String signature) {
		this.productId = productId;
		this.name = name;
		this.sku = sku;
		this.developerPayload = developerPayload;
		this.receipt = receipt;
		this.signature = signature;
	}

	public String getProductId() {
		return productId;
	}

	public String getName() {
		return name;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getReceipt() {
		return receipt;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		// Shows only the sku, so the receipt, signature and developer payload stay out of log
		// output.
		return Purchase.class.getSimpleName() + ": " + getSku();
	}
}
