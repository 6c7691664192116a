/*
 * Base of the wrapper events: the type is fixed at construction, while builders fill in the source
 * component and the payload afterwards through the setters.
 */
package com.daldavia.general.view.evt.wrapper.impl;

import com.daldavia.general.view.evt.wrapper.GenericWrapperEvent;

/**
 * Event of a wrapped component: its type bit, its source component and its payload.
 */
public class GenComponentWrapperEvent<PP, DD> implements GenericWrapperEvent {

    protected long _eventType;
    protected PP _genComponent;
    protected DD _eventData;

    public GenComponentWrapperEvent(long eventType) {
        // Listener lists compare this value bitwise with each listener's mask to decide whether to
        // deliver the event.
        _eventType = eventType;
    }

    @Override
    public long getEventType() {
        return _eventType;
    }

    public void setGenComponent(PP genComponent) {
        _genComponent = genComponent;
    }

    public DD getEventData() {
        return _eventData;
    }

    public void setEventData(DD eventData) {
        _eventData = eventData;
    }
}
