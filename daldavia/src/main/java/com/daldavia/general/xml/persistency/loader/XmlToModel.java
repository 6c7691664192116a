/*
 * Builds a model from the XmlElement tree read from a file, starting at the document's root
 * element.
 */
package com.daldavia.general.xml.persistency.loader;

import com.daldavia.general.xml.XmlElement;

public interface XmlToModel<T>
{
    T build(XmlElement xmlElement);
}
