/*
 * Converts between bytes and lowercase hex characters through Commons Codec. A decode failure,
 * such as an odd length or a non-hex character, is rethrown as an unchecked
 * IllegalArgumentException.
 */
package com.zalneno.web.common.util.encode;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * 十六进制编码（小写）
 */
public final class HexHandler {

	private HexHandler() {

	}

	public static char[] encode(byte[] bytes) {
		return Hex.encodeHex(bytes);
	}

	public static byte[] decode(String hex) {
		try {
			return Hex.decodeHex(hex.toCharArray());
		} catch (DecoderException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
