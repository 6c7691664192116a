package com.daldavia.general.xml.model;

/**
 * A model that is stored in maps under its own key.
 */
public interface KeyModel<K>
{
    K getKey();
}
