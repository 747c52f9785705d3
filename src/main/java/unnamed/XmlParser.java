package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class XmlParser {

    public static XmlNode parse(InputStream in) {
        InputStreamReader reader = new InputStreamReader(in);
        XmlPullParser parser;
        try {
            parser = new XmlPullParser(reader);
        } catch (IOException e) {
            throw new RuntimeException("Could not create xml parser." + e);
        }

        XmlNode root = new XmlNode(null, null, -1), current = root;
        try {
            while (parser.next() != 1) {  // 1: end of document
                String tagName = parser.tagName;
                int eventType = parser.eventType;
                if (eventType == 2) {  // start tag
                    Hashtable attributes = null;
                    int c = parser.attributeCount;
                    if (c > 0) {
                        attributes = new Hashtable();
                        for (int i = 0; i < c; ++i) {
                            attributes.put(parser.attributeName(i), parser.attributeValue(i));
                        }
                    }
                    current = new XmlNode(current, tagName, attributes, eventType);
                } else if (eventType == 3) {  // end tag
                    current = current.parent;
                } else if (eventType == 4) {  // text
                    current.text = parser.text();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not parse tree:" + e);
        }

        return root;
    }
}
