/*
 * Holds one rendered morphing frame with its index in the sequence, so each frame produced in
 * parallel carries the position it belongs to.
 */
package com.daldavia.applications.libmorphing.frames;

import java.awt.image.BufferedImage;

public class MorphingFrame
{
  protected BufferedImage _image;
  protected int _index;

  public MorphingFrame()
  {
  }

  public BufferedImage getImage() {
    return _image;
  }

  public void setImage(BufferedImage image) {
    this._image = image;
  }

  public int getIndex() {
    return _index;
  }

  public void setIndex(int index) {
    this._index = index;
  }

}
