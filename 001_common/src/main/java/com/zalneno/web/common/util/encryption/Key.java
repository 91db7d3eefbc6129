/*
 * Encrypts or decrypts a stored text with given key bytes under AES, DESede or RSA, and passes
 * ciphertext around as hex text. The public methods only pick the algorithm name. The two private
 * methods build the key, run a Cipher once and wrap every failure in a RuntimeException.
 */
package com.zalneno.web.common.util.encryption;

import com.zalneno.web.common.util.encode.HexHandler;
import com.zalneno.web.common.util.encode.Utf8Handler;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密算法类有 key
 *
 */
public final class Key {
	private String raw;
	private byte[] keyBytes;
	
	public Key(String raw, byte[] keyBytes) {
		this.raw = raw;
		this.keyBytes = keyBytes;
	}
	
	public String encryptAES() {
		return encrypt("AES");
	}
	
	public String encrypt3DES() {
		return encrypt("DESede");
	}
	
	public String encryptRSA() {
		return encrypt("RSA");
	}
	
	public String decryptAES() {
		return decrypt("AES");
	}
	
	public String decrypt3DES() {
		return decrypt("DESede");
	}
	
	public String decryptRSA() {
		return decrypt("RSA");
	}
	
	private String encrypt(String algStr) {
		Cipher cipher = null;
		try {
			// For RSA the bytes must be an X.509-encoded public key. For AES and DESede they are
			// used directly as the secret key, so their length must suit the algorithm, such as
			// 16, 24 or 32 bytes for AES.
			java.security.Key key = "RSA".equals(algStr)
					? KeyFactory.getInstance(algStr).generatePublic(new X509EncodedKeySpec(keyBytes))
					: new SecretKeySpec(keyBytes, algStr);
			cipher = Cipher.getInstance(algStr);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] encrypted = cipher.doFinal(Utf8Handler.encode(raw));
			return new String(HexHandler.encode(encrypted));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	
	}

	/**
	 * Decrypts the hex encoded raw text.
	 * @param algStr 
	 * @return
	 */
	private String decrypt(String algStr) {
		
		Cipher cipher = null;
		try {
			// Decryption under RSA needs the PKCS#8-encoded private key that matches the public
			// key used to encrypt.
			java.security.Key key = "RSA".equals(algStr)
					? KeyFactory.getInstance(algStr).generatePrivate(new PKCS8EncodedKeySpec(keyBytes))
					: new SecretKeySpec(keyBytes, algStr);
			cipher = Cipher.getInstance(algStr);
			
			cipher.init(Cipher.DECRYPT_MODE, key);
			// raw must hold the hex text produced by encrypt; the plain bytes are read back as
			// UTF-8.
			byte[] decrypted = cipher.doFinal(HexHandler.decode(raw));
			return new String(decrypted, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}	
	}
}
