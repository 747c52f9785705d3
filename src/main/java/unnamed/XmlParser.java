/*
 * Turns an XML stream into a tree of XmlNode objects using the kXML pull parser. Start tags create
 * a node with the current one as its parent, end tags step back to that parent, and text is stored
 * on the current node, so the parent links serve as the stack. Setup and parse errors are rethrown
 * as unchecked exceptions.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlParser {

    public static XmlNode parse(InputStream in) {
        InputStreamReader reader = new InputStreamReader(in);
        XmlPullParser parser = new KXmlParser();
        try {
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            throw new RuntimeException("Could not create xml parser." + e);
        }

        // The synthetic root has no name; callers reach the document element as its first child.
        XmlNode root = new XmlNode(null, null, -1), current = root;
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                String tagName = parser.getName();
                int eventType = parser.getEventType();
                if (eventType == XmlPullParser.START_TAG) {
                    // Attributes stay null when a tag has none.
                    Hashtable attributes = null;
                    int c = parser.getAttributeCount();
                    if (c > 0) {
                        attributes = new Hashtable();
                        for (int i = 0; i < c; ++i) {
                            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                    }
                    current = new XmlNode(current, tagName, attributes, eventType);
                } else if (eventType == XmlPullParser.END_TAG) {
                    current = current.parent;
                } else if (eventType == XmlPullParser.TEXT) {
                    // Each text event replaces the node's text, so only the last text segment of a
                    // node is kept, including whitespace that falls between its child tags.
                    current.text = parser.getText();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not parse tree:" + e);
        }

        return root;
    }
}
