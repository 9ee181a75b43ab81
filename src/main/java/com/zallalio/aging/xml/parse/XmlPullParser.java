/*
 * Builds a tree of Node objects from XML using an XmlPull parser. Each start tag creates a node
 * with its qualified name and attributes, attaches it to the current node and becomes the current
 * node. An end tag moves back to the parent, and text goes to the current node. Any failure, in
 * setup or in parsing, is rethrown wrapped in a ParserException.
 */
package com.zallalio.aging.xml.parse;

import android.util.Log;

import com.zallalio.aging.xml.Node;
import com.zallalio.aging.xml.Parser;
import com.zallalio.aging.xml.ParserException;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserFactory;

public class XmlPullParser extends Parser {

    private static String TAG = "DragonAging-XmlPullparser";

    /**
     * Reads the whole stream with the given parser and returns the first element started, or null
     * if the document holds no element.
     */
    public Node parse(org.xmlpull.v1.XmlPullParser xpp, InputStream is)
            throws ParserException {
        try {
            // A null encoding lets the parser detect the encoding from the stream itself.
            xpp.setInput(is, null);
            Node root = null;
            Node node = null;
            Node child = null;
            int event = xpp.getEventType();
            while (event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case org.xmlpull.v1.XmlPullParser.START_TAG:
                    child = new Node();
                    String prefix = xpp.getPrefix();
                    String name = xpp.getName();
                    Log.e(TAG, "name = " + name);
                    StringBuffer sb = new StringBuffer();
                    // With namespace awareness on, a tag written a:b has prefix a and name b, so
                    // the node name is rebuilt as "a:b"; unprefixed tags keep just the name.
                    if ((prefix != null) && (prefix.length() > 0)) {
                        sb.append(prefix);
                        sb.append(':');
                    }
                    if ((name != null) && (name.length() > 0)) {
                        sb.append(name);
                    }
                    child.setName(sb.toString());
                    int attrLength = xpp.getAttributeCount();
                    for (int i = 0; i < attrLength; i++) {
                        child.setAttribute(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                    }
                    if (node != null) {
                        node.addNode(child);
                    }
                    // The first element becomes the root; every later one has already been linked
                    // to the current node above.
                    if (root == null) {
                        node = root = child;
                    } else {
                        node = child;
                    }
                    break;
                case org.xmlpull.v1.XmlPullParser.END_TAG:
                    // Steps the current node back up so that later siblings attach to the
                    // enclosing element.
                    node = node.getParentNode();
                    break;
                case org.xmlpull.v1.XmlPullParser.TEXT:
                    // Whitespace between tags also arrives as TEXT events and is passed to
                    // setValue; text before the first element is skipped because node is still
                    // null.
                    String value = xpp.getText();
                    if (value != null && node != null) {
                        node.setValue(value);
                    }
                    break;
                default:
                }
                event = xpp.next();
            }
            return root;
        } catch (Exception e) {
            throw new ParserException(e);
        }
    }

    @Override
    public Node parse(InputStream is) throws ParserException {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getPrefix report prefixes, which the other parse method
            // folds into node names.
            factory.setNamespaceAware(true);
            return parse(factory.newPullParser(), is);
        } catch (Exception e) {
            throw new ParserException(e);
        }
    }

}
