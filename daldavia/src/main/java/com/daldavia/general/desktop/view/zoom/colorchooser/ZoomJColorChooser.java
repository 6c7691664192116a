/*
 * Wraps JColorChooser in a modal dialog whose bounds follow the application zoom factor. The
 * constructor only stores the parent, title and locale, using US when none is given. init must be
 * called next: it builds the dialog and its ColorTracker and sizes the dialog, and showZoomDialog
 * or getJDialog would otherwise find null. showZoomDialog blocks on the modal dialog, then returns
 * the color captured when OK was pressed. The UI is a ZoomBasicColorChooserUI created in updateUI,
 * which also backs the recent-colors accessors.
 */
package com.daldavia.general.desktop.view.zoom.colorchooser;

import com.daldavia.applications.common.configuration.application.BaseApplicationConfigurationInterface;
import com.daldavia.general.desktop.screen.ScreenFunctions;
import com.daldavia.general.desktop.view.ViewFunctions;
import com.daldavia.general.desktop.view.zoom.colorchooser.ui.ZoomBasicColorChooserUI;
import com.daldavia.generic.GenericFunctions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import javax.swing.JColorChooser;
import javax.swing.JDialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZoomJColorChooser extends JColorChooser {

    /**
     * Returned by getUIClassID; updateUI installs its UI directly, without a UIManager lookup.
     */
    private static final String uiClassID = "ZoomBasicColorChooserUI";
    private static final Logger LOGGER = LoggerFactory.getLogger(ZoomJColorChooser.class);

    protected Component _parent;
    protected String title;
    protected JDialog jDialog;
    protected ColorTracker ok;

    /**
     * Set by updateUI, which JColorChooser's constructor calls. The field has no initializer, so
     * the value assigned during super(defaultColor) survives.
     */
    protected ZoomBasicColorChooserUI myUi;

    public ZoomJColorChooser( Component parent, String title, Color defaultColor) {
        this( parent, title, defaultColor, null );
    }

    public ZoomJColorChooser( Component parent, String title, Color defaultColor, Locale locale ) {
        super(defaultColor);

        _parent = parent;

        this.title = title;

        System.out.println( "Locale: " + locale );

        // A null locale falls back to US before it is applied to the chooser.
        if( locale == null ) {
            locale = Locale.US;
        }

        setLocale( locale );

        System.out.println( "Locale: " + locale );
    }

    public List<Color> getRecentColors() {
        return myUi.getRecentColors();
    }

    public void setRecentColors( List<Color> colors ) {
        myUi.setRecentColors(colors);
    }

    /**
     * Factory hook, so a subclass can supply its own ZoomBasicColorChooserUI subclass.
     */
    protected ZoomBasicColorChooserUI createUi() {
        return new ZoomBasicColorChooserUI();
    }

    @Override
    public void updateUI() {
        myUi = createUi();
        setUI(myUi);
    }

    @Override
    public String getUIClassID() {
        return uiClassID;
    }

    /**
     * new100percentDimension is the wanted dialog size at 100% zoom. Null makes the dialog's
     * current bounds, as set by createDialog, the base that gets zoomed.
     */
    public ZoomJColorChooser init( Dimension new100percentDimension ) {
        jDialog = createDialog_internal();
        setNewBounds( jDialog, new100percentDimension);

        return this;
    }

    protected ViewFunctions getViewFunctions() {
        return ViewFunctions.instance();
    }

    protected Rectangle calculateNewBounds(Rectangle bounds, Dimension new100percentDimension) {
        Rectangle result = null;

        // Both branches keep the dialog's center and use the configured zoom factor. They differ
        // only in whether the size comes from the given dimension or from the current bounds.
        if( new100percentDimension != null ) {
            result = getViewFunctions().calculateNewBoundsWithTheSameCenter(bounds,
                                        new100percentDimension,
                                        getAppliConf().getZoomFactor());
        } else {
            result = getViewFunctions().zoomRectangleWithSameCenter(bounds, getAppliConf().getZoomFactor());
        }

        return result;
    }

    protected Rectangle getNewBounds(Component comp, Dimension new100percentDimension) {
        // The computed bounds go through applyLimits together with the screen size that
        // ScreenFunctions reports for this component.
        return getViewFunctions().applyLimits(calculateNewBounds(comp.getBounds(), new100percentDimension),
                                            ScreenFunctions.getScreenSize( comp, false ) );
    }

    protected void setNewBounds( JDialog jDialog, Dimension new100percentDimension ) {
        jDialog.setBounds(getNewBounds( jDialog, new100percentDimension ) );
    }

    public JDialog getJDialog() {
        return jDialog;
    }

    protected BaseApplicationConfigurationInterface getAppliConf() {
        return GenericFunctions.instance().getAppliConf();
    }

    /**
     * Requires init. Because the dialog is modal, show returns only after it is hidden, by which
     * time DisposeOnClose has disposed it. The result is null if OK was never pressed.
     */
    public Color showZoomDialog()
            throws HeadlessException {
        jDialog.show();

        return ok.getColor();
    }

    protected JDialog createDialog_internal()
            throws HeadlessException {
        JColorChooser pane = this;
        // A new tracker replaces ok each time a dialog is built, so showZoomDialog reads the
        // tracker of the latest dialog.
        ok = new ColorTracker(pane);
        // The dialog is modal, and the tracker is the OK listener. Cancel has no listener, so
        // cancelling leaves the tracker's color unchanged.
        JDialog dialog = JColorChooser.createDialog(_parent, title, true, pane, ok, null);
        // Hiding the dialog, whether by OK, Cancel or closing, triggers disposal of the window.
        dialog.addComponentListener(new DisposeOnClose());

        return dialog;
    }

    /**
     * The cast to Window assumes this listener is only attached to windows, as
     * createDialog_internal does.
     */
    protected static class DisposeOnClose extends ComponentAdapter implements Serializable {

        @Override
        public void componentHidden(ComponentEvent e) {
            Window w = (Window) e.getComponent();

            w.dispose();
        }
    }

    /**
     * Copies the chooser's color when the OK action fires; until then the color is null.
     */
    protected static class ColorTracker implements ActionListener, Serializable {

        JColorChooser chooser;
        Color color;

        public ColorTracker(JColorChooser c) {
            chooser = c;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            color = chooser.getColor();
        }

        public Color getColor() {
            return color;
        }
    }

}
