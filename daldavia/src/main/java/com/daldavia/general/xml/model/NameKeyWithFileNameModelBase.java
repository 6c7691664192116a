/*
 * Name-keyed model with a file name field, which XmlSimpleFilePersistency sets after each
 * successful load or save.
 */
package com.daldavia.general.xml.model;

public class NameKeyWithFileNameModelBase extends NameKeyModelBase implements NameKeyWithFileNameModel
{
    protected String _fileName;

    public NameKeyWithFileNameModelBase() {
        // Both the name and the file name start null.
        this(null);
    }

    public NameKeyWithFileNameModelBase(String name) {
        super(name);
    }

    @Override
    public String getFileName() {
        return _fileName;
    }

    @Override
    public void setFileName(String fileName) {
        _fileName = fileName;
    }
}
