package com.daldavia.applications.morphing.mvc;

/**
 * Controller of the morphing editor; it listens to the view it is given.
 */
public interface MorphingController
{
    void setView(MorphingView view);
}
