/*
 * Stand-in for the outside MD5 helper: hands on to the JVM's MessageDigest and answers lower-case hex.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Digest {
	private final MessageDigest digest;

	public Md5Digest() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public void update(String text) {
		digest.update(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public String hexDigest() {
		StringBuffer hex = new StringBuffer();
		byte[] bytes = digest.digest();
		for (int i = 0; i < bytes.length; i++) {
			hex.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
		}
		return hex.toString();
	}
}
