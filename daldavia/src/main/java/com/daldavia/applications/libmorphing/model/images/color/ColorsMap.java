/*
 * Keeps colour models in insertion order, keyed by each model's name at the time of put: a second
 * model with the same name replaces the first in its old position, and getColorModels returns the
 * live values view.
 */
package com.daldavia.applications.libmorphing.model.images.color;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The project's colours by name.
 */
public class ColorsMap
{
    protected Map<String, ColorModel> _map = new LinkedHashMap<>();

    public void put(ColorModel cm) {
        _map.put(cm.getName(), cm);
    }

    public ColorModel get(String name) {
        return _map.get(name);
    }

    public Collection<ColorModel> getColorModels() {
        return _map.values();
    }
}
