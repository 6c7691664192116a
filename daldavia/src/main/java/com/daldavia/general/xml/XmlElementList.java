/*
 * Container that XmlElement.getChildrenByName fills with the matching children, in the order they
 * were added.
 */
package com.daldavia.general.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Elements found by name, in document order.
 */
public class XmlElementList
{
    protected List<XmlElement> _list = new ArrayList<>();

    public void add(XmlElement xe) {
        _list.add(xe);
    }

    public Collection<XmlElement> getCollection() {
        // The backing list itself is returned, so changes through it change this list.
        return _list;
    }
}
