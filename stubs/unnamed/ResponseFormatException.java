/*
 * Stand-in: the checked exception that XmlParser throws on a reply that is not well-formed XML.
 */
package unnamed;

public class ResponseFormatException extends Exception {
	public ResponseFormatException(String message) {
		super(message);
	}
}
