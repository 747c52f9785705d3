package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The pull parser that XmlParser drives; kXML does the parsing, and its event numbers are kept.
 */
public final class XmlPullParser {

    public String tagName;
    public int eventType;
    public int attributeCount;
    private final KXmlParser parser = new KXmlParser();

    public XmlPullParser(Reader reader) throws IOException {
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            throw new IOException(e.toString());
        }
    }

    public int next() throws IOException {
        try {
            eventType = parser.next();
        } catch (XmlPullParserException e) {
            throw new IOException(e.toString());
        }
        tagName = parser.getName();
        attributeCount = parser.getAttributeCount();
        return eventType;
    }

    public String attributeName(int index) {
        return parser.getAttributeName(index);
    }

    public String attributeValue(int index) {
        return parser.getAttributeValue(index);
    }

    public String text() {
        return parser.getText();
    }
}
