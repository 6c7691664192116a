package com.daldavia.applications.libmorphing.model.images.configuration;

/**
 * The size mode of a configuration. No mode is named anywhere yet.
 */
public enum SizeMode
{
}
