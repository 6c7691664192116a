/*
 * Abstract Swing panel that holds the application configuration and a dark mode flag and lets
 * callers register consumers for wrapper events by event type. Subclasses supply the event builder
 * through createEventBuilder and invert their own children's colours in invertColorsChild. The
 * builder and listener list stay null until init runs, so init must come before any listener is
 * added or removed; a subclass that passes false for init has to call it itself.
 */
package com.daldavia.general.desktop.view.panels.evt;

import com.daldavia.applications.common.configuration.application.BaseApplicationConfigurationInterface;
import com.daldavia.general.desktop.view.color.ColorInversor;
import com.daldavia.general.desktop.view.zoom.mapper.ComponentMapper;
import com.daldavia.general.view.evt.wrapper.ListOfGenComponentWrapperEventContextListenersBase;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEvent;
import com.daldavia.general.view.evt.wrapper.impl.GenComponentWrapperEventBuilder;

import java.util.function.Consumer;

import javax.swing.JPanel;

/**
 * Panel that sends wrapper events to its listeners. init() (called by the constructor when asked,
 * otherwise by the subclass) creates the event builder and the listener list.
 */
public abstract class CustomJPanelBaseWithJComponentEvt extends JPanel
{
    protected BaseApplicationConfigurationInterface _appliConf;

    /**
     * Set only by the constructor; nothing in this class changes it afterwards.
     */
    protected boolean _darkMode;

    protected GenComponentWrapperEventBuilder<GenComponentWrapperEvent> _eventBuilder;

    protected ListOfGenComponentWrapperEventContextListenersBase<JPanel, GenComponentWrapperEvent> _listenersList;

    public CustomJPanelBaseWithJComponentEvt( BaseApplicationConfigurationInterface appliConf,
                                              boolean darkMode, boolean init ) {
        _appliConf = appliConf;
        _darkMode = darkMode;
        // Passing false lets a subclass delay init until its own fields exist, because
        // createEventBuilder is overridden and would otherwise run before the subclass constructor
        // body.
        if( init )
            init();
    }

    protected void init() {
        // The listener list is created before the builder, so createEventBuilder can already reach
        // it through getListenersList().
        _listenersList = new ListOfGenComponentWrapperEventContextListenersBase<>();
        _eventBuilder = createEventBuilder();
    }

    protected abstract GenComponentWrapperEventBuilder<GenComponentWrapperEvent> createEventBuilder();

    public GenComponentWrapperEventBuilder<GenComponentWrapperEvent> getEventBuilder() {
        return( _eventBuilder );
    }

    public ListOfGenComponentWrapperEventContextListenersBase<JPanel, GenComponentWrapperEvent> getListenersList() {
        return( _listenersList );
    }

    protected BaseApplicationConfigurationInterface getAppliConf() {
        return( _appliConf );
    }

    protected boolean isDarkMode() {
        return( _darkMode );
    }

    protected abstract void invertColorsChild( ColorInversor colorInversor );

    /**
     * This base holds no child fields of its own to map.
     */
    public void setComponentMapper( ComponentMapper componentMapper ) {
    }

    /**
     * Adding and removing both go through getListenersList(), so a subclass that overrides it
     * redirects both.
     */
    public void addWrapperListener( Consumer<? super GenComponentWrapperEvent> listener, Long... eventTypes ) {
        getListenersList().addListenerContext( listener, eventTypes );
    }

    public void removeWrapperListener( Consumer<? super GenComponentWrapperEvent> listener ) {
        getListenersList().remove( listener );
    }
}
