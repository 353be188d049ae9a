/*
 * Holds one immutable name/value pair, and encodeParameters joins an array of such pairs into one
 * form body string.
 */
package com.sina.radio.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * One name/value pair of a form post.
 */
public class PostParameter {
	private final String name;
	private final String value;

	public PostParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/** The parameters as an URL-encoded form body, e.g. "a=1&b=x%20y". */
	public static String encodeParameters(PostParameter[] params) {
		StringBuilder buf = new StringBuilder();
		try {
			for (PostParameter p : params) {
				// The separator goes before every pair except the first, so an empty array gives
				// an empty string.
				if (buf.length() != 0) {
					buf.append('&');
				}
				buf.append(URLEncoder.encode(p.name, "UTF-8")).append('=')
						.append(URLEncoder.encode(p.value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this only rewraps the checked exception.
			throw new IllegalStateException(e);
		}
		return buf.toString();
	}
}
