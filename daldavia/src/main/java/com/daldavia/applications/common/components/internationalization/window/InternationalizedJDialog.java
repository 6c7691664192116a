package com.daldavia.applications.common.components.internationalization.window;

import com.daldavia.general.view.ViewComponent;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Dialog base: once a subclass has built its contents (initializationEnded), the callback given to
 * the constructor receives the dialog, later on the event thread. The close box goes through
 * formWindowClosing(true).
 */
public class InternationalizedJDialog extends JDialog
        implements InternationalizationInitializationEndCallback, ViewComponent {

    protected Consumer<InternationalizationInitializationEndCallback> _initializationEndCallback;

    public InternationalizedJDialog(Frame owner, boolean modal,
                                    Consumer<InternationalizationInitializationEndCallback> initializationEndCallback) {
        super(owner, modal);
        _initializationEndCallback = initializationEndCallback;
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                formWindowClosing(true);
            }
        });
    }

    /**
     * Subclasses call it at the end of their constructor.
     */
    protected void initializationEnded() {
        SwingUtilities.invokeLater(this::internationalizationInitializationEndCallback);
    }

    @Override
    public void internationalizationInitializationEndCallback() {
        if(_initializationEndCallback != null)
            _initializationEndCallback.accept(this);
    }

    /**
     * Shows the dialog; being modal, it returns when the dialog is closed.
     */
    public void setVisibleWithLock(boolean visible) {
        setVisible(visible);
    }

    /**
     * Hook for what a subclass holds besides its components.
     */
    public void M_releaseResources() {
    }

    public void formWindowClosing(boolean closeWindow) {
        setVisible(false);
        if(closeWindow)
            dispose();
    }

    @Override
    public ViewComponent getParentViewComponent() {
        return (getOwner() instanceof ViewComponent) ? (ViewComponent) getOwner() : null;
    }

    @Override
    public void releaseResources() {
        M_releaseResources();
        dispose();
    }
}
