/*
 * Turns a Swing component into a target for dropped or pasted file lists. init() installs a
 * TransferHandler whose importData reads the file list from the transfer, wraps it with
 * createEvent, and passes it to every listener through notifyEvt. The handler accepts any transfer
 * offering the platform file-list flavour. Listener registration can happen before or after init.
 */
package com.daldavia.general.desktop.view.transfer.component;

import com.daldavia.general.desktop.view.transfer.file.FileDragAndDropEvent;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Makes a component a drop target (and paste target) for files. init() installs the transfer handler; each drop
 * is delivered to the listeners as an event of type EV.
 */
public class DragAndDropComponentContextBase<EV>
{
    protected JComponent _component;

    /**
     * Copy-on-write, so a listener may unregister itself during notification.
     */
    protected List<Consumer<? super EV>> _listeners = new CopyOnWriteArrayList<>();

    public DragAndDropComponentContextBase( JComponent component ) {
        _component = component;
    }

    public DragAndDropComponentContextBase<EV> init() {
        // Until this runs, the component keeps its previous transfer handler and no file events
        // are sent; returning this allows chaining after the constructor.
        _component.setTransferHandler( createTransferHandler() );
        return( this );
    }

    public void addListener( Consumer<? super EV> listener ) {
        _listeners.add( listener );
    }

    public void removeListener( Consumer<? super EV> listener ) {
        _listeners.remove( listener );
    }

    protected void notifyEvt( EV evt ) {
        for( Consumer<? super EV> listener: _listeners )
            listener.accept( evt );
    }

    /**
     * Only file lists are taken; this framework has no other drop event than FileDragAndDropEvent.
     * Pasted files have no drop point.
     */
    @SuppressWarnings("unchecked")
    protected EV createEvent( List<File> files, TransferHandler.TransferSupport support ) {
        // The drop point exists only for real drops, so pasted files get null.
        return( (EV) new FileDragAndDropEvent( files, support.isDrop() ? support.getDropLocation().getDropPoint() : null ) );
    }

    protected TransferHandler createTransferHandler() {
        return( new TransferHandler() {
            @Override
            public boolean canImport( TransferSupport support ) {
                return( support.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) );
            }

            @Override
            @SuppressWarnings("unchecked")
            public boolean importData( TransferSupport support ) {
                // The flavour is checked again, so a call that did not go through canImport still
                // refuses non-file data.
                boolean result = canImport( support );
                if( result ) {
                    try {
                        List<File> files = (List<File>) support.getTransferable().getTransferData( DataFlavor.javaFileListFlavor );
                        // Listeners run inside the try, so an exception thrown by a listener is
                        // also caught and reported as a failed import.
                        notifyEvt( createEvent( files, support ) );
                    } catch( Exception ex ) {
                        ex.printStackTrace();
                        result = false;
                    }
                }
                return( result );
            }
        } );
    }
}
