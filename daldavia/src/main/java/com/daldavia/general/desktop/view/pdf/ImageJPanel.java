/*
 * Displays one BufferedImage scaled by a zoom factor, either pinned at the top left or centred in
 * the panel, and colour-inverted in dark mode when allowed. Every image setter funnels into
 * setImageInternal. That method stores the image, factor and show mode, and sets the preferred
 * size to the zoomed image so an enclosing scroll pane sizes its scrollbars; the public setters
 * then move the scroll position. paintComponent reads the same state to draw, and an external
 * painter, if set, draws over the result. The zoom-step helpers work only on the fixed step table
 * and never change the current zoom.
 */
package com.daldavia.general.desktop.view.pdf;

import com.daldavia.applications.common.components.resizecomp.MapResizeRelocateComponentItem;
import com.daldavia.general.desktop.view.FrameworkComponentFunctions;
import com.daldavia.general.desktop.view.painter.ExternalPainter;
import com.daldavia.general.number.DoubleReference;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.ShortLookupTable;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * Shows an image at a zoom factor, at the top left corner (the space the external painter draws
 * in) or centred (setImageCenteringIt). Inside a scroll pane its preferred size is the zoomed image.
 * No caller passes a page controller yet; it is not used.
 */
public class ImageJPanel extends JPanel {

    public enum InitialVerticalPosition {
        TOP,
        BOTTOM
    }

    /**
     * Ascending, so the first entry is the smallest factor offered.
     */
    protected static final double[] ZOOM_STEPS = { 0.1, 0.25, 0.5, 0.75, 1.0, 1.25, 1.5, 2.0, 3.0, 4.0, 6.0, 8.0 };

    /**
     * May be null; then every scrolling step is skipped and getRealSize falls back to the panel's
     * own size.
     */
    protected JScrollPane _scrollPane;

    protected BufferedImage _image;
    protected DoubleReference _zoomFactor = new DoubleReference(1.0d);
    protected ImageShowMode _showMode = ImageShowMode.NORMAL;

    protected boolean _canInvertImageColors = true;
    protected MouseWheelListener _shiftWheelListener;
    protected ExternalPainter _externalPainter;

    public ImageJPanel(ImageJPanelControllerInterface controller) {
        this(null, controller);
    }

    public ImageJPanel(JScrollPane scrollPane, ImageJPanelControllerInterface controller) {
        _scrollPane = scrollPane;
        // Null layout: nothing here positions children, and the preferred size comes only from
        // setImageInternal.
        setLayout(null);
    }

    public void setCanInvertImageColors(boolean value) {
        _canInvertImageColors = value;
        repaint();
    }

    /**
     * When allowed, shift and the mouse wheel scroll the image horizontally.
     */
    public void setAllowShiftForMouseWheel(boolean value) {
        // The old listener is removed first, so calling this twice with true does not install two
        // listeners and scroll double.
        if(_shiftWheelListener != null)
            removeMouseWheelListener(_shiftWheelListener);
        _shiftWheelListener = null;
        if(value) {
            _shiftWheelListener = this::shiftWheel;
            addMouseWheelListener(_shiftWheelListener);
        }
    }

    protected void shiftWheel(MouseWheelEvent evt) {
        JScrollBar sb = (_scrollPane == null) ? null :
                (evt.isShiftDown() ? _scrollPane.getHorizontalScrollBar() : _scrollPane.getVerticalScrollBar());
        if(sb != null)
            sb.setValue(sb.getValue() + evt.getWheelRotation() * sb.getUnitIncrement() * 3);
    }

    public void setExternalPainter(ExternalPainter painter) {
        _externalPainter = painter;
        repaint();
    }

    /**
     * The size available to show an image: the viewport's when in a scroll pane.
     */
    public Dimension getRealSize() {
        return (_scrollPane != null) ? _scrollPane.getViewport().getExtentSize() : getSize();
    }

    public int getZoomedFrameWidth() {
        return (_image == null) ? 0 : zoom(_image.getWidth());
    }

    /**
     * The size left for an image in available, margin pixels kept on each side; no Swing state is read.
     */
    public Dimension getSizeToFit(Dimension available, int margin) {
        // Example: available 500x300 with margin 20 gives 460x260; a margin of 200 would make the
        // height negative, so it clamps to 0.
        return new Dimension(Math.max(0, available.width - 2 * margin), Math.max(0, available.height - 2 * margin));
    }

    public MapResizeRelocateComponentItem getResizeRelocateInfo() {
        return new MapResizeRelocateComponentItem();
    }

    public LinkedList<DoubleReference> getStepsForFactorList() {
        LinkedList<DoubleReference> result = new LinkedList<>();
        // Fresh objects each call, so callers may change the list without touching ZOOM_STEPS.
        for(double step: ZOOM_STEPS)
            result.add(new DoubleReference(step));
        return result;
    }

