/*
 * Five mesh drawing settings: vertex radius, edge width and three show flags. Each is boxed so
 * that null can stand for a value not given at this level. Every field starts null, each getter
 * returns this object's own value with null included, and the setters accept any value, null and
 * negative numbers alike.
 */
package com.daldavia.applications.libmorphing.model.images.configuration;

/**
 * How the mesh is drawn. A null value means "not set here".
 */
public class MeshAspectConfigurationModel
{
    protected Float _vertexRadius;
    protected Float _edgeWidth;
    protected Boolean _showMesh;
    protected Boolean _showVertices;
    protected Boolean _showContents;

    public MeshAspectConfigurationModel(MeshAspectConfigurationModel parent) {
    }

    public Float getVertexRadius() {
        return _vertexRadius;
    }

    public void setVertexRadius(Float vertexRadius) {
        _vertexRadius = vertexRadius;
    }

    public Float getEdgeWidth() {
        return _edgeWidth;
    }

    public void setEdgeWidth(Float edgeWidth) {
        _edgeWidth = edgeWidth;
    }

    public Boolean getShowMesh() {
        return _showMesh;
    }

    public void setShowMesh(Boolean showMesh) {
        _showMesh = showMesh;
    }

    public Boolean getShowVertices() {
        return _showVertices;
    }

    public void setShowVertices(Boolean showVertices) {
        _showVertices = showVertices;
    }

    public Boolean getShowContents() {
        return _showContents;
    }

    public void setShowContents(Boolean showContents) {
        _showContents = showContents;
    }
}
