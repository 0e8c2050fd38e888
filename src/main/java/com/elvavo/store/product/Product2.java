/*
 * Immutable product record with an id, a name and a free flag. isPaid is the negation of isFree,
 * and toString gives the simple class name plus the name.
 */
package com.elvavo.store.product;

public class Product2 {
	private final int productId;
	private final String name;
	private final boolean free;

	public Product2(int productId, String name, boolean free) {
		this.productId = productId;
		this.name = name;
		this.free = free;
	}

	public String getName() {
		return name;
	}

	public boolean isFree() {
		return free;
	}

	public boolean isPaid() {
		return !isFree();
	}

	@Override
	public String toString() {
		return Product2.class.getSimpleName() + ": " + getName();
	}

}
