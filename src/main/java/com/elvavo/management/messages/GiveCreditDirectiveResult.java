/*
 * Carries two double amounts from a credit grant, the balance after the grant and the amount
 * granted, as a mutable Serializable value with getters, setters and a labelled toString.
 */
package com.elvavo.management.messages;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

public class GiveCreditDirectiveResult implements Serializable {

	/**
	 * Changing this value makes Java deserialization reject instances that were serialized before
	 * the change.
	 */
	private static final long serialVersionUID = 4925577758864113432L;
	
	private double updatedCreditBalance;
	private double addedCreditBalance;
		
	/**
	 * Both parameters are double, so the compiler does not check the argument order (updated
	 * balance first, added amount second); a swapped call still compiles and silently mislabels
	 * the two values.
	 */
	public GiveCreditDirectiveResult(double updatedCreditBalance, double addedCreditBalance) {
		this.updatedCreditBalance = updatedCreditBalance;
		this.addedCreditBalance = addedCreditBalance;
	}

	/**
	 * @return the addedCreditBalance
	 */
	public double getAddedCreditBalance() {
		return addedCreditBalance;
	}

	/**
	 * @param addedCreditBalance the addedCreditBalance to set
	 */
	public void setAddedCreditBalance(double addedCreditBalance) {
		this.addedCreditBalance = addedCreditBalance;
	}

	/**
	 * @return the updatedCreditBalance
	 */
	public double getUpdatedCreditBalance() {
		return updatedCreditBalance;
	}

	/**
	 * @param updatedCreditBalance the updatedCreditBalance to set
	 */
	public void setUpdatedCreditBalance(double updatedCreditBalance) {
		this.updatedCreditBalance = updatedCreditBalance;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
		              .add("updatedCreditBalance", updatedCreditBalance)
		              .add("addedCreditBalance", addedCreditBalance)
		              .toString();
	}
}
