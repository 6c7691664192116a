/*
 * Adapts the generic PointDiscarderGen to Point2d and GeometricRectangle by giving it lambdas that
 * read a point's x and y and a rectangle's x, y, width and height; one shared instance is served
 * by instance().
 */
package com.daldavia.libgeometry.algebra.helpers;

import com.daldavia.general.view.geometry.PointDiscarderGen;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

public class Point2dDiscarder extends PointDiscarderGen< Point2d, GeometricRectangle > {

    protected static Point2dDiscarder INSTANCE = new Point2dDiscarder();

    public static Point2dDiscarder instance() {
        return( INSTANCE );
    }

    protected Point2dDiscarder() {
        super( ( pt ) -> pt.x, ( pt ) -> pt.y,
                ( rect ) -> rect.x, ( rect ) -> rect.y,
                ( rect ) -> rect.width, ( rect ) -> rect.height );
    }
}
