package com.daldavia.general.desktop.view.zoom.mapper;

import java.awt.Component;

/**
 * Gives the component that stands for an original one after the zoom framework has replaced it.
 */
public interface ComponentMapper {

    public <T extends Component> T mapComponent(T original);
}
