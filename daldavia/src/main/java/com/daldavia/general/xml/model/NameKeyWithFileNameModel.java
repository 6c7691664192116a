/*
 * A name-keyed model that also records the file it was loaded from or saved to.
 */
package com.daldavia.general.xml.model;

public interface NameKeyWithFileNameModel extends NameKeyModel
{
    String getFileName();

    void setFileName(String fileName);
}
