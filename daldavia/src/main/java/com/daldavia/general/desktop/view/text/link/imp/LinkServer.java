package com.daldavia.general.desktop.view.text.link.imp;

/**
 * Source of link events, typed by the object attached to each link.
 */
public interface LinkServer<CC> {

    /**
     * Add a Link Listener
     *
     * @param listener
     */
    public void addLinkListener(LinkListener<CC> listener);

    /**
     * Remove a Link Listener
     *
     * @param listener
     */
    public void removeLinkListener(LinkListener<CC> listener);
}
