/*
 * Hashes a phone number's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lowercase hex
 * characters, or an empty string if any exception is thrown.
 */
package net.sourceforge.simcpux;

import java.security.MessageDigest;

public class MD5Utils {

	/** 注册等请求的ticket：手机号的MD5 */
	public static String registerTicket(String phone) {
		try {
			byte[] bytes = MessageDigest.getInstance("MD5").digest(phone.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
