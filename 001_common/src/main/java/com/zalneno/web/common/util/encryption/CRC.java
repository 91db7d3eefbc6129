/*
 * Computes the CRC-32 checksum of a string's UTF-8 bytes. The string is kept from construction,
 * and each crc32 call hashes it again with a new CRC32.
 */
package com.zalneno.web.common.util.encryption;

import com.zalneno.web.common.util.encode.Utf8Handler;

import java.util.zip.CRC32;

/**
 * 循环冗余校验
 *
 */
public final class CRC {
	private String raw;

	public CRC(String raw) {
		this.raw = raw;
	}

	public long crc32() {
		CRC32 crc = new CRC32();
		crc.update(Utf8Handler.encode(raw));
		return crc.getValue();
	}
}
