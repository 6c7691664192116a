/*
 * Extends the generic chooser with one extra filter, added in its constructor, and hands out one
 * lazily built shared chooser through instance().
 */
package com.daldavia.applications.libmorphing.view.filefilters;

import com.daldavia.general.dialogs.filefilter.GenericFileFilter;
import com.daldavia.general.dialogs.filefilter.GenericFileFilterChooser;

/**
 * The general file filters plus the morphing project one (index 100, extension "morph").
 */
public class GenericFileFilterChooserGeneralMorphing extends GenericFileFilterChooser {

    public static final int MORPHING_PROJECT = 100;

    protected static GenericFileFilterChooserGeneralMorphing _morphingInstance;

    protected GenericFileFilterChooserGeneralMorphing() {
        putFilter(MORPHING_PROJECT, new GenericFileFilter("Morphing projects (*.morph)", "morph"));
    }

    /**
     * Synchronized, so two threads making the first call cannot build two choosers; every later
     * call returns the same object.
     */
    public static synchronized GenericFileFilterChooserGeneralMorphing instance() {
        if(_morphingInstance == null)
            _morphingInstance = new GenericFileFilterChooserGeneralMorphing();
        return _morphingInstance;
    }
}
