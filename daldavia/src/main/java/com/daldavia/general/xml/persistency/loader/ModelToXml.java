/*
 * Turns a model into an XmlElement tree whose root XmlSimpleFilePersistency writes as the document
 * element.
 */
package com.daldavia.general.xml.persistency.loader;

import com.daldavia.general.xml.XmlElement;

public interface ModelToXml<T>
{
    XmlElement build(T model);
}
