package com.daldavia.general.desktop.startapp.impl;

import com.daldavia.general.desktop.startapp.GenericDesktopInitContext;

/**
 * Base of the programs' contexts.
 */
public abstract class GenericDesktopInitContextImpl implements GenericDesktopInitContext
{
}