    /**
     * The zoom step closest to factor (1.0 for null).
     */
    public DoubleReference getMostSuitableFactor(DoubleReference factor) {
        double value = (factor == null) ? 1.0d : factor._value;
        // Ties keep the earlier, smaller step because the comparison is strict. For example, 0.625
        // is 0.125 from both 0.5 and 0.75, and 0.5 wins; 0.6 also gives 0.5.
        double best = ZOOM_STEPS[0];
        for(double step: ZOOM_STEPS)
            if(Math.abs(step - value) < Math.abs(best - value))
                best = step;
        return new DoubleReference(best);
    }

    public DoubleReference getZoomFactor() {
        // Returns the live object. setImageInternal replaces it rather than changing it, so a
        // reference taken earlier stops tracking the zoom once a new factor is set.
        return _zoomFactor;
    }

    public void setImageCenteringIt(BufferedImage image) {
        // Resets the zoom to 1.0, unlike the other setters.
        setImageInternal(image, 1.0d, ImageShowMode.CENTER);
    }

    /**
     * A null factor keeps the current zoom.
     */
    public void setImage(BufferedImage image, DoubleReference factor, InitialVerticalPosition position) {
        setImageInternal(image, (factor == null) ? null : factor._value, ImageShowMode.NORMAL);
        if(_scrollPane != null) {
            JScrollBar sb = _scrollPane.getVerticalScrollBar();
            // The scroll bar clamps the value to maximum minus extent, so BOTTOM shows the last
            // visible part of the image.
            sb.setValue((position == InitialVerticalPosition.BOTTOM) ? sb.getMaximum() : 0);
        }
    }

    /**
     * Shows image at newZoomFactor (null keeps the zoom), scrolled so that previousCenter, a
     * point of the image, is in the middle of the view.
     */
    public void setImageToBePrezoomed(BufferedImage image, Point previousCenter, Double newZoomFactor) {
        setImageInternal(image, newZoomFactor, ImageShowMode.PREZOOM);
        if((previousCenter != null) && (_scrollPane != null)) {
            // Forces layout now, so the viewport already has the new preferred size before the
            // scroll target is computed.
            _scrollPane.validate();
            Dimension extent = _scrollPane.getViewport().getExtentSize();
            // previousCenter is in unzoomed image pixels. Example: (200,100) at zoom 2 with a
            // 300x200 extent gives the rectangle (250,100,300,200), centred on (400,200).
            scrollRectToVisible(new Rectangle(zoom(previousCenter.x) - extent.width / 2,
                    zoom(previousCenter.y) - extent.height / 2, extent.width, extent.height));
        }
    }

    protected void setImageInternal(BufferedImage image, Double zoomFactor, ImageShowMode mode) {
        _image = image;
        if(zoomFactor != null)
            _zoomFactor = new DoubleReference(zoomFactor);
        _showMode = mode;
        // A null image gives a 0x0 preferred size, so the scroll pane shows no scrollable area.
        setPreferredSize((image == null) ? new Dimension() :
                new Dimension(zoom(image.getWidth()), zoom(image.getHeight())));
        // Revalidate makes the enclosing scroll pane pick up the new preferred size; repaint
        // redraws the image.
        revalidate();
        repaint();
    }

    protected int zoom(int value) {
        // Rounds to the nearest pixel. Example: 101 at 1.25 is 126.25, which becomes 126.
        return (int) Math.round(value * _zoomFactor._value);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The field is read once into a local, which the inversion then replaces without touching
        // the stored image.
        BufferedImage image = _image;
        if(image != null) {
            int width = zoom(image.getWidth());
            int height = zoom(image.getHeight());
            int x = 0, y = 0;
            if(_showMode == ImageShowMode.CENTER) {
                // Centring can give negative offsets when the zoomed image is larger than the
                // panel; both sides are then cropped equally.
                x = (getWidth() - width) / 2;
                y = (getHeight() - height) / 2;
            }
            if(_canInvertImageColors && FrameworkComponentFunctions.instance().isDarkMode(this))
                image = invert(image);
            g.drawImage(image, x, y, width, height, null);
        }
        if(_externalPainter != null)
            _externalPainter.paintComponent(this, g);
    }

    protected BufferedImage invert(BufferedImage image) {
        short[] table = new short[256];
        // Maps each 8-bit sample i to 255 - i.
        for(int i = 0; i < 256; i++)
            table[i] = (short) (255 - i);
        // The copy has no alpha channel, so the single table applies to all three colour bands.
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.getGraphics().drawImage(image, 0, 0, null);
        return new LookupOp(new ShortLookupTable(0, table), null).filter(rgb, null);
    }
}
