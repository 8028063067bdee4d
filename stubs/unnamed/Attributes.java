/*
 * Stand-in for the ISIMUI framework: reads attribute values.
 */
package unnamed;

public final class Attributes {
	private Attributes() {
	}

	public static boolean toBoolean(String value) {
		return "true".equals(value);
	}
}
