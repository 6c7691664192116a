/*
 * Desktop implementation of GenericFunctions: createInstance installs it as the shared instance,
 * which then supplies the configuration it was built with, the Swing dialogs wrapper and a system
 * helper that opens files.
 */
package com.daldavia.general.desktop.generic;

import com.daldavia.applications.common.configuration.application.BaseApplicationConfigurationInterface;
import com.daldavia.general.desktop.dialogs.implementation.DesktopDialogsWrapper;
import com.daldavia.general.dialogs.DialogsWrapper;
import com.daldavia.generic.GenericFunctions;

import java.awt.Desktop;
import java.io.File;

/**
 * The Swing/desktop implementation behind GenericFunctions.instance().
 */
public class DesktopGenericFunctions extends GenericFunctions {
    protected BaseApplicationConfigurationInterface _appliConf = null;

    protected DesktopGenericFunctions(BaseApplicationConfigurationInterface appliConf) {
        _appliConf = appliConf;
    }

    public static void createInstance(BaseApplicationConfigurationInterface appliConf) {
        // Each call replaces the instance set by the one before.
        _instance = new DesktopGenericFunctions(appliConf);
    }

    @Override
    public BaseApplicationConfigurationInterface getAppliConf() {
        return( _appliConf );
    }

    @Override
    public DialogsWrapper getDialogsWrapper() {
        return( DesktopDialogsWrapper.instance() );
    }

    @Override
    public SystemFunctions getSystem() {
        // Opens the file with the program the desktop associates with it; Desktop.getDesktop()
        // throws UnsupportedOperationException where the desktop API is not supported.
        return( fileName -> Desktop.getDesktop().open(new File(fileName)) );
    }
}
