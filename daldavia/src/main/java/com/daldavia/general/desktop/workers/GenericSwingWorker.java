package com.daldavia.general.desktop.workers;

import com.daldavia.generic.workers.GenericWorkerResult;

import java.awt.Component;

import javax.swing.SwingWorker;

/**
 * Swing worker of the desktop programs; the parent is the component the work belongs to (may be null).
 */
public abstract class GenericSwingWorker extends SwingWorker<GenericWorkerResult, Object> {
    protected Component _parent = null;

    protected GenericSwingWorker(Component parent) {
        _parent = parent;
    }
}
