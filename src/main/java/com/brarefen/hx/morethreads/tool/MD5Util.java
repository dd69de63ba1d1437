package com.brarefen.hx.morethreads.tool;

import java.security.MessageDigest;

/**
 * MD5工具，生成32位小写十六进制串
 */
public class MD5Util {

	public static String MD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuffer strBuf = new StringBuffer(digest.length * 2);
			for (int i = 0; i < digest.length; i++) {
				int itmp = digest[i] & 0xFF;
				// Bytes below 0x10 get a leading zero so each byte yields two digits, e.g. 0x0a
				// gives "0a" and the result stays 32 characters.
				if (itmp < 0x10) {
					strBuf.append("0");
				}
				strBuf.append(Integer.toString(itmp, 16));
			}
			return strBuf.toString();
		} catch (Exception e) {
			// Checked exceptions are rethrown unchecked so callers need no try block.
			throw new RuntimeException(e);
		}
	}
}
