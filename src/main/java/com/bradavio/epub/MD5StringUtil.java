/*
 * Hashes a string's UTF-8 bytes with MD5 and renders the digest as hex text.
 */
package com.bradavio.epub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5StringUtil {
	// the string's MD5 as 32 lowercase hex digits
	public static String md5StringFor(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder(32);
			// Masking with 0xff keeps negative bytes to two digits, and %02x pads small values, so
			// 10 becomes 0a.
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
