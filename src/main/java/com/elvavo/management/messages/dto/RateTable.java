/*
 * Keys each SingleCountryRate by a country code string, and a version string labels the whole
 * table, so two tables can be told apart without comparing their maps.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Map;

import proguard.annotation.KeepPublicClassMembers;

/**
 * Call and SMS rates by country code, with the version of the table.
 */
@KeepPublicClassMembers
public class RateTable implements Serializable {

	private static final long serialVersionUID = 1296264994662593373L;

	private String version;
	/**
	 * get with a code that is not in the map returns null, so a country without a rate has to be
	 * handled by the caller.
	 */
	private Map<String, SingleCountryRate> rates;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Map<String, SingleCountryRate> getRates() {
		return rates;
	}

	public void setRates(Map<String, SingleCountryRate> rates) {
		this.rates = rates;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("version", version)
				.add("rates", rates)
				.toString();
	}
}
