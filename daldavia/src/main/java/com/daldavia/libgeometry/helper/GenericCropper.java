/*
 * Finds the bounding rectangle of the cells in a width-by-height grid that isVoidFunction does not
 * report as void. limitGen walks inward from one side, one column or row per step, and stops at
 * the first line holding a non-void cell or when it leaves the grid. crop runs the left scan
 * first. If that scan ran off the grid, every column is void and the rectangle keeps zero size
 * with x equal to width. Otherwise the right, top and bottom scans follow, and the inclusive
 * bounds become the size.
 */
package com.daldavia.libgeometry.helper;

import com.daldavia.libgeometry.types.GeometricRectangle;

import java.util.function.BiPredicate;

public class GenericCropper
{
    protected static GenericCropper INSTANCE = new GenericCropper();

    public static GenericCropper instance()
    {
        return INSTANCE;
    }

    /**
     * isVoidFunction returns true if the point (x,y) is considered "void"
     *
     * @param width
     * @param height
     * @param isVoidFunction
     * @return
     */
    public GeometricRectangle crop( int width, int height, BiPredicate<Integer, Integer> isVoidFunction )
    {
        // For an all-void grid the result is x=width, y=0, with zero width and height.
        GeometricRectangle result = new GeometricRectangle(0,0,0,0);
        result.x = limitLeft(width, height, isVoidFunction);
        if (result.x != width)
        {
            int right = limitRight(width, height, isVoidFunction);

            result.y = limitTop(width, height, isVoidFunction);
            if (result.y != height)
            {
                int bottom = limitBottom(width, height, isVoidFunction);

                // The bounds are inclusive, so left 2 and right 5 give a width of 4.
                result.width = right - result.x + 1D;
                result.height = bottom - result.y + 1D;
            }
        }

        return result;
    }

    protected int limitLeft(int width, int height, BiPredicate<Integer, Integer> isVoidFunction)
    {
        return limitGen( 0, 0, 1, 0, width, height, isVoidFunction );
    }

    protected int limitRight(int width, int height, BiPredicate<Integer, Integer> isVoidFunction)
    {
        return limitGen( width-1, 0, -1, 0, width, height, isVoidFunction );
    }

    protected int limitTop(int width, int height, BiPredicate<Integer, Integer> isVoidFunction)
    {
        return limitGen( 0, 0, 0, 1, width, height, isVoidFunction );
    }

    protected int limitBottom(int width, int height, BiPredicate<Integer, Integer> isVoidFunction)
    {
        return limitGen( 0, height-1, 0, -1, width, height, isVoidFunction );
    }

    /**
     * x0, y0, dx, dy: either dx or dy must be 0. if dx == 0, the result will be returned as "y"
     * otherwise, it will be returned as "x"
     *
     * @param x0
     * @param y0
     * @param dx
     * @param dy
     * @param width
     * @param height
     * @param isVoidFunction
     * @return
     */
    protected int limitGen(int x0, int y0, int dx, int dy, int width, int height, BiPredicate<Integer, Integer> isVoidFunction)
    {
        int xx = x0;
        int yy = y0;

        // Stops at the first row or column holding a non-void cell, or at the first index outside
        // the grid.
        while( !endCondition( xx, yy, dx, dy, width, height, isVoidFunction ) )
        {
            xx += dx;
            yy += dy;
        }

        // When dx is 0 the walk moves along rows, so the row index is the answer; otherwise it is
        // the column index.
        return ( (dx == 0) ? yy : xx );
    }

    protected boolean endCondition(int xx, int yy, int dx, int dy, int width, int height, BiPredicate<Integer, Integer> isVoidFunction)
    {
        boolean result = false;

        // The range check comes first, so the short-circuit keeps the predicate from being called
        // outside the grid.
        if (dx == 0)
            result = ( (yy < 0) || (yy >= height) || horizontalScan( yy, width, isVoidFunction ) );
        else if (dy == 0 )
            result = ( (xx < 0) || (xx >= width) || verticalScan( xx, height, isVoidFunction ) );
        else
            throw new IllegalArgumentException( "either dx or dy must be equal to 0" );

        return result;
    }

    protected boolean horizontalScan(int yy, int width, BiPredicate<Integer, Integer> isVoidFunction)
    {
        boolean result = false;

        int xx = 0;
        while ( xx < width )
        {
            // Returns true at the first non-void cell, so a line is scanned only until content is
            // found.
            if (!isVoidFunction.test(xx, yy))
            {
                result = true;
                break;
            }
            xx++;
        }

        return result;
    }

    protected boolean verticalScan(int xx, int height, BiPredicate<Integer, Integer> isVoidFunction)
    {
        boolean result = false;

        int yy = 0;
        while ( yy < height )
        {
            if (!isVoidFunction.test(xx, yy))
            {
                result = true;
                break;
            }
            yy++;
        }

        return result;
    }
}
