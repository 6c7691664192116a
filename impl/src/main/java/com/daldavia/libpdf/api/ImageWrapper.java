package com.daldavia.libpdf.api;

import java.awt.geom.Rectangle2D;

public interface ImageWrapper {
    // Bounds on the page, in PDF user space (points, origin at the bottom left)
    Rectangle2D getBounds();
}
