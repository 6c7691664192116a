package com.daldavia.general.desktop.startapp;

/**
 * The context a desktop program builds at its start and hands to its windows.
 */
public interface GenericDesktopInitContext
{
}
