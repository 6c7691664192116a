package com.daldavia.general.view;

/**
 * Something that holds resources (listeners, images, threads) to let go of when it is no longer used.
 */
public interface ReleaseResourcesable {

    public void releaseResources();
}
