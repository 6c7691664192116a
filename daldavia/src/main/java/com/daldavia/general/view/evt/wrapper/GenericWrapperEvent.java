package com.daldavia.general.view.evt.wrapper;

/**
 * Root of the wrapper events. The event type is a single-bit mask.
 */
public interface GenericWrapperEvent {

    public long getEventType();
}
