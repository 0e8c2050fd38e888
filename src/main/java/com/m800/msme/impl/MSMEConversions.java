/*
 * Converts native StringList and StringMap containers into Java collections, and Android Bundles
 * into StringMaps.
 */
package com.m800.msme.impl;

import android.os.Bundle;

import com.m800.msme.jni.MSMEUtils;
import com.m800.msme.jni.StringList;
import com.m800.msme.jni.StringMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class MSMEConversions {
	@Nonnull
	public static List<String> toList(StringList jniList) {
		// A null native list yields an empty ArrayList rather than null.
		List<String> jNewList = new ArrayList<String>();
		if (jniList == null)
			return jNewList;
		for (int i = 0; i < jniList.size(); ++i)
			jNewList.add(jniList.get(i));
		return jNewList;
	}

	@Nonnull
	public static Map<String, String> toMap(StringMap stringMap)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (stringMap == null || stringMap.empty())
			return map;
		// Keys are fetched through MSMEUtils.keys, and each value is then looked up by its key.
		StringList keys = MSMEUtils.keys(stringMap);
		List<String> keyList = toList(keys);
		for (String key : keyList) {
			String value = stringMap.get(key);
			map.put(key, value);
		}
		return map;
	}

	public static StringMap toStringMap(Bundle bundle)
	{
		StringMap stringMap = new StringMap();
		// bundle must be non-null; null values are dropped, and other values are stored via
		// String.valueOf, so Integer 5 becomes "5" and true becomes "true".
		for(String key : bundle.keySet()){
			Object object = bundle.get(key);
			if (object == null){
				continue;
			}else if (object instanceof String){
				stringMap.set(key, (String)object);
			}else {
				stringMap.set(key, String.valueOf(object));
			}
		}
		return stringMap;
	}
}
