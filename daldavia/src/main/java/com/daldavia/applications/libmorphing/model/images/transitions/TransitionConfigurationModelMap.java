/*
 * Keeps transition configurations in insertion order under each model's own key. Putting a model
 * whose key equals an existing one replaces that entry without moving it, and getTransitions
 * returns the live values view.
 */
package com.daldavia.applications.libmorphing.model.images.transitions;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Transition configurations by their key.
 */
public class TransitionConfigurationModelMap
{
    protected Map<TransitionConfigurationModelKey, TransitionConfigurationModel> _map = new LinkedHashMap<>();

    public TransitionConfigurationModelKey createKey(String fromImageName, String toImageName) {
        return new TransitionConfigurationModelKey(fromImageName, toImageName);
    }

    public void put(TransitionConfigurationModel model) {
        _map.put(model.getKey(), model);
    }

    public Collection<TransitionConfigurationModel> getTransitions() {
        return _map.values();
    }
}
