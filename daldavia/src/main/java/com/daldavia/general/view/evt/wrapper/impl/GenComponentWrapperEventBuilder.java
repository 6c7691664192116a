package com.daldavia.general.view.evt.wrapper.impl;

/**
 * Creates the events of a wrapped component, with that component as their source.
 */
public interface GenComponentWrapperEventBuilder<EV extends GenComponentWrapperEvent> {

    public EV buildEvent(long type);

    public <EVT extends EV> EVT buildEvent(Class<EVT> clazz);
}
