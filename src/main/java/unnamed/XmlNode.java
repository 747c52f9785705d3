/*
 * Builds a tree of parsed elements; each node adds itself to its parent's children when it is
 * built, so nodes built in document order keep that order. Children are found by index or as the
 * first child with a given tag. Attributes come from the table passed in, and eventType is not
 * used.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class XmlNode {

    public XmlNode parent;
    public String text;
    private final String tagName;
    private final Hashtable attributes;
    private final Vector children = new Vector();

    public XmlNode(XmlNode parent, String tagName, int eventType) {
        this(parent, tagName, null, eventType);
    }

    public XmlNode(XmlNode parent, String tagName, Hashtable attributes, int eventType) {
        this.parent = parent;
        this.tagName = tagName;
        this.attributes = attributes;
        if (parent != null) {
            parent.children.addElement(this);
        }
    }

    public XmlNode child(int index) {
        return (XmlNode) children.elementAt(index);
    }

    public XmlNode child(String tagName) {
        for (int i = 0; i < children.size(); ++i) {
            XmlNode node = (XmlNode) children.elementAt(i);
            // Calls equals on the argument, so a null tagName throws NullPointerException, and a
            // child with a null tag never matches.
            if (tagName.equals(node.tagName)) {
                return node;
            }
        }
        return null;
    }

    public int childCount() {
        return children.size();
    }

    public String attribute(String name) {
        return attributes == null ? null : (String) attributes.get(name);
    }
}
