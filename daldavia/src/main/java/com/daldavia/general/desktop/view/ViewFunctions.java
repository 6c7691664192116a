package com.daldavia.general.desktop.view;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Geometry helpers for windows and frames.
 */
public class ViewFunctions {

    protected static final ViewFunctions _instance = new ViewFunctions();

    public static ViewFunctions instance() {
        return _instance;
    }

    /**
     * size100 zoomed by zoom, centred where bounds is centred.
     */
    public Rectangle calculateNewBoundsWithTheSameCenter(Rectangle bounds, Dimension size100, double zoom) {
        int width = (int) Math.round(size100.width * zoom);
        int height = (int) Math.round(size100.height * zoom);
        return new Rectangle((int) Math.round(bounds.getCenterX() - width / 2.0),
                (int) Math.round(bounds.getCenterY() - height / 2.0), width, height);
    }

    public Rectangle zoomRectangleWithSameCenter(Rectangle bounds, double zoom) {
        return calculateNewBoundsWithTheSameCenter(bounds, bounds.getSize(), zoom);
    }

    /**
     * Moves r inside screen, shrinking it when it is bigger.
     */
    public Rectangle applyLimits(Rectangle r, Rectangle screen) {
        Rectangle result = new Rectangle(r);
        result.width = Math.min(result.width, screen.width);
        result.height = Math.min(result.height, screen.height);
        result.x = Math.max(screen.x, Math.min(result.x, screen.x + screen.width - result.width));
        result.y = Math.max(screen.y, Math.min(result.y, screen.y + screen.height - result.height));
        return result;
    }

    /**
     * Largest rectangle with the aspect ratio of masterWidth x masterHeight that fits width x height,
     * centred in it.
     */
    public Rectangle calculateFittingBounds(double masterWidth, double masterHeight, double width, double height) {
        double factor = Math.min(width / masterWidth, height / masterHeight);
        int w = (int) Math.floor(masterWidth * factor);
        int h = (int) Math.floor(masterHeight * factor);
        return new Rectangle((int) ((width - w) / 2), (int) ((height - h) / 2), w, h);
    }
}
