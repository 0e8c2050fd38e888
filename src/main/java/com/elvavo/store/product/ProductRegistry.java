/*
 * Keeps two in-memory maps: keyed items indexed by their key, and purchases indexed by name.
 */
package com.elvavo.store.product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductRegistry {

	private Map<String, Keyed> keyedItems = new HashMap<>();
	private Map<String, Purchase> products = new HashMap<>();

	/**
	 * The map key is the purchase name set by addProduct, so this matches on name.
	 */
	public Purchase find(String productId) {
		return products.get(productId);
	}

	/**
	 * Keeps names whose product id equals the argument. No match yields an empty list.
	 */
	public List<String> listNames(String currency) {
		List<String> result = new ArrayList<>();
		for (Purchase p : products.values()) {
			if (p.getProductId().equals(currency)) {
				result.add(p.getName());
			}
		}
		return result;
	}

	public void addKeyed(Keyed p) {
		keyedItems.put(p.getKey(), p);
	}

	/**
	 * A second purchase with the same name replaces the first.
	 */
	public void addProduct(Purchase p) {
		products.put(p.getName(), p);
	}
}
