package com.daldavia.general.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * An XML element held in memory: a name, a text and its children in document order. No attributes.
 */
public class XmlElement
{
    protected String _name;
    protected String _text;
    protected List<XmlElement> _children = new ArrayList<>();

    public XmlElement(String name) {
        this(name, null);
    }

    public XmlElement(String name, String text) {
        _name = name;
        _text = text;
    }

    public String getName() {
        return _name;
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        _text = text;
    }

    public void addChild(XmlElement child) {
        _children.add(child);
    }

    /**
     * First child with that name, or null.
     */
    public XmlElement getChild(String name) {
        return _children.stream().filter(ch -> ch.getName().equals(name)).findFirst().orElse(null);
    }

    public XmlElementList getChildrenByName(String name) {
        XmlElementList result = new XmlElementList();
        _children.stream().filter(ch -> ch.getName().equals(name)).forEach(result::add);
        return result;
    }

    public List<XmlElement> getAllChildren() {
        return _children;
    }
}
