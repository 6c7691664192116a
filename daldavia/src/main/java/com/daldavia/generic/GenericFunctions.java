package com.daldavia.generic;

import com.daldavia.applications.common.configuration.application.BaseApplicationConfigurationInterface;
import com.daldavia.general.dialogs.DialogsWrapper;

import java.io.IOException;

/**
 * Toolkit-independent services of the running program; a toolkit installs its implementation at start.
 */
public abstract class GenericFunctions {
    protected static GenericFunctions _instance = null;

    public static GenericFunctions instance() {
        return( _instance );
    }

    public abstract BaseApplicationConfigurationInterface getAppliConf();

    public abstract DialogsWrapper getDialogsWrapper();

    public abstract SystemFunctions getSystem();

    /**
     * Services of the operating system.
     */
    public interface SystemFunctions {
        /** Opens a local document with the program the system associates with it. */
        void openDocument(String fileName) throws IOException;
    }
}
