/*
 * Holds shared constants: an editor application name, a minimum size for bounds, and the
 * configuration key for the thread count.
 */
package com.daldavia.applications.libmorphing.constants;

public class MorphingConstants
{
    public static final String EDITOR_APPLICATION_NAME = "MorphingEffectProjectEditor";

    public static final int MINIMUM_SIZE_FOR_BOUNDS = 30;

    public static final String CONF_NUM_THREADS = "NUM_THREADS";
}
