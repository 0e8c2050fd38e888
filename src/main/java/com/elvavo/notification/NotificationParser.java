/*
 * Parses a JSON string into the PushNotification subclass named by its "type" field. The JSON
 * becomes a map, PushNotification.create picks the instance and parseFromMap fills it. A null
 * create result, a false parse or any exception returns null.
 */
package com.elvavo.notification;

import com.elvavo.ElvavoLog;
import com.elvavo.json.JsonMapper;

import java.util.Map;

import javax.annotation.Nonnull;

public class NotificationParser {

	public static<T extends PushNotification> T parse(@Nonnull String json) {
		if (json == null) {
			ElvavoLog.error("JSON null is error!");
			return null;
		}
		Map<String, Object> map;
		T t = null;
		try {
			map = JsonMapper.getMapper().readValue(json, Map.class);
			t = (T) PushNotification.create((String) map.get("type"));
			if (t != null) {
				if (!t.parseFromMap(map)) {
					t = null;
				}
			}
		} catch (Exception e) {
			ElvavoLog.info("ElvavoConnect", "parseJson get non-JSON message: " + json);
			t = null;
		}
		return t;
	}

}
