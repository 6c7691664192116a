package com.daldavia.general.xml.persistency.loader.impl;

import com.daldavia.general.xml.XmlElement;
import com.daldavia.general.xml.persistency.loader.ModelToXml;

public abstract class ModelToXmlBase<T> implements ModelToXml<T>
{
    protected XmlElement createElement(String name) {
        return new XmlElement(name);
    }

    /**
     * A null value gives an element with no text.
     */
    protected XmlElement createStringElement(String name, String value) {
        return new XmlElement(name, value);
    }

    protected XmlElement createStringElement(String name, long value) {
        return createStringElement(name, String.valueOf(value));
    }

    /**
     * Whole numbers are written without decimals ("12", not "12.0"), so integer readers take them.
     */
    protected XmlElement createStringElement(String name, double value) {
        String text = (value == Math.rint(value) && !Double.isInfinite(value))
                        ? String.valueOf((long) value) : String.valueOf(value);
        return createStringElement(name, text);
    }
}
