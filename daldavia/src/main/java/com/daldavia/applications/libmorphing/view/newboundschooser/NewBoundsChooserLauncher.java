/*
 * Opens a modal OK/Cancel dialog around a panel that shows the image scaled down to fit
 * MAX_VIEW_SIZE and draws the bounds as a red rectangle. BoundsPanel turns each mouse position
 * back into image pixels by dividing by its scale, so the bounds it builds are in image
 * coordinates. A press only records the anchor corner, and each drag rebuilds the rectangle from
 * that anchor. After the dialog closes, askForANewBoundary reads the panel's last bounds; if no
 * drag took place, that is still the image model's own bounds.
 */
package com.daldavia.applications.libmorphing.view.newboundschooser;

import com.daldavia.applications.libmorphing.constants.MorphingConstants;
import com.daldavia.applications.libmorphing.language.LibMorphingInternationalTexts;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.libgeometry.types.GeometricRectangle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Lets the user draw the new bounds of an image over that image. The rectangle keeps the aspect
 * ratio of the master bounds and is at least MINIMUM_SIZE_FOR_BOUNDS wide and high. Accepting
 * hands the bounds to the callback; cancelling calls nothing.
 */
public class NewBoundsChooserLauncher
{
    /**
     * Key of the dialog title in the international texts; the constructor registers its default
     * text.
     */
    public static final String CONF_NEW_BOUNDS_CHOOSER_TITLE = "NEW_BOUNDS_CHOOSER_TITLE";

    /**
     * Largest side, in screen pixels, of the image shown in the dialog; larger images are scaled
     * down and smaller ones are never enlarged.
     */
    protected static final int MAX_VIEW_SIZE = 600;

    /**
     * Built eagerly when the class loads, so the title text is registered before any dialog asks
     * for it.
     */
    protected static NewBoundsChooserLauncher INSTANCE = new NewBoundsChooserLauncher();

    public static NewBoundsChooserLauncher instance() {
        return( INSTANCE );
    }

    protected NewBoundsChooserLauncher() {
        LibMorphingInternationalTexts.instance().registerInternationalString( CONF_NEW_BOUNDS_CHOOSER_TITLE,
                "Drag over the image to draw its new bounds" );
    }

    public void askForANewBoundary( Component parent, MorphingImageModel imageModel,
                                    GeometricRectangle masterBoundary, Consumer<GeometricRectangle> callback ) {
        BufferedImage image = imageModel.getImage();
        BoundsPanel panel = new BoundsPanel( image, imageModel.getBounds().createCopy(), masterBoundary );

        // Blocks until the user closes the dialog.
        int option = JOptionPane.showConfirmDialog( parent, panel,
                LibMorphingInternationalTexts.instance().getInternationalString( CONF_NEW_BOUNDS_CHOOSER_TITLE ),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE );

        // Closing the dialog or pressing Cancel gives any other option, so the callback is not
        // called.
        if( option == JOptionPane.OK_OPTION )
            callback.accept( panel._bounds );
    }

    protected static class BoundsPanel extends JPanel
    {
        protected BufferedImage _image;
        protected GeometricRectangle _bounds;
        protected double _heightPerWidth;
        protected double _scale;
        protected double _startX, _startY;

        protected BoundsPanel( BufferedImage image, GeometricRectangle bounds, GeometricRectangle masterBoundary ) {
            _image = image;
            _bounds = bounds;
            // Height over width of the master bounds; dragTo applies it to every rectangle so all
            // images keep the master's proportions.
            _heightPerWidth = masterBoundary.height / masterBoundary.width;
            // Example: a 1200×800 image gives min(1, 600/1200) = 0.5 and a 600×400 panel, while a
            // 400×300 image keeps scale 1.0.
            _scale = Math.min( 1.0, (double) MAX_VIEW_SIZE / Math.max( image.getWidth(), image.getHeight() ) );
            setPreferredSize( new Dimension( (int) (image.getWidth() * _scale), (int) (image.getHeight() * _scale) ) );

            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed( MouseEvent e ) {
                    // Anchor corner of the rectangle, in image pixels.
                    _startX = e.getX() / _scale;
                    _startY = e.getY() / _scale;
                }

                @Override
                public void mouseDragged( MouseEvent e ) {
                    dragTo( e.getX() / _scale, e.getY() / _scale );
                }
            };
            addMouseListener( mouse );
            addMouseMotionListener( mouse );
        }

        protected void dragTo( double x, double y ) {
            // Only the horizontal distance sets the size; the vertical position only decides on
            // which side of the anchor the rectangle lies. Example with ratio 2, anchor (100,100)
            // and drag to (40,130): width 60 and height 120, x < anchor so x = 40, y > anchor so y
            // = 100, giving (40,100,60,120), provided 60 and 120 both reach the minimum.
            double width = Math.max( MorphingConstants.MINIMUM_SIZE_FOR_BOUNDS, Math.abs( x - _startX ) );
            double height = width * _heightPerWidth;
            // If the width is allowed but the height it implies is below the minimum, the height
            // is raised to the minimum and the width is worked out again from it, so the ratio
            // still holds.
            if( height < MorphingConstants.MINIMUM_SIZE_FOR_BOUNDS ) {
                height = MorphingConstants.MINIMUM_SIZE_FOR_BOUNDS;
                width = height / _heightPerWidth;
            }
            _bounds = new GeometricRectangle( ( x < _startX ) ? _startX - width : _startX,
                                              ( y < _startY ) ? _startY - height : _startY, width, height );
            repaint();
        }

        @Override
        protected void paintComponent( Graphics g ) {
            super.paintComponent( g );
            Graphics2D g2 = (Graphics2D) g;
            // The image is stretched to the preferred size, which is already its size times
            // _scale.
            g2.drawImage( _image, 0, 0, getPreferredSize().width, getPreferredSize().height, null );
            g2.setColor( Color.RED );
            // Bounds are in image pixels, so they are multiplied by _scale to match the shrunken
            // image.
            g2.drawRect( (int) (_bounds.x * _scale), (int) (_bounds.y * _scale),
                         (int) (_bounds.width * _scale), (int) (_bounds.height * _scale) );
        }
    }
}
