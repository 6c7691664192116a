/*
 * Payload that names only the image, inherited, and adds no fields.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

public class Insert68DetectedPointsData extends ImageNameEventDataBase
{
}
