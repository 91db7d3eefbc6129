/*
 * Checks EncryptionHandler's builders: messageDigest takes text plus an optional second value
 * (null for none) and gives hex digests, key takes text plus raw key bytes for AES, 3DES and RSA,
 * and crc gives a CRC-32 checksum.
 */
package com.zalneno.web.common.util.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Test;

/**
 * Digests, keyed ciphers and CRC-32 through EncryptionHandler.
 */
public class EncryptionHandlerTest {

	@Test
	public void messageDigestsGiveLowercaseHex() {
		// These are the standard MD5, SHA-1 and SHA-256 digests of "abc", so the checks pin down
		// both the algorithm and the lowercase hex output.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptionHandler.messageDigest("abc", null).encryptMD5());
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", EncryptionHandler.messageDigest("abc", null).encryptSHA1());
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				EncryptionHandler.messageDigest("abc", null).encryptSHA256());
	}

	@Test
	public void saltIsAppendedInBracesAndTimesRehashTheDigest() {
		// Both a second value of 7 and encryptTimes(2) change the MD5 result compared with the
		// plain digest above.
		assertEquals("3427ad746cc60f59caf59a677c7ac009", EncryptionHandler.messageDigest("abc", 7).encryptMD5());
		assertEquals("af5da9f45af7a300e3aded972f8ff687", EncryptionHandler.messageDigest("abc", null).encryptTimes(2).encryptMD5());
		// fewer than one time counts as one
		assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptionHandler.messageDigest("abc", null).encryptTimes(0).encryptMD5());
	}

	@Test
	public void aesAndTripleDesRoundTrip() {
		// 16 bytes is a valid AES-128 key length; decrypting with a fresh builder shows that the
		// ciphertext string alone, with the same key, is enough to recover the text.
		byte[] aesKey = "0123456789abcdef".getBytes();
		String aes = EncryptionHandler.key("机密 text", aesKey).encryptAES();
		assertEquals("机密 text", EncryptionHandler.key(aes, aesKey).decryptAES());

		// 24 bytes is the length of a three-key 3DES key.
		byte[] desKey = "0123456789abcdef01234567".getBytes();
		String des = EncryptionHandler.key("机密 text", desKey).encrypt3DES();
		assertNotEquals(aes, des);
		assertEquals("机密 text", EncryptionHandler.key(des, desKey).decrypt3DES());
	}

	@Test
	public void rsaEncryptsWithThePublicKeyAndDecryptsWithThePrivateKey() throws Exception {
		// getEncoded gives the X.509 form for the public key and PKCS#8 for the private key, and
		// key() receives them as raw bytes.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		String encrypted = EncryptionHandler.key("机密 text", pair.getPublic().getEncoded()).encryptRSA();
		assertEquals("机密 text", EncryptionHandler.key(encrypted, pair.getPrivate().getEncoded()).decryptRSA());
	}

	@Test(expected = RuntimeException.class)
	public void aWrongKeyLengthFails() {
		EncryptionHandler.key("text", new byte[5]).encryptAES();
	}

	@Test
	public void crc32OfTheUtf8Bytes() {
		// The expected value is the CRC-32 of the UTF-8 bytes, not of any other encoding.
		assertEquals(1510599991L, EncryptionHandler.crc("中文").crc32());
	}
}
