/*
 * Encodes a string to its UTF-8 bytes through the standard charset constant, so no charset-name
 * lookup can fail.
 */
package com.zalneno.web.common.util.encode;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8编码
 */
public final class Utf8Handler {

	private Utf8Handler() {

	}

	public static byte[] encode(String raw) {
		return raw.getBytes(StandardCharsets.UTF_8);
	}
}
