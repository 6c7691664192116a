/*
 * Event payload for a face-detection selection. It holds the image name from
 * ImageNameEventDataBase, the chosen mesh and the selection type. The sender fills these through
 * plain setters and listeners read them back; nothing is checked or copied on the way.
 */
package com.daldavia.applications.libmorphing.view.panels.evt;

import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.view.panels.evt.enums.FaceDetectionSelectionType;

/**
 * A null mesh means that the selection is cancelled.
 */
public class FaceDetectionSelectionData extends ImageNameEventDataBase
{
	protected FaceDetectionMeshData _faceDetectionMeshData;
	protected FaceDetectionSelectionType _type;

	public FaceDetectionMeshData getFaceDetectionMeshData() {
		return( _faceDetectionMeshData );
	}

	public void setFaceDetectionMeshData( FaceDetectionMeshData faceDetectionMeshData ) {
		_faceDetectionMeshData = faceDetectionMeshData;
	}

	public FaceDetectionSelectionType getType() {
		return( _type );
	}

	public void setType( FaceDetectionSelectionType type ) {
		_type = type;
	}
}
