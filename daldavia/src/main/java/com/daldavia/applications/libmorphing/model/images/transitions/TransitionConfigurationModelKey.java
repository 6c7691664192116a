/*
 * Immutable key for the transition from one image to another, compared by both names in order: (A,
 * B) and (B, A) are different keys, so each direction has its own configuration. Null names are
 * allowed and match only null.
 */
package com.daldavia.applications.libmorphing.model.images.transitions;

import java.util.Objects;

/**
 * The ordered pair (from image, to image).
 */
public class TransitionConfigurationModelKey
{
    protected final String _fromImageName;
    protected final String _toImageName;

    public TransitionConfigurationModelKey(String fromImageName, String toImageName) {
        _fromImageName = fromImageName;
        _toImageName = toImageName;
    }

    public String getFromImageName() {
        return _fromImageName;
    }

    public String getToImageName() {
        return _toImageName;
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals, so equal keys always land in the same map
        // bucket.
        return Objects.hash(_fromImageName, _toImageName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        TransitionConfigurationModelKey other = (TransitionConfigurationModelKey) obj;
        return Objects.equals(_fromImageName, other._fromImageName) && Objects.equals(_toImageName, other._toImageName);
    }
}
