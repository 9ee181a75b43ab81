package com.zallalio.aging.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a parsed XML file: its name, attributes, text and children in document order.
 */
public class Node {
    private String mName;
    private String mValue;
    private Node mParent;
    private final Map<String, String> mAttributes = new HashMap<>();
    private final List<Node> mNodes = new ArrayList<>();

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setAttribute(String name, String value) {
        mAttributes.put(name, value);
    }

    /** Null when the element has no such attribute. */
    public String getAttribute(String name) {
        return mAttributes.get(name);
    }

    /** Appends a child, which gets this node as its parent. */
    public void addNode(Node node) {
        node.mParent = this;
        mNodes.add(node);
    }

    public Node getParentNode() {
        return mParent;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public int getNNodes() {
        return mNodes.size();
    }

    public Node getNode(int index) {
        return mNodes.get(index);
    }
}
