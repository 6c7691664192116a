/*
 * Holds one level of settings (size mode, transition time, mesh aspect and a role-to-colour map)
 * together with a link to a parent configuration. The scalar settings are null until set. The
 * colour configuration is created with the object and never reassigned here, so
 * getColorsConfigurationInternal does not return null and callers add to that same map.
 */
package com.daldavia.applications.libmorphing.model.images.configuration;

/**
 * A configuration of the project, an image or a video. Values not set here (null) belong to the
 * parent it delegates to. The getters return this configuration's own values.
 */
public class MorphingProjectConfigurationModel
{
    /**
     * Null when there is no parent; setParentToDelegateTo can replace it after construction.
     */
    protected MorphingProjectConfigurationModel _parentToDelegateTo;

    protected SizeMode _sizeMode;
    protected Integer _transitionTimeMs;
    protected ColorsConfigurationModel _colorsConfiguration = new ColorsConfigurationModel();
    /**
     * Unlike the colours, this starts null, and getMeshAspectConfiguration returns null until
     * setMeshAspectConfiguration is called.
     */
    protected MeshAspectConfigurationModel _meshAspectConfiguration;

    public MorphingProjectConfigurationModel(MorphingProjectConfigurationModel parent) {
        _parentToDelegateTo = parent;
    }

    public void setParentToDelegateTo(MorphingProjectConfigurationModel parent) {
        _parentToDelegateTo = parent;
    }

    public SizeMode getSizeMode() {
        return _sizeMode;
    }

    public void setSizeMode(SizeMode sizeMode) {
        _sizeMode = sizeMode;
    }

    public Integer getTransitionTimeMs() {
        return _transitionTimeMs;
    }

    public void setTransitionTimeMs(Integer transitionTimeMs) {
        _transitionTimeMs = transitionTimeMs;
    }

    public ColorsConfigurationModel getColorsConfigurationInternal() {
        return _colorsConfiguration;
    }

    public MeshAspectConfigurationModel getMeshAspectConfiguration() {
        return _meshAspectConfiguration;
    }

    public void setMeshAspectConfiguration(MeshAspectConfigurationModel meshAspectConfiguration) {
        _meshAspectConfiguration = meshAspectConfiguration;
    }
}
