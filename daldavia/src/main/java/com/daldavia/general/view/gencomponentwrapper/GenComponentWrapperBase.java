/*
 * Implements the common part of a component wrapper: it holds the wrapped component, an event
 * builder, a listener list and the GUI-system hooks. Subclasses attach their component listeners
 * in addListeners and detach them in removeListeners. Events built by the builder are dispatched
 * to the listener list, and releaseResources empties that list before detaching the component
 * listeners. It also provides helpers to show a wait cursor during a task, convert zoomed sizes,
 * queue work on the event dispatch thread and delegate call-stack bookkeeping.
 */
package com.daldavia.general.view.gencomponentwrapper;

import com.daldavia.general.ArrayFunctions;
import com.daldavia.general.CallStackFunctions;
import com.daldavia.general.ExecutionFunctions;
import com.daldavia.general.number.IntegerFunctions;
import com.daldavia.general.view.ReleaseResourcesable;
import com.daldavia.general.view.evt.wrapper.ListOfGenComponentWrapperEventContextListenersBase;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEventBuilder;
import com.daldavia.general.view.internationalization.window.GenInternationalizedWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class GenComponentWrapperBase<GC, EV extends GenComponentWrapperEvent>
            implements GenComponentWrapper<GC, EV> {

    protected GC genComponent;

    protected ListOfGenComponentWrapperEventContextListenersBase<GC, EV> _listenersList;

    protected GenComponentWrapperEventBuilder<EV> _eventBuilder;

    protected GuiSystemDependingFunctions guiSystemDependingFunctions;

    /**
     * The constructor does not call init, so the listener list stays null until the subclass calls
     * init once its own state is ready.
     */
    public GenComponentWrapperBase(GC genComponent,
                                   GenComponentWrapperEventBuilder<EV> eventBuilder,
                                   GuiSystemDependingFunctions guiSystemDependingFunctions) {
        _eventBuilder = eventBuilder;
        this.genComponent = genComponent;
        this.guiSystemDependingFunctions = guiSystemDependingFunctions;
    }

    /**
     * The list is created before addListeners so that component callbacks registered there can
     * already dispatch through it. Adding or removing wrapper listeners, notifyEvt and
     * releaseResources all go through this list, so they depend on init having run.
     */
    protected void init() {
        _listenersList = createListenersList();

        addListeners();
    }

    /**
     * The finally block restores the cursor even if the task throws. When there is no main window,
     * the task just runs without any cursor change.
     */
    protected void taskWithClock(Runnable runnable) {
        GenInternationalizedWindow window = getMainWindow();
        if(window != null)
            window.changeToWaitCursor();
        try {
            runnable.run();
        }
        finally {
            if(window != null)
                window.revertChangeToWaitCursor();
        }
    }

    protected abstract GenInternationalizedWindow getMainWindow();

    @Override
    public GC getGenComponent() {
        return genComponent;
    }

    @Override
    public void setGenComponent(GC genComponent) {
        this.genComponent = genComponent;
    }

    @Override
    public GenComponentWrapperEventBuilder<EV> getEventBuilder() {
        return _eventBuilder;
    }

    protected ListOfGenComponentWrapperEventContextListenersBase<GC, EV> createListenersList() {
        return new ListOfGenComponentWrapperEventContextListenersBase<>();
    }

    protected ListOfGenComponentWrapperEventContextListenersBase<GC, EV> getListenersList() {
        return _listenersList;
    }

    @Override
    public void addWrapperListener(Consumer<? super EV> listener, Long... eventTypes) {
        getListenersList().addListenerContext(listener, eventTypes);
    }

    @Override
    public void removeWrapperListener(Consumer<? super EV> listener) {
        getListenersList().remove(listener);
    }

    @Override
    public void notifyEvt(EV evt) {
        getListenersList().notifyEvt(evt);
    }

    /**
     * Wrapper listeners are dropped first, and only then are the subclass's component listeners
     * detached.
     */
    @Override
    public void releaseResources() {
        getListenersList().clear();
        removeListeners();
    }

    protected abstract void addListeners();

    protected abstract void removeListeners();

    /**
     * Only objects that implement ReleaseResourcesable are handled, and their release runs through
     * safeMethodExecution. Any other object is ignored.
     */
    protected void releaseResources(Object object) {
        if(object instanceof ReleaseResourcesable)
            ExecutionFunctions.instance().safeMethodExecution( () -> ((ReleaseResourcesable) object).releaseResources() );
    }

    protected int zoomValue(int value, double zoom) {
        int res = IntegerFunctions.zoomValueFloor(value, zoom);
        return( res );
    }

    /**
     * Unzooming reuses the zoom helper with the reciprocal factor, so a zoom of 2.0 becomes 0.5.
     * It also uses the ceiling variant, where zoomValue uses the floor variant.
     */
    protected int unzoomValue(int value, double zoom) {
        int res = IntegerFunctions.zoomValueCeil(value, (1.0d / zoom) );
        return( res );
    }

    /**
     * Builds an event from a numeric type code. The overload below builds one from an event class.
     */
    protected EV createEvt(long type) {
        return getEventBuilder().buildEvent(type);
    }

    @Override
    public<EVT extends EV> EVT createEvt(Class<EVT> clazz) {
        return getEventBuilder().buildEvent(clazz);
    }

    /**
     * Dispatches the event built for type code 1 to the listeners registered for it.
     */
    protected void notifyHasBeenModified() {
        notifyEvt( createEvt(1L) );
    }

    protected List<Exception> createCallStacksList() {
        return new ArrayList<>();
    }

    protected CallStackFunctions getCallStackFun() {
        return CallStackFunctions.instance();
    }

    @Override
    public void addCallStack(String msg, List<Exception> callStack) {
        getCallStackFun().addCallStack(msg, callStack);
    }

    @Override
    public void logCallStacks(String msg, List<Exception> callStack) {
        getCallStackFun().logCallStacks(msg, callStack);
    }

    protected boolean isEmpty(int []v) {
        return ArrayFunctions.instance().isEmpty(v);
    }

    @Override
    public GuiSystemDependingFunctions getGuiSystemDependingFunctions() {
        return guiSystemDependingFunctions;
    }

    protected void invokeLaterEventDispatchThread(Runnable runnable) {
        getGuiSystemDependingFunctions().invokeLaterEventDispatchThread(runnable);
    }

}
