package com.daldavia.general.desktop.view.transfer.file;

import java.awt.Point;
import java.io.File;
import java.util.List;

/**
 * Files dropped on a component, with the drop point in that component's coordinates (null when
 * the files were pasted).
 */
public class FileDragAndDropEvent
{
    protected List<File> _fileList;
    protected Point _dropPoint;

    public FileDragAndDropEvent( List<File> fileList, Point dropPoint ) {
        _fileList = fileList;
        _dropPoint = dropPoint;
    }

    public List<File> getFileList() {
        return( _fileList );
    }

    public Point getDropPoint() {
        return( _dropPoint );
    }
}
