/*
 * Holds the transition time for one ordered pair of images, identified by a key fixed at
 * construction. The time is null until setTransitionTimeMs is called, and any Integer is accepted,
 * including zero and negative values.
 */
package com.daldavia.applications.libmorphing.model.images.transitions;

import com.daldavia.general.xml.model.KeyModel;

/**
 * The configuration of the transition between two images.
 */
public class TransitionConfigurationModel implements KeyModel<TransitionConfigurationModelKey>
{
    protected TransitionConfigurationModelKey _key;
    protected Integer _transitionTimeMs;

    public TransitionConfigurationModel(TransitionConfigurationModelKey key) {
        _key = key;
    }

    @Override
    public TransitionConfigurationModelKey getKey() {
        return _key;
    }

    public Integer getTransitionTimeMs() {
        return _transitionTimeMs;
    }

    public void setTransitionTimeMs(Integer transitionTimeMs) {
        _transitionTimeMs = transitionTimeMs;
    }
}
