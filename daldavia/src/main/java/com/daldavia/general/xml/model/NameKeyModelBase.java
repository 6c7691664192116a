package com.daldavia.general.xml.model;

/**
 * Keeps identity equals: image model lists rely on it.
 */
public class NameKeyModelBase implements NameKeyModel
{
    protected String _name;

    public NameKeyModelBase(String name) {
        _name = name;
    }

    @Override
    public String getKey() {
        return getName();
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public void setName(String name) {
        _name = name;
    }
}
