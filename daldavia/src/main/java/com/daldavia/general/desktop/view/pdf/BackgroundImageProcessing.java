/*
 * Exposes the inherited background result slot as a BufferedImage, through getters and setters
 * that delegate to the base result element.
 */
package com.daldavia.general.desktop.view.pdf;

import com.daldavia.general.executor.background.BackgroundProcessor;

import java.awt.image.BufferedImage;

public class BackgroundImageProcessing extends BackgroundProcessor<BufferedImage> {

    public BufferedImage getImage() {
        return getResultElem();
    }

    public void setImage( BufferedImage image ) {
        setResultElem( image );
    }
}
