/*
 * Checks how ListOfGenComponentWrapperEventContextListenersBase delivers events. Each event goes,
 * in registration order, to every listener whose registered types share a bit with the event type,
 * and remove takes a listener out by the same object. The first listener registers -1, which has
 * every bit set. The second registers bits 17 and 19, so it misses 1<<18.
 */
package com.daldavia.general.view.evt.wrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * Event types are bit masks: a listener gets the events sharing a bit with its types, -1 gets all.
 */
class ListOfGenComponentWrapperEventContextListenersBaseTest {

    @Test
    void deliversByMaskAndRemovesByIdentity() {
        ListOfGenComponentWrapperEventContextListenersBase<Object, GenComponentWrapperEvent> list =
                new ListOfGenComponentWrapperEventContextListenersBase<>();
        List<Long> all = new ArrayList<>(), some = new ArrayList<>();
        Consumer<GenComponentWrapperEvent> allListener = e -> all.add(e.getEventType());
        list.addListenerContext(allListener, -1L);
        list.addListenerContext(e -> some.add(e.getEventType()), 1L << 17, 1L << 19);

        for (long type : new long[] { 1L << 17, 1L << 18, 1L << 19 })
            list.notifyEvt(new GenComponentWrapperEvent<>(type));
        // Removed by the very object that was added, which is why this lambda is kept in a
        // variable.
        list.remove(allListener);
        list.notifyEvt(new GenComponentWrapperEvent<>(1L << 17));

        assertEquals(List.of(1L << 17, 1L << 18, 1L << 19), all);
        // The final 1<<17 reaches only this listener, since the first one was removed.
        assertEquals(List.of(1L << 17, 1L << 19, 1L << 17), some);
    }
}
