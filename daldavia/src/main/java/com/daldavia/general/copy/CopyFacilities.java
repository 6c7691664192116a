package com.daldavia.general.copy;

/**
 * An object that can take another's state and make copies of itself.
 */
public interface CopyFacilities<C> {

    void copy(C that);

    C createCopy();
}
