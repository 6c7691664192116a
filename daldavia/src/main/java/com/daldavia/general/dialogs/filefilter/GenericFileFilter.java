package com.daldavia.general.dialogs.filefilter;

/**
 * Toolkit-independent file filter: a description and the extensions it accepts (without dot).
 */
public class GenericFileFilter {

    protected String _description;
    protected String[] _extensions;

    public GenericFileFilter(String description, String... extensions) {
        _description = description;
        _extensions = extensions;
    }

    public String getDescription() {
        return _description;
    }

    public String[] getExtensions() {
        return _extensions;
    }
}
