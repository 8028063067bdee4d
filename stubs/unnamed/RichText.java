/*
 * Stand-in for the ISIMUI framework: read-only text of a screen (see Component). Of its markup,
 * <br/> breaks the line and other tags are left out.
 */
package unnamed;

public class RichText extends Component {
	RichText() {
		super("text");
	}

	public void setText(String text) {
		setAttribute("value", text);
	}

	public static String plain(String markup) {
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < markup.length(); i++) {
			char c = markup.charAt(i);
			int end = c == '<' ? markup.indexOf('>', i) : -1;
			if (end < 0) {
				out.append(c);
				continue;
			}
			if (markup.substring(i + 1, end).trim().startsWith("br")) {
				out.append('\n');
			}
			i = end;
		}
		return out.toString();
	}
}
