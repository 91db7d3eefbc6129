package com.zalneno.web.common.util.encryption;

public final class EncryptionHandler {
	
	/**
	 * 私有构造器
	 */
	private EncryptionHandler() {
		
	}
	
	/**
	 * message digest algorithm.
	 * @param raw
	 * @param salt
	 * @return
	 */
	public static Message messageDigest(String raw, Object salt) {
		return new Message(raw, salt);
	}
	
	public static Key key(String raw, byte[] keyBytes) {
		return new Key(raw, keyBytes);
	}
	
	public static CRC crc(String raw) {
		return new CRC(raw);
	}

}
