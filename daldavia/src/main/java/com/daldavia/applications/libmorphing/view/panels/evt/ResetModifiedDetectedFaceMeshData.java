/*
 * Payload that adds no members to ImageNameEventDataBase and inherits all its state.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

public class ResetModifiedDetectedFaceMeshData extends ImageNameEventDataBase
{

}
