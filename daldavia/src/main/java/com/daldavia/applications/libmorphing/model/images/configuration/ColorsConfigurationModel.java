/*
 * Maps role names to colour models in insertion order; a put with an existing role replaces its
 * colour, and getMap exposes the live map, so changes made through it change this configuration.
 */
package com.daldavia.applications.libmorphing.model.images.configuration;

import com.daldavia.applications.libmorphing.model.images.color.ColorModel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A colour for each role name.
 */
public class ColorsConfigurationModel
{
    protected Map<String, ColorModel> _map = new LinkedHashMap<>();

    public void put(String role, ColorModel cm) {
        _map.put(role, cm);
    }

    public Map<String, ColorModel> getMap() {
        return _map;
    }
}
