/*
 * Stand-in for the outside XML pull parser that both MIDlets use: it hands on to kXML 2.
 * Event types are kXML's: 1 end of document, 2 start tag, 3 end tag.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {
	private final KXmlParser parser = new KXmlParser();

	public void parse(InputStream in, String encoding) throws ResponseFormatException {
		try {
			parser.setInput(in, encoding);
		} catch (XmlPullParserException e) {
			throw new ResponseFormatException(e.getMessage());
		}
	}

	public void parse(Reader in) throws ResponseFormatException {
		try {
			parser.setInput(in);
		} catch (XmlPullParserException e) {
			throw new ResponseFormatException(e.getMessage());
		}
	}

	public int next() throws ResponseFormatException, IOException {
		try {
			return parser.next();
		} catch (XmlPullParserException e) {
			throw new ResponseFormatException(e.getMessage());
		}
	}

	public int getEventType() throws ResponseFormatException {
		try {
			return parser.getEventType();
		} catch (XmlPullParserException e) {
			throw new ResponseFormatException(e.getMessage());
		}
	}

	public String getName() {
		return parser.getName();
	}

	public String getAttribute(String namespace, String name) {
		return parser.getAttributeValue(namespace, name);
	}
}
