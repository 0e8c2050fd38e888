/*
 * Keeps off-net call and SMS charging rates and currency exchange rates in the local database,
 * refreshes them from the server, and turns them into display prices and call charges. An update
 * runs on one worker thread: UpdateRateTableTask sends a GetRatesQuery and polls until
 * UpdateResponseListener reports back. handleResponse replaces stale records, stores ETags and
 * origin country, clears the per-country cache and rebuilds it. Readers share static state: the
 * three table headers loaded by reloadRateTables and rateCache keyed by country and type. Lookups
 * by phone number go through findMatchingRates, which resolves a region, rewrites the number in
 * "+" form and ranks rows by prefix match length; getRateParams and calculateCharge turn the top
 * row into a charge.
 */
package com.elvavo.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.ElvavoChannel;
import com.elvavo.channel.packet.ElvavoBaseIQ;
import com.elvavo.connect.impl.ElvavoConnectImpl;
import com.elvavo.connect.object.PacketListener;
import com.elvavo.database.DatabaseFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.RecordManager;
import com.elvavo.database.ShatelChargingRateDb;
import com.elvavo.database.ShatelChargingRateInfoDb;
import com.elvavo.database.ShatelExchangeRateDb;
import com.elvavo.database.ShatelExchangeRateInfoDb;
import com.elvavo.database.ShatelRateTableDb;
import com.elvavo.database.CountryTable;
import com.elvavo.management.messages.ChargingRates;
import com.elvavo.management.messages.ChargingRatesInfo;
import com.elvavo.management.messages.ExchangeRates;
import com.elvavo.management.messages.ExchangeRatesInfo;
import com.elvavo.management.messages.GetRatesQuery;
import com.elvavo.management.messages.GetRatesRequest;
import com.elvavo.management.messages.GetRatesResponse;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.type.ElvavoError;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RateTableManager {
	private static final String LOG_TAG = RateTableManager.class.getSimpleName();

	/**
	 * Header records of the loaded tables; the server ID of each header is the key that links it
	 * to its info rows. They stay null until the database holds a table of that type, are filled
	 * lazily by reloadRateTables and are all re-read after each committed update.
	 */
	private static ShatelChargingRateDb offnetCallRate = null;
	private static ShatelChargingRateDb smsRate = null;
	private static ShatelExchangeRateDb exchangeRate = null;

	/**
	 * Formatted entries per destination, keyed "<country>_<TYPE>", e.g. "TR_SMS". Only lookups
	 * made with a country code are cached; the all-destinations list is rebuilt on every call.
	 * Cleared after each committed update and then refilled for every country.
	 */
	private static Hashtable<String, List<ChargingRateEntry>> rateCache = new Hashtable<String, List<ChargingRateEntry>>();

	/**
	 * Created on the first update request; having a single thread makes queued update tasks run
	 * one after another in submit order.
	 */
	private static ExecutorService executor = null;
	/**
	 * Set by an update task for the span of its request, wait and database work, and read by
	 * isUpdating on other threads.
	 */
	private static boolean updating = false;

	//Code version for current database structure
	private static String codeVersion = "1";

	/**
	 * Get a {@link ChargingRateEntry} list of all destinations
	 * <p>
	 * <li>Rates entries in a list are formatted in currency + measurement unit
	 * per call</li><li>value of measurement unit is stored in list of
	 * {@link ChargingRateEntry}#getFormattedRates()</li>
	 *
	 * @param rateType
	 *            {@link ChargingRateType}
	 * @return
	 */
	public static List<ChargingRateEntry> getChargingRates(
			ChargingRateType rateType) {
		// A null country skips the cache, and queryRatesByCountry then returns every row of the
		// table, ordered by destination country and then name.
		return getChargingRates(null, rateType, false);
	}

	/**
	 * Get a {@link ChargingRateEntry} list for a destination country
	 * <p>
	 * <li>Rates entries in a list are formatted in currency + measurement unit
	 * per call</li><li>Rates in a list of entry are formatted in user preferred
	 * currency + exchanged currencies</li>
	 *
	 * @param countryCode
	 *            country code for destination e.g. {@code TR}
	 * @param rateType
	 *            {@link ChargingRateType}
	 * @param forceReload
	 *            true to force reload from database
	 * @return
	 */
	public static List<ChargingRateEntry> getChargingRates(String countryCode,
			ChargingRateType rateType, boolean forceReload) {
		// Returned empty when rateType is null or when no table of that type has been loaded.
		List<ChargingRateEntry> items = new ArrayList<ChargingRateEntry>();

		if (rateType != null) {
			// Reads only the headers still null, so once they are loaded later calls do not touch
			// the header tables.
			reloadRateTables(false);
			String cacheKey = null;

			if (!TextUtils.isEmpty(countryCode)) {
				// The key keeps the caller's spelling of the code, so "tr_SMS" and "TR_SMS" are
				// separate entries even though both query the same rows.
				cacheKey = countryCode + "_" + rateType.name();
			}

			// A forced reload, a null key or a miss goes to the database; a hit hands back the
			// cached list object itself, which all callers then share.
			if (forceReload || cacheKey == null
					|| !rateCache.containsKey(cacheKey)) {
				String chatId = null;

				// Picks the server ID of the header for this type; the info rows of that table
				// carry the same ID.
				switch (rateType) {
				case OFFNET_CALL:
					if (offnetCallRate != null) {
						chatId = offnetCallRate.getServerId();
					}

					break;

				case SMS:
					if (smsRate != null) {
						chatId = smsRate.getServerId();
					}

					break;

				default:
					break;
				}

				// With no loaded header nothing is cached, so a later call tries the database
				// again, for example after an update has stored a table.
				if (!TextUtils.isEmpty(chatId)) {
					List<ShatelChargingRateInfoDb> rateInfoDbs = queryRatesByCountry(
							chatId, countryCode);

					if (rateInfoDbs != null && rateInfoDbs.size() > 0) {
						for (ShatelChargingRateInfoDb rateInfo : rateInfoDbs) {
							String[] rates = null;

							// Blocked rows still become entries, with an empty rates array, so the
							// destination stays listed.
							if (!rateInfo.isBlocked()) {
								rates = buildRateUnits(rateInfo, rateType);
							}

							if (rates == null) {
								rates = new String[] {};
							}

							ChargingRateEntry item = new ChargingRateEntry(
									rateInfo.getName(), rates, rateType,
									rateInfo);
							items.add(item);
						}
					}

					// An empty result is cached too, so a country without rows keeps returning an
					// empty list until a forced reload or a cleared cache.
					if (!TextUtils.isEmpty(cacheKey)) {
						rateCache.put(cacheKey, items);
					}
				}
			} else {
				// Cache hit: the stored list replaces the new empty one.
				items = rateCache.get(cacheKey);
			}
		}

		return items;
	}

	/**
	 * Resolve and adjust if needed for country code from phone number
	 *
	 * @param phoneNumber
	 *            phone number in E.164 format
	 * @param defaultRegionCode
	 *            used when number is parsed from another source
	 * @return
	 */
	public static String[] resolveCountryCodes(String phoneNumber,
			String defaultRegionCode) {
		// Returns {country code, call code}. The call code is either the literal start of the
		// number, with its "+", or the region's dialing code as digits only.
		String resolvedCountryCode = defaultRegionCode;
		String resolvedCallCodeLen = null;

		// Only CANADA is defined, so this matches "+1" numbers whose next three digits are in its
		// list: "+19055551234" gives {"CA", "+1905"}, the first five characters.
		Country country = Country.fromPhoneNumber(phoneNumber);

		if (country != null) {
			resolvedCountryCode = country.getCountryCode();
			resolvedCallCodeLen = phoneNumber.substring(0,
					country.getCallCodeLength());
		} else {
			// With no pattern match, a default region that has a Country entry is swapped for its
			// root when the number misses its pattern, e.g. default "CA" with "+12125551234" gives
			// "US". Any other default region stays as given.
			if (!TextUtils.isEmpty(defaultRegionCode)) {
				Country[] list = Country.values();

				for (Country c : list) {
					if (defaultRegionCode.equalsIgnoreCase(c.getCountryCode())) {
						if (!c.isMatched(phoneNumber)) {
							resolvedCountryCode = c.getRootCountryCode();
						} else {
							resolvedCountryCode = defaultRegionCode;
						}

						break;
					}
				}

				// For "US" the library gives 1, so the call code becomes "1" without a "+".
				resolvedCallCodeLen = String.valueOf(PhoneNumberUtil
						.getInstance().getCountryCodeForRegion(
								resolvedCountryCode));
			}
		}

		// An empty default region with no pattern match gives the default as passed plus a null
		// call code.
		return new String[] { resolvedCountryCode, resolvedCallCodeLen };
	}

	/**
	 * Return country code that it might shared same rate table
	 *
	 * @param countryCode
	 * @return
	 */
	public static String getRootCountryCode(String countryCode) {
		// Only "CA" maps to another code ("US"); every other code, null included, comes back
		// unchanged, which is what ends the root walk in findMatchingRates.
		Country country = Country.fromCountryCode(countryCode);
		if (country != null) {
			return country.getRootCountryCode();
		}

		return countryCode;
	}

	/**
	 * Return rate parameters for first matched for given b-number
	 * {@link ShatelChargingRateInfoDb}
	 *
	 * @param phoneNumber
	 *            phone number in E.164 format
	 * @param rateType
	 *            {@link ChargingRateType}
	 * @return an array of float with following order
	 *         <li>index 0 for charging rate
	 *         <li>index 1 for connection fee
	 *         <li>index 2 for charging period
	 */
	public static float[] getRateParams(String phoneNumber,
			ChargingRateType rateType) {
		// Returned as they are when no row matches: a price of -1 makes calculateCharge return 0,
		// and a period of 1 bills per second.
		float pricePerUnit = -1;
		float connectionFee = 0;
		float periodInSeconds = 1;

		// Rows are ordered by match length, so element 0 is the longest match.
		List<ShatelChargingRateInfoDb> items = findMatchingRates(phoneNumber,
				null, rateType);
		if (items != null && items.size() > 0) {
			ShatelChargingRateInfoDb rate = items.get(0);

			// Same unit fallback as buildRateUnits: a row without its own unit counts per "min"
			// for calls and per "sms" for messages.
			String unitFromType = null;
			switch (rateType) {
			case OFFNET_CALL:
				unitFromType = "min";
				break;

			case SMS:
				unitFromType = "sms";
				break;

			default:
				break;
			}

			String rateUnit = rate.getRateUnit();
			if (TextUtils.isEmpty(rateUnit)) {
				rateUnit = unitFromType;
			}

			connectionFee = rate.getConnectionFee();
			pricePerUnit = rate.getRate();

			// Only off-net calls priced per "min", compared without case, switch to 60-second
			// periods; SMS and any other unit keep a period of 1, so duration is charged unit by
			// unit.
			if (rateType == ChargingRateType.OFFNET_CALL
					&& "min".equalsIgnoreCase(rateUnit)) {
				periodInSeconds = 60;
			}
		}

		return new float[] { pricePerUnit, connectionFee, periodInSeconds };
	}

	/**
	 * Calculate charge
	 *
	 * @param params
	 *            an array of float with following order
	 *            <li>index 0 for charging rate
	 *            <li>index 1 for connection fee
	 *            <li>index 2 for charging period
	 * @param duration
	 *            in seconds
	 * @return
	 */
	public static float calculateCharge(float[] params, long duration) {
		// Missing elements keep these values: price 0, which makes the charge 0, no fee, and a
		// period of 1.
		float pricePerUnit = 0;
		float connectionFee = 0;
		float periodInSeconds = 1;

		if (params != null) {
			if (params.length >= 1)
				pricePerUnit = params[0];

			if (params.length >= 2)
				connectionFee = params[1];

			if (params.length >= 3)
				periodInSeconds = params[2];
		}

		return calculateCharge(pricePerUnit, connectionFee, periodInSeconds,
				duration);
	}

	/**
	 * Calculate charge
	 *
	 * @param pricePerUnit
	 *            charging rate
	 * @param connectionFee
	 *            connection fee
	 * @param periodInSeconds
	 *            charging period
	 * @param duration
	 *            in seconds
	 * @return
	 */
	public static float calculateCharge(float pricePerUnit,
			float connectionFee, float periodInSeconds, long duration) {
		// A price or duration of zero or less yields 0, and the connection fee is then not charged
		// either.
		if (pricePerUnit > 0 && duration > 0) {
			long durationUsed = duration;

			if (periodInSeconds > 0) {
				// Rounds up to whole periods: 61 s at 60-second periods is ceil(1.0167) = 2 units,
				// so with a price of 0.10 and a fee of 0.05 the charge is 0.05 + 0.10 × 2 = 0.25.
				// A period of zero or less bills the raw seconds.
				durationUsed = (int) Math.ceil(duration / periodInSeconds);
			}

			return connectionFee + (pricePerUnit * durationUsed);
		}

		return 0;
	}

	/**
	 * Check if ETags, origin country or code version differ from saved copy
	 *
	 * @return true if rate table needs to be updated
	 */
	public static boolean needsRateTableUpdate() {
		// Reads the ETags and origin country held in settings; isSameEtags and isSameCountry
		// compare them with the saved rate table record, treating null as "".
		String chargingRateEtag = ElvavoDatabase.shatelRateSettings.chargingRateEtag
				.getValue();
		String exchangeRateEtag = ElvavoDatabase.shatelRateSettings.exchangeRateEtag
				.getValue();
		String originCountryCode = ElvavoDatabase.shatelRateSettings.originCountryCode
				.getValue();

		boolean isSameEtags = isSameEtags(chargingRateEtag, exchangeRateEtag);
		boolean isSameCountry = isSameCountry(originCountryCode);
		boolean isSameCodeVersion = isSameCodeVersion();

		// Any mismatch means an update is needed; with no saved rate table record both comparisons
		// fail, so a first run always asks for one.
		return !isSameCodeVersion || !isSameEtags || !isSameCountry;
	}

	/**
	 * Check if origin country changed
	 *
	 * @param prevOriginCountryCode
	 * @return
	 */
	public static boolean isSameCountry(String prevOriginCountryCode) {
		// Null is compared as "", so it matches a saved empty code but never a missing record.
		if (prevOriginCountryCode == null) {
			prevOriginCountryCode = "";
		}

		ShatelRateTableDb rateDb = loadRateTable();
		// False when no rate table record has been saved yet.
		return rateDb != null
				&& prevOriginCountryCode.equals(rateDb.getOriginCountryCode());
	}

	/**
	 * Check if ETag for rate table changed compare to saved copy
	 *
	 * @param prevChargingETag
	 * @param prevExchangeETag
	 * @return
	 */
	public static boolean isSameEtags(String prevChargingETag,
			String prevExchangeETag) {
		// Null ETags are compared as "", the value saveEtags stores for empty server ETags.
		if (prevChargingETag == null) {
			prevChargingETag = "";
		}

		if (prevExchangeETag == null) {
			prevExchangeETag = "";
		}

		ShatelRateTableDb rateDb = loadRateTable();

		// Both ETags must match the saved record; either one differing, or no record, gives false.
		return rateDb != null && prevChargingETag.equals(rateDb.getChargingRateEtag())
				&& prevExchangeETag.equals(rateDb.getExchangeRateEtag());
	}

	/**
	 * Check if saved code version matches current code version
	 *
	 * @return true if saved code version equals current one
	 */
	public static boolean isSameCodeVersion() {
		String codeVersion = ElvavoDatabase.shatelRateSettings.codeVersion
				.getValue();
		// A setting that was never written is null and never equals the current version, so a
		// fresh install reads as out of date.
		return RateTableManager.codeVersion.equals(codeVersion);
	}

	/**
	 * Check if running update
	 *
	 * @return true if running update
	 */
	public static boolean isUpdating() {
		// Plain read of the flag the worker thread sets; it can change right after this returns.
		return updating;
	}

	/**
	 * Get country code from provision SBC information
	 *
	 * @param provisionalInfo
	 *            {@link MUMSApplicationProvisionalInformation}
	 * @return
	 */
	public static String getResourceCountry(
			MUMSApplicationProvisionalInformation provisionalInfo) {
		// Stays null when the argument is null, when there are no SBC allocations, or when none
		// carries the resource-country attribute.
		String resCountry = null;

		if (provisionalInfo != null) {
			// The allocations come from provision settings; the argument itself is only checked
			// for null.
			List<MUMSInstanceAllocation> sIAList = ElvavoDatabase.provisionSettings
					.getAllocations(MUMSInstanceAllocation.Type.SBC);

			if (sIAList.size() > 0) {
				Iterator<?> sIAIt = sIAList.iterator();
				while (sIAIt.hasNext()) {
					MUMSInstanceAllocation sIA = (MUMSInstanceAllocation) sIAIt
							.next();

					List<MUMSAttribute> sIAtrList = sIA.getAttributes();

					Iterator<MUMSAttribute> sIAtrListIt = sIAtrList.iterator();
					while (sIAtrListIt.hasNext()) {
						MUMSAttribute attribute = sIAtrListIt
								.next();

						// The break below ends only the attribute loop; the outer loop goes on to
						// later allocations, where a matching attribute replaces the value found
						// so far.
						if (RateTableManager.AttributeKey.RESOURCE_COUNTRY
								.getName().equals(attribute.getName())) {
							resCountry = attribute.getValue();

							if (!TextUtils.isEmpty(resCountry)) {
								break;
							}
						}

						// Because resCountry carries over between allocations, once it is set each
						// later allocation is examined only at its first attribute.
						if (!TextUtils.isEmpty(resCountry)) {
							break;
						}
					}
				}
			} else {
				ElvavoLog.info(LOG_TAG, "SBC Info not found");
			}
		} else {
			ElvavoLog.info(LOG_TAG, "provisionalInfo not found");
		}

		return resCountry;
	}

	/**
	 * Get origin country code of the saved rate table
	 *
	 * @return
	 */
	public static String getLocalCountry() {
		String localCountry = null;

		// Null when no rate table record has been saved; isSameCountry relies on the same record.
		ShatelRateTableDb rateDb = loadRateTable();
		if (rateDb != null) {
			localCountry = rateDb.getOriginCountryCode();
		}

		return localCountry;
	}

	/**
	 * Format price
	 *
	 * @param rate
	 * @param currencyCode
	 * @param confined
	 * @param precision 
	 * @return
	 */
	public static String formatPrice(float rate, int currencyCode,
			boolean confined, int precision) {
		// Negative precision is treated as 0, which gives a whole-number pattern.
		if (precision < 0) {
			precision = 0;
		}

		// Precision 4 gives "0.####" when confined, dropping trailing zeros, or "0.0000"
		// otherwise; precision 0 gives "0".
		String pattern = "0";
		if (precision > 0) {
			pattern += ".";

			for (int i = 0; i < precision; i++) {
				pattern += (confined ? "#" : "0");
			}
		}

		DecimalFormat df = new DecimalFormat(pattern);
		// FLOOR cuts extra digits instead of rounding, so 0.12349 at four places prints "0.1234"
		// and a price is never shown higher than stored.
		df.setRoundingMode(RoundingMode.FLOOR);

		// An unknown code falls back to US, so currency is never null here.
		Currency currency = Currency.fromCurrencyCode(currencyCode);
		String currencyISO = currency.currencyISO;
		String displayFormatInNormal = currency.displayFormatInNormal;
		String displayFormatInFractional = currency.displayFormatInFractional;

		String result = null;

		// Going through Float.toString keeps the float's short decimal form: 0.7f widened directly
		// is 0.699999988..., which FLOOR at four places would print as 0.6999, while this route
		// gives 0.7.
		double amount = Double.parseDouble(Float.toString(rate));

		// Fallback to Cents
		if (ElvavoDatabase.appConfigSettings.allowCentsCurrencyFormat.getBoolean(true) && !TextUtils.isEmpty(displayFormatInFractional) &&
				amount > 0 && amount < 1) {
			// Amounts strictly between 0 and 1 are shown in the fractional unit when cents are
			// allowed and a fractional format exists: 0.05 in US becomes 5 and prints as "US 5 ¢".
			// The formats take the currency name first and the amount second.
			amount = amount * 100;

			result = String.format(displayFormatInFractional, currencyISO,
					df.format(amount));
		} else {
			// Whole amounts, zero, and currencies without a fractional format use the normal
			// format, e.g. 2.5 in US prints "US$ 2.5".
			result = String.format(displayFormatInNormal, currencyISO,
					df.format(amount));
		}

		return result;
	}

	/**
	 * Format price to list
	 *
	 * @param rate
	 * @param currencyCode
	 * @param useCurrencySettings
	 * @param precision
	 * @return
	 */
	public static String[] formatPrices(float rate, int currencyCode,
			boolean useCurrencySettings, int precision) {
		// Makes sure the exchange header is loaded, since its server ID selects the exchange rows.
		reloadRateTables(false);

		List<ShatelExchangeRateInfoDb> exchangeRateList = null;

		if (exchangeRate != null) {
			// Only rows that convert from the given currency are fetched; with no exchange header
			// the list stays null and only the home price is returned.
			exchangeRateList = queryExchangeRateInfos(exchangeRate.getServerId(),
					currencyCode);
		}

		return formatPrices(rate, currencyCode, exchangeRateList,
				useCurrencySettings, precision);
	}

	/**
	 * Format price to list
	 *
	 * @param rate
	 * @param currencyCode
	 * @param exchangeRateList
	 * @param useCurrencySettings
	 * @param precision 
	 * @return
	 */
	public static String[] formatPrices(float rate, int currencyCode,
			List<ShatelExchangeRateInfoDb> exchangeRateList,
			boolean useCurrencySettings, int precision) {
		List<String> result = new ArrayList<String>();

		// Negative rates are shown as 0.
		if (rate < 0)
			rate = 0;

		// Format in user preferred currency
		String homeCurrencyFormat = formatPrice(rate, currencyCode,
				useCurrencySettings, precision);
		// Element 0 is always the home-currency text; converted texts follow in the order the rows
		// were queried.
		result.add(homeCurrencyFormat);

		if (exchangeRateList != null) {
			// Read once per call instead of once per exchange row.
			boolean allowCentsCurrencyFormat = ElvavoDatabase.appConfigSettings.allowCentsCurrencyFormat.getBoolean(true);

			for (ShatelExchangeRateInfoDb exchangeRateInfo : exchangeRateList) {
				float exchangeRate = exchangeRateInfo.getRate();

				// Converted amount is the exchange rate times the price: 0.10 at a rate of 3.7
				// gives 0.37, which a cent format shows as 37.
				float rate2 = exchangeRate * rate;
				String displayFormatInDollar = null;

				// Fallback to Cents
				if (allowCentsCurrencyFormat && !TextUtils.isEmpty(exchangeRateInfo.getDisplayFormatInCent()) &&
						rate2 > 0 && rate2 < 1) {
					rate2 = rate2 * 100;
					displayFormatInDollar = exchangeRateInfo.getDisplayFormatInCent();
				} else if (!TextUtils.isEmpty(exchangeRateInfo
						.getDisplayFormatInDollar())) {
					displayFormatInDollar = exchangeRateInfo
							.getDisplayFormatInDollar();
				}

				String pattern = null;

				// The server's format string gets the single float argument; a format that
				// String.format rejects leaves pattern null and falls through to the built-in
				// formatting.
				try {
					if (!TextUtils.isEmpty(displayFormatInDollar)) {
						pattern = String.format(displayFormatInDollar, rate2);
					}
				} catch (Exception e) {
				}

				// Format in system preferred currency on-the-fly
				if (pattern == null) {
					// The fallback formats the unscaled amount with the Currency entry for the
					// target code, which is US for an unknown code; formatPrice then applies its
					// own cent rule.
					pattern = formatPrice(exchangeRate * rate,
							exchangeRateInfo.getToCurrency(),
							useCurrencySettings, precision);
				}

				// Empty texts are dropped, so the array can be shorter than one entry per exchange
				// row plus one.
				if (!TextUtils.isEmpty(pattern)) {
					result.add(pattern);
				}
			}
		}

		String[] rates = result.toArray(new String[result.size()]);

		return rates;
	}

	/**
	 * Builds the display strings for one rate row: the price in the user's credit currency plus
	 * each exchange conversion, at four places with trailing zeros dropped, each followed by "/"
	 * and the unit. A row without a unit takes "min" for calls or "sms" for messages.
	 */
	private static String[] buildRateUnits(
			ShatelChargingRateInfoDb rateInfoDb, ChargingRateType rateType) {
		String[] rates = null;

		String unitFromType = null;
		switch (rateType) {
		case OFFNET_CALL:
			unitFromType = "min";
			break;

		case SMS:
			unitFromType = "sms";
			break;

		default:
			break;
		}

		if (rateInfoDb != null) {
			String rateUnit = rateInfoDb.getRateUnit();
			if (TextUtils.isEmpty(rateUnit)) {
				rateUnit = unitFromType;
			}

			float rate = rateInfoDb.getRate();

			int currencyCode = ElvavoDatabase.creditSettings.creditCurrencyCode
					.getInt();

			// Reads the exchange rows for the credit currency on every call, so one country's list
			// costs one exchange query per row.
			rates = formatPrices(rate, currencyCode, true, 4);

			if (rates != null) {
				for (int i = 0; i < rates.length; i++) {
					if (!TextUtils.isEmpty(rates[i])) {
						// e.g. "US$ 1.25" becomes "US$ 1.25/min", and "US 5 ¢" becomes "US 5
						// ¢/sms".
						rates[i] = String.format("%s/%s", rates[i], rateUnit);
					}
				}
			}
		}

		if (rates == null) {
			rates = new String[] {};
		}

		return rates;
	}

	/**
	 * Update {@link ShatelRateTableDb} (downloading) via GetRatesRequest - GetRatesResponse
	 *
	 * @param context		Context used to broadcast the update notification
	 *
	 */
	public static void updateRateTable(Context context)
	{
		// Without save, the queued task only contacts the server when needsRateTableUpdate reports
		// a change.
		updateRateTable(context, false);
	}

	/**
	 * With save true the task sends the request even when nothing looks stale, and writes the raw
	 * response text to a file. Nothing is queued while no user is logged in.
	 */
	public static void updateRateTable(Context context, boolean save)
	{
		//check if user is login already
		if(!TextUtils.isEmpty(ElvavoDatabase.userSettings.currentUser.getValue()))
		{
			if(executor == null)
			{
				// Created once; every later request goes to the same single worker.
				executor = Executors.newSingleThreadExecutor();
			}

			// Each call queues a new task, and each task checks needsRateTableUpdate only when it
			// starts, so a task queued behind a successful update usually finds nothing to do.
			executor.submit(new UpdateRateTableTask(context, save));
		}
	}

	/**
	 * Runs one update: gathers the currency country, home region, origin country from the SBC
	 * allocation and previous origin, then sends GetRatesQuery. The listener it registers calls
	 * handleResponse on the thread that delivers the packet, and the done flag links that thread
	 * to the waiting worker.
	 */
	private static class UpdateRateTableTask implements Runnable
	{
		private Context context;
		/**
		 * Volatile because the listener writes it from the delivering thread while run polls it on
		 * the worker.
		 */
		private volatile boolean done = false;
		private boolean saveResponse;

		/**
		 * Origin country of this request, kept for handleResponse to compare against and for
		 * saveEtags to store.
		 */
		private String originCountryCode;

		public UpdateRateTableTask(Context context, boolean saveResponse)
		{
			this.context = context;
			this.saveResponse = saveResponse;
		}

		@Override
		public void run()
		{
			// An unset code (-1) or an unknown one falls back to US.
			Currency fromCurrency = Currency.fromCurrencyCode(ElvavoDatabase.creditSettings.
					creditCurrencyCode.getInt(-1));

			ElvavoLog.debug(LOG_TAG, "fromCurrencyCountryCode " + fromCurrency.name() + ":" + fromCurrency.getCountryCode());

			String fromCurrencyCountryCode = fromCurrency.getCountryCode();
			String homeCountryCode = ElvavoDatabase.userSettings.getUserRegionCode();
			String originCountryCode = RateTableManager.getResourceCountry(ElvavoDatabase.provisionSettings.getProvision());
			// Previous origin comes from the saved rate table record; null before the first
			// successful save.
			String prevOriginCountryCode = RateTableManager.getLocalCountry();

			// Without an origin country from the SBC allocation the task ends at once and does not
			// touch updating.
			if (!TextUtils.isEmpty(fromCurrencyCountryCode) &&
					!TextUtils.isEmpty(originCountryCode)) {
				if (saveResponse || needsRateTableUpdate()) {
					ElvavoLog.info(LOG_TAG, "UpdateRateTableTask Start");
					// run declares a local with the same name, so this copies it into the field
					// that the callbacks read.
					this.originCountryCode = originCountryCode;

					updating = true;

					ElvavoConnectImpl elvavoConnect = null;
					try {
						// A failure to get the connection is treated the same as having none.
						elvavoConnect = ElvavoConnectImpl.getInstance();
					} catch (Exception e) {
					}

					if (elvavoConnect != null) {
						if (elvavoConnect.isConnected()) {
							// jid of current user
							String jid = ElvavoDatabase.userSettings.currentUser.getValue();

							// normalize carrier name from jid
							String carrier = ElvavoStringUtils
									.normalizeCarrierName(jid);

							// Both the logged-in user's jid and the carrier name taken from it
							// must be non-null to build the request.
							if (jid != null && carrier != null) {
								GetRatesRequest getRatesRequest = new GetRatesRequest();

								getRatesRequest.setCarrierName(carrier);

								if (!TextUtils.isEmpty(homeCountryCode)) {
									getRatesRequest.setHomeCountryCode(homeCountryCode);
								}

								// On a first request, with no saved origin, the current origin is
								// also sent as the previous one.
								if (!TextUtils.isEmpty(prevOriginCountryCode)) {
									getRatesRequest.
											setPrevOriginCountryCode(prevOriginCountryCode);
								} else {
									getRatesRequest.setPrevOriginCountryCode(originCountryCode);
								}

								getRatesRequest.setOriginCountryCode(originCountryCode);
								getRatesRequest.setFromCurrencyCountryCode(fromCurrencyCountryCode);

								ElvavoLog.info(LOG_TAG, "originCountryCode:" + originCountryCode);
								ElvavoLog.info(LOG_TAG, "prevOriginCountryCode:" + prevOriginCountryCode);
								ElvavoLog.info(LOG_TAG, "homeCountryCode:" + homeCountryCode);

								// send request and wait for the response
								ElvavoChannel elvavoChannel = elvavoConnect.getChannel();
								if (elvavoChannel != null) {
									// Any result other than NO_ERROR means the request was not
									// sent, so done is set and the wait below ends at once.
									if (elvavoChannel.sendIQ(new GetRatesQuery(getRatesRequest), new UpdateResponseListener()) != ElvavoError.NO_ERROR.code()) {
										done = true;
									}
									ElvavoLog.info(LOG_TAG, "Update Request Sent");

									// Holds the worker thread, polling every 100 ms, until either
									// listener callback sets done, or at once when the request was
									// not sent. onPacketFrom sets it only after handleResponse ends,
									// so updating stays true through the database work.
									while (!done) {
										try {
											Thread.sleep(100);
										} catch (Exception e) {
											ElvavoLog.error(LOG_TAG, e.toString(), e);
										}
									}
								} else {
									ElvavoLog.info(LOG_TAG, "ElvavoChannel is null");
								}
							} else {
								ElvavoLog.info(LOG_TAG, "jid/carrier is null?");
							}
						} else {
							ElvavoLog.info(LOG_TAG, "elvavoConnect is not connected");
						}
					} else {
						ElvavoLog.info(LOG_TAG, "elvavoConnect is null");
					}

					// Cleared on every path that set it, after the send attempt and any wait are
					// over.
					updating = false;
					ElvavoLog.info(LOG_TAG, "UpdateRateTableTask End");
				}
			}
		}

		/**
		 * A table is kept only when a record was saved before, the code version and origin country
		 * match, and the server ETag equals the saved one; otherwise its rows are replaced. All
		 * changes are tracked in one RecordManager and committed together by saveAll; after that
		 * the cache is cleared and refilled and a broadcast is sent.
		 */
		private void handleResponse(GetRatesResponse getRatesResponse)
		{
			if (getRatesResponse != null)
			{
				// Compares the saved origin with this request's origin before saveEtags overwrites
				// the record.
				boolean isSameCountry = isSameCountry(originCountryCode);
				boolean isSameCodeVersion = isSameCodeVersion();

				ElvavoLog.info(LOG_TAG, "isSameCountryVersion:" + isSameCountry);
				ElvavoLog.info(LOG_TAG, "isSameCodeVersion:" + isSameCodeVersion);

				RecordManager recordManager = new RecordManager();

				ShatelRateTableDb rateTableDb = loadRateTable();
				if (rateTableDb != null)
				{
					//Saved at least once
					ElvavoLog.info(LOG_TAG, "Local ChargingRateEtag():" + rateTableDb.getChargingRateEtag());
				}
				else
				{
					//Never saved before
					ElvavoLog.info(LOG_TAG, "Local ChargingRateEtag():x");
				}

				ElvavoLog.info(LOG_TAG, "Server ChargingRateEtag():" + getRatesResponse.getChargingRateEtag());

				// Raw response text goes to a timestamped file in the external storage root; any
				// failure is only logged and processing goes on.
				if (saveResponse)
				{
					ElvavoLog.info(LOG_TAG, "Save Response");
					BufferedWriter writer = null;
					try
					{
						File sdcard = Environment.getExternalStorageDirectory();
						File file = new File(sdcard, "Rate_Table_" + System.currentTimeMillis() + ".txt");

						writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
						writer.write(getRatesResponse.getResponseText());

						ElvavoLog.info(LOG_TAG, "Save Response Success " + file.getPath());
					}
					catch (Exception e)
					{
						ElvavoLog.info(LOG_TAG, "Save Response Failure " + e.toString());
					}

					// Closed in its own try so that a close failure cannot stop the update.
					if (writer != null)
					{
						try
						{
							writer.close();
						}
						catch (Exception e)
						{
							ElvavoLog.error(LOG_TAG, e.toString(), e);
						}
					}
				}

				// Becomes true when either table is rewritten; when both are up to date it stays
				// false, and nothing is committed, reloaded or broadcast.
				boolean saveSuccess = false;

				// Checking and processing ChargingRates
				if (rateTableDb != null &&
						isSameCodeVersion &&
						isSameCountry &&
						getRatesResponse.getChargingRateEtag().equals(rateTableDb.getChargingRateEtag()))
				{
					ElvavoLog.info(LOG_TAG, "ChargingRate is up-to-date");
				}
				else if (getRatesResponse.getChargingRates() != null)
				{
					// delete old charging rate infos
					ShatelChargingRateDb rateDb = loadChargingRateTable(ChargingRateType.OFFNET_CALL);
					// Old info rows of both types are deleted by header server ID before the new
					// ones are tracked; saveChargingRate reuses and overwrites the header records
					// themselves.
					if (rateDb != null)
					{
						deleteChargingRateInfos(recordManager, rateDb.getServerId());
					}

					rateDb = loadChargingRateTable(ChargingRateType.SMS);
					if (rateDb != null)
					{
						deleteChargingRateInfos(recordManager, rateDb.getServerId());
					}

					for (ChargingRates chargingRates : getRatesResponse.getChargingRates())
					{
						try
						{
							// valueOf throws for a type name with no matching constant; the catch
							// logs it and skips that table, so the other tables still save.
							ChargingRateType rateType = ChargingRateType.valueOf(chargingRates.getType());
							if (rateType != null)
							{
								saveChargingRate(recordManager, chargingRates, rateType);
							}
						}
						catch (Exception e)
						{
							ElvavoLog.error(LOG_TAG, "Error on ChargingRateType " + chargingRates.getType(), e);
						}
					}

					ElvavoLog.info(LOG_TAG, "ChargingRate update success");
					saveSuccess = true;
				}
				else
				{
					// The exchange branch below can still set this to true, so a missing charging
					// section does not by itself stop the commit.
					saveSuccess = false;
					ElvavoLog.info(LOG_TAG, "ChargingRates missing");
				}

				if (rateTableDb != null)
				{
					//Saved at least once
					ElvavoLog.info(LOG_TAG, "Local ExchangeRateEtag():" + rateTableDb.getExchangeRateEtag());
				}
				else
				{
					//Never saved before
					ElvavoLog.info(LOG_TAG, "Local ExchangeRateEtag():x");
				}

				ElvavoLog.info(LOG_TAG, "Server ExchangeRateEtag():" + getRatesResponse.getExchangeRateEtag());

				// Checking and processing ExchangeRates
				if (rateTableDb != null &&
						isSameCodeVersion &&
						isSameCountry &&
						getRatesResponse.getExchangeRateEtag().equals(rateTableDb.getExchangeRateEtag()))
				{
					ElvavoLog.info(LOG_TAG, "ExchangeRates is up-to-date");
				}
				else
				{
					// All exchange headers and their rows are deleted before the new set is
					// tracked, even when the response carries no exchange rates.
					deleteExchangeRates(recordManager);

					if (getRatesResponse.getExchangeRates() != null)
					{
						//Processing ExchangeRates
						if (getRatesResponse.getExchangeRates().size() > 0)
						{
							// Only the first exchange table of the response is stored.
							saveExchangeRate(recordManager, getRatesResponse.getExchangeRates().get(0));
						}
						ElvavoLog.info(LOG_TAG, "ExchangeRates update success");
						saveSuccess = true;
					}
					else
					{
						ElvavoLog.info(LOG_TAG, "ExchangeRates missing");
						// A response without exchange rates still counts as success, which leaves
						// no exchange table saved.
						saveSuccess = true;
					}
				}

				if (saveSuccess)
				{
					// Written through settings, outside the tracked records that saveAll commits.
					ElvavoDatabase.shatelRateSettings.codeVersion.setValue(codeVersion);
					saveEtags(recordManager, getRatesResponse.getChargingRateEtag(), getRatesResponse.getExchangeRateEtag());

					// Commit all tracked records
					if (recordManager.saveAll(true))
					{
						// The cache is cleared only after the commit succeeds, so readers keep the
						// old entries until the new rows exist.
						synchronized (rateCache)
						{
							rateCache.clear();
						}

						// Re-reads all three headers, since the server IDs may have changed.
						reloadRateTables(true);

						ElvavoLog.info(LOG_TAG, "Update success");

						long timeStart = System.currentTimeMillis();
						ElvavoLog.info(LOG_TAG, "Start Update Cache " + timeStart);

						try
						{
							// Forces a reload for both types for every country listed under the
							// current locale, so the cache holds fresh lists before the broadcast;
							// this costs two queries per country. A failure is only logged and the
							// broadcast still goes out.
							String languageCode = Locale.getDefault().toString();
							for (CountryTable country : DatabaseFactory.CountryQueries.getCountriesByLanguage(languageCode))
							{
								getChargingRates(country.getCountryCode(), ChargingRateType.OFFNET_CALL, true);
								getChargingRates(country.getCountryCode(), ChargingRateType.SMS, true);
							}
						}
						catch (Exception e)
						{
							ElvavoLog.error(LOG_TAG, e.toString(), e);
						}

						long timeEnd = System.currentTimeMillis();
						ElvavoLog.info(LOG_TAG, "Finish Update Cache " + timeEnd);
						long timeUse = timeEnd - timeStart;
						ElvavoLog.info(LOG_TAG, "Time Spent:" + timeUse);

						// The broadcast needs a context; without one the update still completes
						// silently.
						if(context != null) {
							//Notify Update Rate Table completed
							LocalBroadcastManager.getInstance(context)
									.sendBroadcast(new Intent("com.elvavo.elvavo.broadcast.shatel.rate.table.updated.notification"));
						}
					}
					else
					{
						ElvavoLog.info(LOG_TAG, "Update failure");
					}
				}
			}
		}

		/**
		 * Updates the first rate table record in place, or creates one if none exists, with this
		 * request's origin and the server ETags; empty ETags are stored as "" to match how
		 * isSameEtags treats null.
		 */
		private void saveEtags(RecordManager recordManager, String chargingETag, String exchangeETag)
		{
			if (recordManager != null)
			{
				if (TextUtils.isEmpty(chargingETag))
				{
					chargingETag = "";
				}

				if (TextUtils.isEmpty(exchangeETag))
				{
					exchangeETag = "";
				}

				ShatelRateTableDb rateTableDb = loadRateTable();
				if (rateTableDb == null)
				{
					rateTableDb = DatabaseFactory.createShatelRateTable();
				}

				rateTableDb.setOriginCountryCode(originCountryCode);
				rateTableDb.setChargingRateEtag(chargingETag);
				rateTableDb.setExchangeRateEtag(exchangeETag);

				recordManager.track(rateTableDb);
			}
		}

		private void saveChargingRate(RecordManager recordManager, ChargingRates newRates, ChargingRateType rateType)
		{
			if (recordManager != null && newRates != null && rateType != null)
			{
				// The header is found by type and reused, so each type's header is overwritten
				// instead of added again.
				ShatelChargingRateDb chargingRateDb = loadChargingRateTable(rateType);
				if (chargingRateDb == null)
				{
					chargingRateDb = DatabaseFactory.createShatelChargingRate();
				}

				String id = newRates.getId();
				String carrier = newRates.getCarrier();
				// Accepts text with a "T" separator and a trailing "Z", since parseDate strips the
				// Z and turns T into a space; empty or unparseable text becomes -1.
				long startDate = parseDate(newRates.getStartDate(), "yyyy-MM-dd HH:mm:ss");
				long endDate = parseDate(newRates.getEndDate(), "yyyy-MM-dd HH:mm:ss");

				int currency = newRates.getCurrency();

				chargingRateDb.setServerId(id);
				chargingRateDb.setCarrier(carrier);
				chargingRateDb.setStartDate(startDate);
				chargingRateDb.setEndDate(endDate);
				chargingRateDb.setCurrency(currency);
				chargingRateDb.setTableType(rateType.name());

				recordManager.track(chargingRateDb);

				List<ChargingRatesInfo> list = newRates.getRates();
				if (list != null)
				{
					for (ChargingRatesInfo newRate : list)
					{
						ShatelChargingRateInfoDb rateInfoDb = DatabaseFactory.createShatelChargingRateInfo();

						String destinationCountryCode = newRate.getDestinationCountryCode();
						String name = newRate.getName();
						String pak = newRate.getPackageId();
						String homeArea = newRate.getHomeArea();
						String originArea = newRate.getOriginArea();
						// The prefix list is stored comma-joined; buildPrefixPattern later turns
						// the commas into regex alternatives.
						String destinationPrefixs = joinList(newRate.getDestinationPrefixs());
						// Empty or malformed numbers are stored as 0.
						float connectionFee = parseFloat(newRate.getConnectionFee(), 0);
						float rate = parseFloat(newRate.getRate(), 0);
						String rateUnit = newRate.getRateUnit();
						boolean isBlocked = newRate.isBlocked();

						// Each row carries its header's server ID, the key used by the rate
						// queries and by deleteChargingRateInfos.
						rateInfoDb.setServerId(id);
						rateInfoDb.setDestinationCountryCode(destinationCountryCode);
						rateInfoDb.setName(name);
						rateInfoDb.setPackageId(pak);
						rateInfoDb.setHomeArea(homeArea);
						rateInfoDb.setOriginArea(originArea);
						rateInfoDb.setDestinationPrefixs(destinationPrefixs);
						rateInfoDb.setConnectionFee(connectionFee);
						rateInfoDb.setRate(rate);
						rateInfoDb.setRateUnit(rateUnit);
						rateInfoDb.setBlocked(isBlocked);

						recordManager.track(rateInfoDb);
					}
				}
				else
				{
					ElvavoLog.info(LOG_TAG, "rates not found");
				}
			}
		}

		private void saveExchangeRate(RecordManager recordManager, ExchangeRates newRates)
		{
			if (recordManager != null && newRates != null)
			{
				// Always a new header, since deleteExchangeRates has already removed the old ones.
				ShatelExchangeRateDb exchangeRateDb = DatabaseFactory.createShatelExchangeRate();

				String id = newRates.getId();
				String carrier = newRates.getCarrier();

				exchangeRateDb.setServerId(id);
				exchangeRateDb.setCarrier(carrier);

				recordManager.track(exchangeRateDb);

				List<ExchangeRatesInfo> list = newRates.getRates();
				if (list != null)
				{
					for (ExchangeRatesInfo newRate : list)
					{
						ShatelExchangeRateInfoDb rateInfoDb = DatabaseFactory.createShatelExchangeRateInfo();

						int fromCurrency = newRate.getFromCurrency();
						int toCurrency = newRate.getToCurrency();
						float exchangeRate = parseFloat(newRate.getRate(), 0);
						int precision = newRate.getPrecision();
						String displayFormatInDollar = newRate.getDisplayFormatInDollar();
						String displayFormatInCent = newRate.getDisplayFormatInCent();

						rateInfoDb.setServerId(id);
						rateInfoDb.setFromCurrency(fromCurrency);
						rateInfoDb.setToCurrency(toCurrency);
						rateInfoDb.setRate(exchangeRate);
						rateInfoDb.setPrecision(precision);
						rateInfoDb.setDisplayFormatInDollar(displayFormatInDollar);
						rateInfoDb.setDisplayFormatInCent(displayFormatInCent);

						recordManager.track(rateInfoDb);
					}
				}
				else
				{
					ElvavoLog.info(LOG_TAG, "rates not found");
				}
			}
		}


		/**
		 * onPacketFrom handles a reply to the query and onPacketReceived an error reply; both end
		 * the worker's wait by setting done.
		 */
		private class UpdateResponseListener implements PacketListener
		{
			@Override
			public void onPacketFrom(String from, ElvavoBaseIQ packet) {
				GetRatesResponse getRatesResponse = null;
				// A packet of another IQ type fails the cast, is logged, and ends the wait without
				// any database change.
				try {
					//get GetRatesResponse from IQ packet
					getRatesResponse = (GetRatesResponse) packet;
				} catch (Exception e) {
					ElvavoLog.error(LOG_TAG, "error on getting", e);
				}

				if (getRatesResponse != null) {
					ElvavoLog.info(LOG_TAG, "Update Response Received");

					// Processing response
					try {
						// Runs on the delivering thread while the worker keeps polling.
						handleResponse(getRatesResponse);
					} finally {
						done = true;
					}
				} else {
					ElvavoLog.info(LOG_TAG, "Update Response X");
				}

				done = true;
			}

			@Override
			public void onPacketReceived(ElvavoBaseIQ packet) {
				ElvavoLog.info(LOG_TAG, "error:" + packet.getError());
				ElvavoLog.info(LOG_TAG, "Update Response X");
				done = true;
			}
		}
	}

	/**
	 * Reload {@link ShatelChargingRateDb},
	 * {@link ShatelExchangeRateDb} from database
	 *
	 * @param forAll
	 */
	private synchronized static void reloadRateTables(boolean forAll)
	{
		// Synchronized so two threads cannot load headers at once. With forAll false only null
		// headers are read, so a table that does not exist is queried again on every call.
		if (forAll || offnetCallRate == null) {
			offnetCallRate = loadChargingRateTable(ChargingRateType.OFFNET_CALL);
		}

		if (forAll || smsRate == null) {
			smsRate = loadChargingRateTable(ChargingRateType.SMS);
		}

		if (forAll || exchangeRate == null) {
			exchangeRate = loadExchangeRateTable();
		}
	}

	/**
	 * Load {@link ChargingRates} / {@link ShatelChargingRateDb} from database
	 *
	 * @param rateType {@link ChargingRateType}
	 * @return
	 */
	private static ShatelChargingRateDb loadChargingRateTable(ChargingRateType rateType) {
		ShatelChargingRateDb rateDb = null;

		if (rateType != null)
		{
			RecordManager recordManager = new RecordManager();

			// The header is selected by tableType, the enum constant name, and the first record
			// wins.
			List<ShatelChargingRateDb> records = recordManager.query(
					ElvavoTable.ShatelChargingRate, "tableType=?",
					new String[] { rateType.name() });

			if (records.size() > 0)
			{
				rateDb = records.get(0);
			}
		}

		return rateDb;
	}

	/**
	 * Delete {@link ExchangeRates} / {@link ShatelExchangeRateDb} from database
	 *
	 * @param mgr
	 */

	private static void deleteExchangeRates(RecordManager mgr) {
		if (mgr != null)
		{
			// Each exchange header, queried with no selection, has its info rows deleted first and
			// is then deleted by row ID.
			List<ShatelExchangeRateDb> records = mgr.queryRange(
					ElvavoTable.ShatelExchangeRate, null, -1, -1);

			if (records.size() > 0)
			{
				for (ShatelExchangeRateDb rateDb : records)
				{
					deleteExchangeRateInfos(mgr, rateDb.getServerId());
					mgr.deleteById(ElvavoTable.ShatelExchangeRate, rateDb.getId());
				}
			}
		}
	}

	/**
	 * Load {@link ExchangeRates} / {@link ShatelExchangeRateDb} from database
	 *
	 * @return first saved record
	 */
	private static ShatelExchangeRateDb loadExchangeRateTable() {
		ShatelExchangeRateDb rateDb = null;

		RecordManager recordManager = new RecordManager();

		List<ShatelExchangeRateDb> records = recordManager.queryRange(
				ElvavoTable.ShatelExchangeRate, null, -1, -1);

		if (records.size() > 0) {
			rateDb = records.get(0);
		}

		return rateDb;
	}

	/**
	 * Delete {@link ChargingRates} / {@link ShatelChargingRateInfoDb} from database
	 *
	 * @param mgr
	 * @param serverId
	 */
	private static void deleteChargingRateInfos(RecordManager mgr, String serverId)
	{
		if (mgr != null)
		{
			List<ShatelChargingRateInfoDb> records = null;

			// A null server ID deletes every charging info row, not just one table's.
			if (serverId == null)
			{
				records = mgr.queryRange(ElvavoTable.ShatelChargingRateInfo, null, -1, -1);
			} else
			{
				records = mgr.query(ElvavoTable.ShatelChargingRateInfo, "serverId=?",
						new String[]{serverId});
			}

			if (records.size() > 0)
			{
				for (ShatelChargingRateInfoDb rateInfoDb : records)
				{
					mgr.deleteById(ElvavoTable.ShatelChargingRateInfo, rateInfoDb.getId());
				}
			}
		}
	}

	/**
	 * Query {@link ChargingRates} / {@link ShatelChargingRateInfoDb} from database by "b Number"
	 *
	 * @param serverId
	 * @param bNumber
	 * @return
	 */
	private static List<ShatelChargingRateInfoDb> queryRatesByDestination(String serverId, String bNumber)
	{
		List<ShatelChargingRateInfoDb> records = null;
		if (!TextUtils.isEmpty(serverId))
		{
			if (!TextUtils.isEmpty(bNumber))
			{
				RecordManager recordManager = new RecordManager();
				// Matches rows whose comma-joined prefix list contains the text anywhere, sorted
				// by name; findMatchingRates passes "*" here to find star-code rows.
				records = recordManager.query(ElvavoTable.ShatelChargingRateInfo,
						"serverId=? AND destinationPrefixs like ?",
						new String[]{serverId,
								"%" + bNumber + "%"
						},
						"name ASC");
			} else
			{
				// An empty number falls back to all rows of the table.
				records = queryRatesByServer(serverId);
			}
		}

		return records;
	}

	/**
	 * Query by {@link ChargingRates} / {@link ShatelChargingRateInfoDb} database
	 *
	 * @param serverId
	 * @return
	 */
	private static List<ShatelChargingRateInfoDb> queryRatesByServer(String serverId)
	{
		List<ShatelChargingRateInfoDb> records = null;

		if (!TextUtils.isEmpty(serverId))
		{
			RecordManager recordManager = new RecordManager();
			records = recordManager.query(ElvavoTable.ShatelChargingRateInfo, "serverId=?",
					new String[]{serverId}, "destinationCountryCode ASC, name ASC");
		}

		return records;
	}

	/**
	 * Query {@link ChargingRates} / {@link ShatelChargingRateInfoDb} from database by "Country Code"
	 *
	 * @param serverId
	 * @param countryCode
	 * @return
	 */
	private static List<ShatelChargingRateInfoDb> queryRatesByCountry(String serverId, String countryCode)
	{
		List<ShatelChargingRateInfoDb> records = null;

		if (!TextUtils.isEmpty(serverId))
		{
			if (!TextUtils.isEmpty(countryCode))
			{
				// Upper-cased first, so "tr" and "TR" query the same rows.
				countryCode = countryCode.toUpperCase();

				RecordManager recordManager = new RecordManager();
				records = recordManager.query(ElvavoTable.ShatelChargingRateInfo,
						"serverId=? AND destinationCountryCode=?",
						new String[]{serverId, countryCode}, "name ASC");
			}
			else
			{
				records = queryRatesByServer(serverId);
			}
		}

		return records;
	}

	/**
	 * Query matched {@link ChargingRates} / {@link ShatelChargingRateInfoDb} from database
	 *
	 * @param bNumber
	 * @param resultCountryCode
	 * @param rateType {@link ChargingRateType}
	 * @return
	 */
	private static List<ShatelChargingRateInfoDb> findMatchingRates(String bNumber, String resultCountryCode,
			ChargingRateType rateType)
	{
		// records2 is returned and is never null; it stays empty when the type is null, no table
		// is loaded or nothing matches.
		List<ShatelChargingRateInfoDb> records = null;

		List<ShatelChargingRateInfoDb> records2 = new ArrayList<ShatelChargingRateInfoDb>();
		List<Integer> matchedLen = new ArrayList<Integer>();

		if (rateType != null)
		{
			reloadRateTables(false);

			String resCountryCode = null;
			String chatId = null;

			// Without a number the search uses "+" plus the dialing code of the given region or
			// the user's region, e.g. "US" gives "+1".
			if (TextUtils.isEmpty(bNumber)) {
				// without number
				if (!TextUtils.isEmpty(resultCountryCode)) {
					resCountryCode = resultCountryCode;
				} else {
					resCountryCode = ElvavoDatabase.userSettings.getUserRegionCode();
				}

				bNumber = "+"
						+ PhoneNumberUtil.getInstance().getCountryCodeForRegion(
						resCountryCode);
			} else {
				String countryCode = null;

				// with number
				if (!TextUtils.isEmpty(resultCountryCode)) {
					resCountryCode = resultCountryCode;
				}

				Phonenumber.PhoneNumber p = PhoneNumberParser.parsePhoneNumber(bNumber);

				// Star codes skip the library's region detection, and a region passed by the
				// caller is never replaced.
				if (p != null && !bNumber.contains("*")
						&& TextUtils.isEmpty(resCountryCode)) {
					resCountryCode = PhoneNumberUtil.getInstance()
							.getRegionCodeForNumber(p);
				}

				// For "+" numbers still without a region, resolveRegion guesses one from the
				// leading digits; resolveCountryCodes can then replace it, e.g. "+19055551234"
				// gives "CA" with call code "+1905".
				if (bNumber.startsWith("+") && !bNumber.contains("*")) {

					if (TextUtils.isEmpty(resCountryCode)) {
						String[] tempResCountryCode = resolveRegion(bNumber);
						if (tempResCountryCode != null
								&& !TextUtils.isEmpty(tempResCountryCode[0])) {
							resCountryCode = tempResCountryCode[0];
							countryCode = tempResCountryCode[1];
						}
					}

					String[] resolvedCountryCodes = resolveCountryCodes(bNumber, resCountryCode);
					if (!TextUtils.isEmpty(resolvedCountryCodes[0])
							&& !resolvedCountryCodes[0].equals(resCountryCode)) {
						resCountryCode = resolvedCountryCodes[0];
						countryCode = resolvedCountryCodes[1];
					}
				}

				// A number with no region yet falls back to the user's region, unless the caller
				// passed a region or the number holds "*".
				if (TextUtils.isEmpty(resCountryCode)) {
					if (TextUtils.isEmpty(resultCountryCode)
							&& !bNumber.contains("*")) {
						resCountryCode = ElvavoDatabase.userSettings.getUserRegionCode();
					}
				}

				// When no call code was found, it is derived from the region, or left empty when
				// there is no region.
				if (TextUtils.isEmpty(countryCode)) {
					if (!TextUtils.isEmpty(resCountryCode)) {
						countryCode = String.valueOf(PhoneNumberUtil
								.getInstance().getCountryCodeForRegion(
										resCountryCode));
					} else {
						countryCode = "";
					}
				}

				// Local numbers are rewritten in "+" form: with region "US" and national number
				// 2125551234 the result is "+12125551234"; a number the parser rejects gets the
				// code put in front as typed.
				if (!bNumber.startsWith("+")) {
					if (p != null) {
						bNumber = "+" + countryCode
								+ String.valueOf(p.getNationalNumber());
					} else {
						bNumber = "+" + countryCode
								+ bNumber;
					}
				}
			}

			switch (rateType) {
			case OFFNET_CALL:
				if (offnetCallRate != null) {
					chatId = offnetCallRate.getServerId();
				}

				break;

			case SMS:
				if (smsRate != null) {
					chatId = smsRate.getServerId();
				}

				break;

			default:
				break;
			}

			if (!TextUtils.isEmpty(chatId)) {
				// Numbers holding "*" are matched only against rows whose prefix list contains
				// "*".
				if (bNumber.contains("*")) {
					records = queryRatesByDestination(chatId, "*");
				} else if (!TextUtils.isEmpty(resCountryCode)){
					// Walks up the root chain until rows are found, so "CA" with no rows of its
					// own retries as "US". The walk stops when the root is empty or equals the
					// current code. getRootCountryCode returns a code unchanged when it has no
					// Country entry.
					while (true)
					{
						//check current level
						records = queryRatesByCountry(chatId, resCountryCode);

						if (records != null && records.size() > 0)
						{
							break;
						}

						//check one level up
						String rootCountryCode = getRootCountryCode(resCountryCode);

						if (TextUtils.isEmpty(rootCountryCode) || rootCountryCode.equals(resCountryCode))
						{
							break;
						}

						resCountryCode = rootCountryCode;
					}
				}

				if (records != null && records.size() > 0) {
					// Blocked rows and rows without prefixes are skipped, so a blocked destination
					// never supplies call parameters.
					for (ShatelChargingRateInfoDb rec : records) {
						String prefixes = rec.getDestinationPrefixs();
						if (!rec.isBlocked() && !TextUtils.isEmpty(prefixes)) {
							Pattern pattern = buildPrefixPattern(rec);

							if (pattern != null) {
								Matcher matcher = pattern.matcher(bNumber);
								if (matcher.find()) {
									// The length counts the "+" and the first listed prefix that
									// fits, not the longest one: for prefixes "1905,1" on
									// "+19055551234" it is 5, and for "1,1905" it is 2.
									int len = matcher.end() - matcher.start();

									// Keeps records2 and matchedLen in step. A new match is
									// inserted before the first entry whose length it exceeds. If
									// it exceeds none, it is appended. With lengths [5, 3], a
									// match of 4 gives [5, 4, 3]. getRateParams uses element 0.
									if (matchedLen.size() == 0) {
										matchedLen.add(len);
										records2.add(rec);
									} else {
										int idx = -1;
										for (int i = 0; i < matchedLen.size(); i++) {
											if (len > matchedLen.get(i)) {
												idx = i;
												break;
											}
										}

										if (idx != -1) {
											matchedLen.add(idx, len);
											records2.add(idx, rec);
										} else {
											matchedLen.add(len);
											records2.add(rec);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return records2;
	}

	/**
	 * Delete {@link ExchangeRates} / {@link ShatelExchangeRateInfoDb} from database
	 *
	 * @param mgr
	 * @param serverId
	 */
	private static void deleteExchangeRateInfos(RecordManager mgr, String serverId)
	{
		// A null server ID deletes every exchange info row.
		if (mgr != null)
		{
			List<ShatelExchangeRateInfoDb> records = null;

			if (serverId == null)
			{
				records = mgr.queryRange(ElvavoTable.ShatelExchangeRateInfo, null, -1, -1);
			} else
			{
				records = mgr.query(ElvavoTable.ShatelExchangeRateInfo, "serverId=?",
						new String[]{serverId});
			}

			if (records.size() > 0)
			{
				for (ShatelExchangeRateInfoDb rateInfoDb : records)
				{
					mgr.deleteById(ElvavoTable.ShatelExchangeRateInfo, rateInfoDb.getId());
				}
			}
		}
	}

	/**
	 * Query {@link ExchangeRates} / {@link ShatelExchangeRateInfoDb} from database
	 *
	 * @param serverId
	 * @param fromCurrency FromCurrency Code
	 * @return
	 */
	private static List<ShatelExchangeRateInfoDb> queryExchangeRateInfos(String serverId, int fromCurrency)
	{
		List<ShatelExchangeRateInfoDb> records = null;
		if (!TextUtils.isEmpty(serverId))
		{
			RecordManager recordManager = new RecordManager();
			// The currency code is bound as text.
			records = recordManager.query(ElvavoTable.ShatelExchangeRateInfo,
					"serverId=? AND fromCurrency=?",
					new String[]{serverId, String.valueOf(fromCurrency)});
		}

		return records;
	}

	/**
	 * Load {@link ShatelRateTableDb} from database
	 *
	 * @return first saved record
	 */
	private static ShatelRateTableDb loadRateTable()
	{
		ShatelRateTableDb rateDb = null;

		RecordManager recordManager = new RecordManager();

		// Only the first record is used.
		List<ShatelRateTableDb> records = recordManager.queryRange(ElvavoTable.ShatelRateTable, null, -1, -1);

		if (records.size() > 0)
		{
			rateDb = records.get(0);
		}

		return rateDb;
	}

	/**
	 * Resolve region that matches dialing code
	 *
	 * @param bNumber
	 * @return
	 */
	public static String[] resolveRegion(String bNumber)
	{
		// For "+" numbers, returns the region for the longest leading run of up to four digits
		// that the library knows, e.g. "+4420..." tries 4420, then 442, then 44, giving {"GB",
		// "44"}. Numbers with "*" instead take the destination country of the best rate-table
		// match, with "" as call code.
		String countryCode = null;
		String countryCallCode = null;

		if (!TextUtils.isEmpty(bNumber))
		{
			if (!bNumber.contains("*"))
			{
				if (bNumber.startsWith("+"))
				{
					bNumber = bNumber.substring(1);
				}

				if (bNumber.length() > 4)
				{
					bNumber = bNumber.substring(0, 4);
				}

				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

				while (!TextUtils.isEmpty(bNumber))
				{
					try
					{
						String region = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(bNumber));

						// "ZZ" is the library's unknown-region code; a parse failure also just
						// shortens the run and retries.
						if (region != null && !region.equalsIgnoreCase("ZZ"))
						{
							countryCode = region;
							break;
						}
					}
					catch (Exception e)
					{
					}

					bNumber = bNumber.substring(0, bNumber.length() - 1);
				}

				// Null when no run of digits mapped to a region.
				countryCallCode = TextUtils.isEmpty(bNumber) ? null : bNumber;
			}
			else
			{
				// findMatchingRates calls back into resolveRegion only for numbers without "*", so
				// this path does not recurse.
				List<ShatelChargingRateInfoDb> records = findMatchingRates(bNumber, null, ChargingRateType.OFFNET_CALL);

				if (records != null && records.size() > 0)
				{
					ShatelChargingRateInfoDb rateRecord = records.get(0);

					countryCode = rateRecord.getDestinationCountryCode();
					countryCallCode = "";
				}
			}
		}

		return new String[]{countryCode, countryCallCode};
	}

	/**
	 * One display row: the rate name as id, the formatted price strings, and the row's raw rate,
	 * connection fee and blocked flag.
	 */
	public static class ChargingRateEntry {

		private String id;
		private float rate = 0;
		private float connectionFee = 0;
		private boolean blocked = false;
		private String serverId;

		private String[] formattedRates;
		private ChargingRateType type;

		public ChargingRateEntry(String id, String[] formattedRates,
				ChargingRateType rateType,
				ShatelChargingRateInfoDb rateInfoDb) {
			this.id = id;
			this.formattedRates = formattedRates;
			this.type = rateType;

			if (rateInfoDb != null) {
				this.rate = rateInfoDb.getRate();
				this.connectionFee = rateInfoDb.getConnectionFee();
				this.blocked = rateInfoDb.isBlocked();
				// The destination's country, by which the rate manager groups the entries.
				this.serverId = rateInfoDb.getDestinationCountryCode();
			}
		}

		public String getId() {
			return id;
		}

		public String[] getFormattedRates() {
			return formattedRates;
		}

		public float getRate() {
			return rate;
		}

		public float getConnectionFee() {
			return connectionFee;
		}

		public boolean isBlocked() {
			return blocked;
		}

		public String getServerId() {
			return serverId;
		}
	}

	private enum Country {
		/**
		 * Root "US", own code "CA", and a pattern requiring "+1" plus one of the listed
		 * three-digit codes; the call code length 5 covers "+1" and those three digits.
		 */
		CANADA("US", "CA", "^(\\+1)(905|902|867|819|807|780|778|709|705|647|613|604|600|587|581|579|519|514|506|450|438|418|416|403|343|306|289|250|249|236|226|204).*$", 5);

		private String countryCode;
		private String rootCountryCode;
		private String phoneNumberRegex;
		private int callCodeLength;

		Country(String rootCountryCode, String countryCode,
				String phoneNumberRegex, int callCodeLength) {
			this.rootCountryCode = rootCountryCode;
			this.countryCode = countryCode;
			this.phoneNumberRegex = phoneNumberRegex;
			this.callCodeLength = callCodeLength;
		}

		public String getCountryCode() {
			return this.countryCode;
		}

		public String getRootCountryCode() {
			// An empty root means the country is its own root.
			return !TextUtils.isEmpty(rootCountryCode) ? rootCountryCode
					: countryCode;
		}

		public String getPhoneNumberRegex() {
			return this.phoneNumberRegex;
		}

		public int getCallCodeLength() {
			return this.callCodeLength;
		}

		public static Country fromCountryCode(String countryCode) {
			if (!TextUtils.isEmpty(countryCode)) {
				Country[] list = values();

				for (Country country : list) {
					if (country.getCountryCode()
							.equalsIgnoreCase(countryCode)) {
						return country;
					}
				}
			}

			return null;
		}

		public static Country fromPhoneNumber(String phoneNumber) {
			if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.startsWith("+")) {
				Country[] list = values();

				for (Country country : list) {
					if (country.isMatched(phoneNumber)) {
						return country;
					}
				}
			}

			return null;
		}

		public boolean isMatched(String phoneNumber) {
			boolean result = false;

			if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.startsWith("+")) {
				// matches() needs the whole number to fit, which the trailing ".*$" allows after
				// the area code; the pattern is compiled on every call.
				result = Pattern.compile(this.phoneNumberRegex).matcher(
						phoneNumber).matches();
			}

			return result;
		}
	}

	public enum ChargingRateType
	{
		OFFNET_CALL,
		SMS
	}


	public enum Error
	{
		INTERNAL_SERVER_ERROR,
		CARRIER_NOT_FOUND,
		PREV_ORIGIN_COUNTRY_EXPECTED,
		ORIGIN_COUNTRY_EXPECTED,
		FROM_CURRENCY_COUNTRY_EXPECTED,
		NOT_MODIFIED
	}

	/**
	 * Each constant holds the numeric code that fromCurrencyCode looks up, the country sent as
	 * fromCurrencyCountryCode in the update request, and two formats that take the constant name
	 * and then the amount. IRR and SAR have no fractional format, so formatPrice always uses their
	 * normal one.
	 */
	public enum Currency
	{
		US(840, "US", "%s$ %s", "%s %s ¢"),
		EUR(978, "US", "%s € %s", "%s %s ¢"),
		GBP(826, "US", "%s £ %s", "%s %s ¢ p"),
		CA(124, "US", "%s$ %s", "%s %s ¢"),
		HK(344, "US", "%s$ %s", "%s %s ¢"),
		IRR(364, "US", "%s ﷼ %s", null),
		AED(784, "US", "%s د.إ %s", "%s %s فلس"),
		TRY(949, "US", "%s ₺ %s", "%s %s Kr"),
		SAR(682, "US", "%s ﷼ %s", null),
		MYR(458, "US", "%s RM %s", "%s %s sen"),
		CNY(156, "CN", "%s ¥ %s", "%s %s 角");

		int currencyCode;
		protected String displayFormatInFractional;
		protected String displayFormatInNormal;
		protected String countryCode;
		protected String currencyISO;

		Currency(int currencyCode, String countryCode, String displayFormatInNormal, String displayFormatInFractional)
		{
			this.currencyCode = currencyCode;
			this.countryCode = countryCode;
			this.displayFormatInNormal = displayFormatInNormal;
			this.displayFormatInFractional = displayFormatInFractional;
			// The name doubles as the currency label, so US prices read "US$ 2.5".
			this.currencyISO = name();
		}

		public String getCountryCode()
		{
			return countryCode;
		}

		public static Currency fromCurrencyCode(int currencyCode)
		{
			for (Currency currency : values())
			{
				if (currency.currencyCode == currencyCode)
				{
					return currency;
				}
			}

			// Unmatched codes give US, so callers never get null.
			return Currency.US;
		}
	}

	public enum AttributeKey
	{
		/**
		 * Attribute name looked for in the SBC allocation attributes by getResourceCountry.
		 */
		RESOURCE_COUNTRY("com.elvavo.resource.country");

		private String attributeName;

		AttributeKey(String attributeName)
		{
			this.attributeName = attributeName;
		}

		public String getName()
		{
			return attributeName;
		}
	}

	/**
	 * Read date format as fixed US Locale
	 *
	 * @param strDate
	 * @param strFormat
	 * @return Date Time of unit of milliseconds
	 */
	private static long parseDate(String strDate, String strFormat) {
		// Returned as -1 for empty input, an empty format, or text that does not parse.
		long date = -1;

		if (!TextUtils.isEmpty(strDate)
				&& !TextUtils.isEmpty(strFormat))
		{
			try
			{
				if (strDate.endsWith("Z"))
				{
					strDate = strDate.substring(0, strDate.length() - 1);
				}

				strDate = strDate.replace("T", " ");

				// A fixed locale keeps parsing the same whatever the device locale is.
				SimpleDateFormat SDFormat = new SimpleDateFormat(strFormat, Locale.US);

				java.util.Date result = SDFormat.parse(strDate);

				date = result.getTime();
			} catch (Exception e) {
				ElvavoLog.error(LOG_TAG, "Fail read date from " + strDate, e);
			}
		}

		return date;
	}

	/**
	 * Read float from a decimal string
	 *
	 * @param value
	 * @param defaultValue returned if value is empty or invalid
	 * @return float
	 */
	private static float parseFloat(String value, float defaultValue) {
		if (!TextUtils.isEmpty(value)) {
			try {
				// BigDecimal accepts only plain decimal or exponent text, so input such as "NaN"
				// or "1.5f" throws and yields the default.
				BigDecimal bigConv = new BigDecimal(value);

				float result = bigConv.floatValue();

				return result;
			} catch (Exception e) {
				ElvavoLog.error(LOG_TAG, "Fail read Float from " + value, e);
			}
		}

		return defaultValue;
	}

	/**
	 * Creating prefix pattern for matching
	 *
	 * @param rateInfo {@link ShatelChargingRateInfoDb}
	 * @return {@link Pattern}
	 */
	private static Pattern buildPrefixPattern(ShatelChargingRateInfoDb rateInfo) {
		Pattern pattern = null;

		if (rateInfo != null) {
			String dest = rateInfo.getDestinationPrefixs();

			// e.g. "+1905,+1" becomes "\A(\+)(1905|1)": commas become alternatives, "+" signs are
			// removed, and "*" is escaped to match literally; a pattern that fails to compile is
			// logged and the row is skipped.
			dest = "\\A(\\+)(" + dest.replaceAll(",", "|")
					.replaceAll("\\+", "")
					.replaceAll("\\*", "\\\\\\*" ) + ")";

			try {
				pattern = Pattern.compile(dest);
			} catch (Exception e) {
				ElvavoLog.logInfo(LOG_TAG, e.toString(), e);
			}
		}

		return pattern;
	}

	/**
	 * Join list with comma
	 *
	 * @param items list of text
	 * @return comma separated text
	 */
	private static String joinList(List<String> items) {
		StringBuilder result = new StringBuilder();

		// A null or empty list gives "".
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				if (i > 0) {
					result.append(",");
				}

				result.append(items.get(i));
			}
		}

		return result.toString();
	}
}
