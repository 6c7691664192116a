package com.daldavia.applications.libmorphing.model.images.video;

import com.daldavia.general.map.MapWrapper;

/**
 * Video configurations by name.
 */
public class MorphingVideoConfigurationModelMapWrapper extends MapWrapper<String, MorphingVideoConfigurationModel>
{
}
