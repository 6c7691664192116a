/*
 * Helpers that read child values of an XmlElement: optional readers return null when the child or
 * the parent is missing, while mandatory readers throw IllegalArgumentException naming the child
 * and its parent.
 */
package com.daldavia.general.xml.persistency.loader.impl;

import com.daldavia.general.xml.XmlElement;
import com.daldavia.general.xml.persistency.loader.XmlToModel;

import java.lang.reflect.Method;

public abstract class XmlToModelBase<T> implements XmlToModel<T>
{
    protected String getOptionalChildString(XmlElement xe, String child) {
        // A null parent is treated like a missing child.
        XmlElement chXe = (xe == null) ? null : xe.getChild(child);
        return (chXe == null) ? null : chXe.getText();
    }

    protected String getMandatoryChildString(XmlElement xe, String child) {
        // Returns the child's text as stored, which is "" for an element without text loaded by
        // XmlSimpleFilePersistency; it is not trimmed here.
        return getMandatoryChildErrorMessage(xe, child).getText();
    }

    protected String getMandatoryChildStringErrorMessage(XmlElement xe, String child) {
        return getMandatoryChildString(xe, child);
    }

    protected XmlElement getMandatoryChild(XmlElement xe, String child) {
        return getMandatoryChildErrorMessage(xe, child);
    }

    /**
     * With a null parent the message names the parent as "null".
     */
    protected XmlElement getMandatoryChildErrorMessage(XmlElement xe, String child) {
        XmlElement result = (xe == null) ? null : xe.getChild(child);
        if (result == null)
            throw new IllegalArgumentException(String.format("Mandatory element <%s> missing in <%s>",
                                               child, (xe == null) ? null : xe.getName()));
        return result;
    }

    /**
     * Parsed with the static valueOf(String) of the class; null when the child is absent.
     */
    @SuppressWarnings("unchecked")
    protected <C> C getOptionalChildObject(XmlElement xe, String child, Class<C> cls) {
        String text = getOptionalChildString(xe, child);
        if (text == null)
            return null;
        try {
            // For Integer.class this finds Integer.valueOf, so "7" gives 7; a class without such a
            // method, or a value it rejects, ends in the IllegalArgumentException below with the
            // cause attached.
            Method valueOf = cls.getMethod("valueOf", String.class);
            return (C) valueOf.invoke(null, text.trim());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException(String.format("Wrong value of <%s> in <%s>: %s", child, xe.getName(), text), ex);
        }
    }

    protected Integer getMandatoryChildInt(XmlElement xe, String child) {
        // The parent's own name is used in the error message.
        return getInt(xe, child, xe.getName());
    }

    protected boolean getMandatoryChildBoolean(XmlElement xe, String child) {
        // Any text other than "true" in any letter case, including "", yields false rather than an
        // error.
        return Boolean.parseBoolean(getMandatoryChildString(xe, child).trim());
    }

    protected double getMandatoryChildDouble(XmlElement xe, String child) {
        String text = getMandatoryChildString(xe, child);
        try {
            // An empty text fails to parse and is reported with the child and parent names.
            return Double.parseDouble(text.trim());
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException(String.format("Wrong number in <%s> of <%s>: %s", child, xe.getName(), text), ex);
        }
    }

    protected int getInt(XmlElement xe, String child, String parentNameForMessage) {
        String text = getMandatoryChildErrorMessage(xe, child).getText();
        // Whole numbers go through Integer.parseInt, so "42" gives 42 and a value beyond the int
        // range fails; other text is parsed as a double, so "2.5" gives 3 and "12.0" gives 12.
        try {
            // a decimal written for a whole-number field is rounded
            return text.trim().matches("[-+]?\\d+") ? Integer.parseInt(text.trim()) : (int) Math.round(Double.parseDouble(text.trim()));
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException(String.format("Wrong integer in <%s> of %s: %s", child, parentNameForMessage, text), ex);
        }
    }
}
