/*
 * Boots the editor on the Swing event thread. start creates the configuration, loads it from disk,
 * passes it to the desktop helpers and touches the text singletons. It then builds the context,
 * the view and the controller, links them, and sets the initial triangulation and layer before the
 * view is shown.
 */
package com.daldavia.applications.morphing;

import com.daldavia.applications.libmorphing.constants.MorphingConstants;
import com.daldavia.applications.libmorphing.language.LibMorphingInternationalTexts;
import com.daldavia.applications.libmorphing.view.painters.TriangulationPainterLayerTypeEnum;
import com.daldavia.applications.morphing.configuration.ApplicationConfiguration;
import com.daldavia.applications.morphing.context.ApplicationContextImp;
import com.daldavia.applications.morphing.controller.MorphingControllerImpl;
import com.daldavia.applications.morphing.language.MorphingApplicationInternationalTexts;
import com.daldavia.applications.morphing.view.MorphingViewManager;
import com.daldavia.general.desktop.generic.DesktopGenericFunctions;
import com.daldavia.general.exceptions.ConfigurationException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the morphing project editor: configuration, texts, context, both windows and the
 * controller, all on the event thread.
 */
public class Main
{
    public static void main( String[] args ) {
        // All window creation runs inside invokeLater, so the windows are built and shown on the
        // event thread.
        SwingUtilities.invokeLater( () -> start().setVisible( true ) );
    }

    /**
     * Creates and joins everything; the windows are not shown yet.
     */
    static MorphingViewManager start() {
        try {
            // create must come first: instance() is null until then, and every later step reads
            // the configuration through it.
            ApplicationConfiguration.create( MorphingConstants.EDITOR_APPLICATION_NAME );
            ApplicationConfiguration.instance().M_openConfiguration();
            DesktopGenericFunctions.createInstance( ApplicationConfiguration.instance() );
        } catch( ConfigurationException ce ) {
            JOptionPane.showMessageDialog( null, ce.getMessage(), "Configuration error", JOptionPane.ERROR_MESSAGE );
            // A configuration that cannot be opened ends the program with status 1 after the
            // message is shown.
            System.exit( 1 );
        }
        LibMorphingInternationalTexts.instance();
        MorphingApplicationInternationalTexts.instance();

        // init returns the context itself, so construction and initialisation chain in one
        // expression.
        ApplicationContextImp appliCtx = new ApplicationContextImp().init();
        MorphingViewManager view = new MorphingViewManager( appliCtx );
        MorphingControllerImpl controller = new MorphingControllerImpl( appliCtx );
        controller.setView( view );

        controller.setTriangulationToView( null, true, null );
        view.setLayerType( null, TriangulationPainterLayerTypeEnum.DELAUNAY_TRIANGULATION );
        return( view );
    }
}
