/*
 * Contract for objects that expose a string key, which ProductRegistry uses to index keyed items.
 */
package com.elvavo.store.product;

public interface Keyed {
	String getKey();
}
