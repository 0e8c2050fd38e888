/*
 * Compares two locales by their toString form after stripping any "_#..." suffix and any middle
 * segment. Two nulls count as equal, one null as different.
 */
package com.elvavo.utils;

import java.util.Locale;

import javax.annotation.Nullable;

public class LocaleUtils {

	/**
	 * 
	 * Basic logic to compare Locale
	 * 
	 * @param l1
	 *            Source locale
	 * @param l2
	 *            Target locale
	 */
	public static boolean isSameLocale(@Nullable Locale l1, @Nullable Locale l2) {
		boolean isSame = false;

		if (l1 == null) {
			isSame = l2 == null;
		} else if (l2 != null) {
			String l1Str = l1.toString().replaceAll("_#.*", "");
			String l2Str = l2.toString().replaceAll("_#.*", "");

			// The greedy match removes everything from the first to the last underscore, so
			// "en_US_POSIX" becomes "en_POSIX" while "en_US" is unchanged.
			l1Str = l1Str.replaceAll("_.+(?=_)", "");
			l2Str = l2Str.replaceAll("_.+(?=_)", "");

			isSame = l1Str.equals(l2Str);
		}

		return isSame;
	}
}
