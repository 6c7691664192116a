/*
 * Describes one video output: a name and file name kept by the base class, plus a format name, a
 * resolution and a project configuration. The three added fields start null and have plain setters
 * with no checks, so code that renders the video must handle any of them being unset.
 */
package com.daldavia.applications.libmorphing.model.images.video;

import com.daldavia.applications.libmorphing.model.images.configuration.MorphingProjectConfigurationModel;
import com.daldavia.general.xml.model.NameKeyWithFileNameModelBase;
import com.daldavia.libgeometry.types.Size2d;

/**
 * A video to produce: its format, file, resolution and configuration.
 */
public class MorphingVideoConfigurationModel extends NameKeyWithFileNameModelBase
{
    protected String _formatName;
    protected Size2d _resolution;
    /**
     * The configuration given here is held by reference, so later changes to it show through this
     * video.
     */
    protected MorphingProjectConfigurationModel _morphingConfiguration;

    public MorphingVideoConfigurationModel(String name) {
        super(name);
    }

    public String getFormatName() {
        return _formatName;
    }

    public void setFormatName(String formatName) {
        _formatName = formatName;
    }

    public Size2d getResolution() {
        return _resolution;
    }

    public void setResolution(Size2d resolution) {
        _resolution = resolution;
    }

    public MorphingProjectConfigurationModel getMorphingConfiguration() {
        return _morphingConfiguration;
    }

    public void setMorphingConfiguration(MorphingProjectConfigurationModel morphingConfiguration) {
        _morphingConfiguration = morphingConfiguration;
    }
}
