/*
 * The four navigation steps that a NavigatorEvtData can request.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

public enum NavigatorEvtType
{
	START, PREVIOUS, NEXT, END
}
