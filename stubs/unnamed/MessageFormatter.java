/*
 * Stand-in for the outside text helper: replaces {0}, {1}, ... in a pattern with the given strings.
 */
package unnamed;

public final class MessageFormatter {
	private MessageFormatter() {
	}

	public static String format(String pattern, String[] args) {
		String out = pattern;
		for (int i = 0; i < args.length; i++) {
			out = out.replace("{" + i + "}", args[i]);
		}
		return out;
	}
}
