/*
 * A RESULT IQ that holds a typed payload in memory only; it inherits a null child element.
 */
package com.elvavo.channel.packet;

public class PayloadIQ<T> extends ElvavoBaseIQ {
	private final T payload;

	public PayloadIQ(T payload) {
		super();
		setType(Type.RESULT);
		this.payload = payload;
	}

	public T getPayload() {
		return payload;
	}
}
