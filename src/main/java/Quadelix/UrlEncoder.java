package Quadelix;

import java.io.UnsupportedEncodingException;

/**
 * Encodes a value of a request body sent as application/x-www-form-urlencoded: its UTF-8 bytes,
 * letters, digits and "-_.*" as they are, every other byte as %XX, so that "&", "=", "+" and
 * spaces in what a user typed stay inside their value.
 */
final class UrlEncoder {
	private static final String HEX = "0123456789ABCDEF";

	private UrlEncoder() {
	}

	static String encode(String value) {
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = value.getBytes();
		}
		StringBuffer encoded = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0) {
				encoded.append((char) b);
			} else {
				encoded.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
			}
		}
		return encoded.toString();
	}
}
