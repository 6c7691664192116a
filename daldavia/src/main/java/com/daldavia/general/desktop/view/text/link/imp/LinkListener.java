package com.daldavia.general.desktop.view.text.link.imp;

/**
 * Receives the server that raised the link and the object attached to the clicked text.
 */
public interface LinkListener<CC> {

    /**
     * Called whenever (hopefully) the user clicked on a
     * sequence of characters that has some attached object.
     *
     * @param linkedObject
     */
    public void linkDetected(LinkServer ls, CC linkedObject);
}
