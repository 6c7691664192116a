package com.daldavia.general.view.gencomponentwrapper;

/**
 * Abstracts the GUI toolkit's way of deferring a task to its event thread.
 */
public interface GuiSystemDependingFunctions {

    public void invokeLaterEventDispatchThread(Runnable runnable);

}
