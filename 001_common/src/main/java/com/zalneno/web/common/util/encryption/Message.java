/*
 * Hashes a text joined with an optional salt using a MessageDigest algorithm, can rehash the
 * digest several times, and returns the final digest as hex. Set the count with encryptTimes
 * before calling an encrypt method, because the count is stored on the instance.
 */
package com.zalneno.web.common.util.encryption;

import com.zalneno.web.common.util.encode.HexHandler;
import com.zalneno.web.common.util.encode.Utf8Handler;

import java.security.MessageDigest;

/**
 * 加密算法
 *
 */
public final class Message {
	private String raw;				// plain text 明文
	private Object salt;    		// salt for message
	private int iterations;			// 迭代
	
	/**
	 * MD5 uses its constant name as the algorithm name; the others carry the hyphenated standard
	 * names.
	 */
	public enum MessageDigestAlgorithm {
		MD5, SHA1("SHA-1"), SHA256("SHA-256"), SHA384("SHA-384"), SHA512("SHA-512");
		
		private String algStr;
		
		MessageDigestAlgorithm() {
			this.algStr = this.name();
		}
		
		MessageDigestAlgorithm(String algStr) {
			this.algStr = algStr;
		}
		
		String getName() {
			return this.algStr;
		}
	}
	
	public Message(String raw, Object salt) {
		this.raw = raw;
		this.salt = salt;
		this.iterations = 1;
	}
	
	public Message encryptTimes(int times) {
		// Counts below 1 are raised to 1, so at least one digest is always taken.
		if(times < 1) {
			this.iterations = 1;
		} else {
			this.iterations = times;
		}
		
		return this;
	}
	
	public String encryptMD5() {
		return this.encrypt(MessageDigestAlgorithm.MD5);
	}
	
	public String encryptSHA1() {
		return this.encrypt(MessageDigestAlgorithm.SHA1);
	}
	
	public String encryptSHA256() {
		return this.encrypt(MessageDigestAlgorithm.SHA256);
	}
	

	public String encrypt(MessageDigestAlgorithm mda) {
		String prepareStr = this.mergeRawAndSalt();
		MessageDigest alg = getDigest(mda.getName());
		
		//First iteration
		byte[] digest = alg.digest(Utf8Handler.encode(prepareStr));

		// Each further round hashes the previous digest bytes, not hex text; with encryptTimes(3)
		// the input is hashed once, then twice more.
		for(int i = 1; i < this.iterations; i++) {
			digest = alg.digest(digest);
		}
		
		return new String(HexHandler.encode(digest));
	}
	
	private static MessageDigest getDigest(String alg) {
		try {
			return MessageDigest.getInstance(alg);
		} catch (Exception e) {
			throw new RuntimeException(e.getCause());
		}
	}
	
	private String mergeRawAndSalt() {
		// For raw "pwd" and salt 42 the hashed text is "pwd{42}"; without a salt only raw is
		// hashed.
		return this.salt != null ? this.raw.concat("{").concat(this.salt.toString()).concat("}")
				: this.raw;
	}
}
