package org.xx.armory.web;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Class {@code HttpUtils} provides some utilities for HTTP transferring.
 */

public final class HttpUtils {

	/**
	 * Prohibit construct instance.
	 */
	private HttpUtils() {
	}

	/**
	 * Decode a form encoded string to map.
	 * 
	 * @param encoded
	 *            The source string.
	 * @return {@link Map} of {@link String} key-value(s).
	 * 
	 * @throws UnsupportedEncodingException
	 *             If parse fail.
	 */
	public static Map<String, String> decodeFormEncoded(String encoded) throws UnsupportedEncodingException {

		Map<String, String> ret = new HashMap<>();

		encoded = StringUtils.trimToEmpty(encoded);
		if (encoded.isEmpty())
			return ret;

		String[] segs = encoded.split("&");

		for (String seg : segs) {
			// Only the first two parts are used: "a=b=c" gives value "b", and "a=" or "a" is
			// dropped.
			String[] kv = seg.split("=");
			if (kv.length >= 2) {
				// Key and value are trimmed before decoding.
				String key = URLDecoder.decode(StringUtils.trimToEmpty(kv[0]), "UTF-8");
				String value = URLDecoder.decode(StringUtils.trimToEmpty(kv[1]), "UTF-8");
				// A repeated key keeps its last value.
				ret.put(key, value);
			}
		}

		return ret;
	}
}
