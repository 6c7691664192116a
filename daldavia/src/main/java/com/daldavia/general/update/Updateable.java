package com.daldavia.general.update;

/**
 * Marks a component that can be updated.
 */
public interface Updateable {
}
