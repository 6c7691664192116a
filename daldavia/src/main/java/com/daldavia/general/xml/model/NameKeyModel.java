package com.daldavia.general.xml.model;

/**
 * A model whose key is its name.
 */
public interface NameKeyModel extends KeyModel<String>
{
    String getName();

    void setName(String name);
}
