/*
 * Defines the contract for a wrapper around a GUI component of type GC that publishes typed events
 * to registered listeners. Events are built through the wrapper's event builder, either by class
 * or by the implementation's own type codes, and are then dispatched with notifyEvt. The wrapper
 * can be refreshed, release its resources, and record and log call stacks.
 */
package com.daldavia.general.view.gencomponentwrapper;

import com.daldavia.general.update.Updateable;
import com.daldavia.general.view.ReleaseResourcesable;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEventBuilder;

import java.util.List;
import java.util.function.Consumer;

public interface GenComponentWrapper<GC, EV extends GenComponentWrapperEvent>
        extends ReleaseResourcesable, Updateable {

    public GC getGenComponent();
    public void setGenComponent(GC comp);
    public GenComponentWrapperEventBuilder<EV> getEventBuilder();
    
    /**
     * Each listener is registered together with the event type codes given for it, so a listener
     * can subscribe to a subset of events.
     */
    public void addWrapperListener(Consumer<? super EV> listener, Long... eventTypes );

    public void removeWrapperListener(Consumer<? super EV> listener);

    public void notifyEvt(EV evt);

    @Override
    public void releaseResources();

    public<EVT extends EV> EVT createEvt(Class<EVT> clazz);

    public void updateInternal();

    public void addCallStack(String msg, List<Exception> callStack);

    public void logCallStacks(String msg, List<Exception> callStack);

    public GuiSystemDependingFunctions getGuiSystemDependingFunctions();

}
