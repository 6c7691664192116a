/*
 * Payload of NavigatorEvt that holds the requested navigation step. It does not extend
 * ImageNameEventDataBase, so it names no image.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

public class NavigatorEvtData
{
	protected NavigatorEvtType _navigatorEvtType;

	public NavigatorEvtType getNavigatorEvtType() {
		return( _navigatorEvtType );
	}

	public void setNavigatorEvtType( NavigatorEvtType navigatorEvtType ) {
		_navigatorEvtType = navigatorEvtType;
	}
}
