package com.daldavia.general.view.evt.wrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Listeners of a wrapped component, each with the mask of the event types it wants. A listener
 * gets an event when its mask and the event type share a bit; -1, or no type at all, means every
 * type.
 */
public class ListOfGenComponentWrapperEventContextListenersBase<GC, EV extends GenericWrapperEvent> {

    protected static class ListenerContext<EV> {
        protected final Consumer<? super EV> _listener;
        protected final long _mask;

        protected ListenerContext(Consumer<? super EV> listener, long mask) {
            _listener = listener;
            _mask = mask;
        }
    }

    protected List<ListenerContext<EV>> _list = new CopyOnWriteArrayList<>();

    public void addListenerContext(Consumer<? super EV> listener, Long... eventTypes) {
        long mask = ((eventTypes == null) || (eventTypes.length == 0)) ? -1L : 0L;
        if(eventTypes != null)
            for(Long type: eventTypes)
                if(type != null)
                    mask |= type;
        _list.add(new ListenerContext<>(listener, mask));
    }

    public void remove(Consumer<? super EV> listener) {
        _list.removeIf(lc -> lc._listener == listener);
    }

    public void notifyEvt(EV evt) {
        for(ListenerContext<EV> lc: _list)
            if((lc._mask & evt.getEventType()) != 0)
                lc._listener.accept(evt);
    }

    public void clear() {
        _list.clear();
    }
}
