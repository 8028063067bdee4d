/*
 * Stand-in for the outside number helper: a number padded with leading zeros to the given width.
 */
package unnamed;

public final class NumberFormatter {
	private NumberFormatter() {
	}

	public static String format(int value, int width) {
		StringBuffer out = new StringBuffer(String.valueOf(value));
		while (out.length() < width) {
			out.insert(0, '0');
		}
		return out.toString();
	}
}
