/*
 * Gives the controller one interface over both windows of the editor. Through it the controller
 * reaches the main window and the triangulation window, subscribes consumers to image-table,
 * file-panel and main-window events, and reads and writes the project's file name and project
 * name. It also pushes model changes back to the windows: a new triangulation, a changed image
 * list and a chosen image. The two questions the controller asks the user go through it as well: a
 * new boundary answers through a callback, and the confirmation of an erasure answers by its
 * return value.
 */
package com.daldavia.applications.morphing.mvc;

import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.mvc.DelaunayTriangulatorView;
import com.daldavia.applications.libmorphing.mvc.DelaunayTriangulatorWindowView;
import com.daldavia.applications.libmorphing.view.mainwindow.evt.MainWindowEvent;
import com.daldavia.general.collection.functions.ListStateContextBase;
import com.daldavia.general.desktop.view.panels.impl.file.FileHandlingPanelEvent;
import com.daldavia.general.view.ViewComponent;
import com.daldavia.general.view.evt.wrapper.GenericWrapperEvent;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.GenTableWrapperRecordsModifiedEventBase;
import com.daldavia.libgeometry.types.GeometricRectangle;

import java.util.function.Consumer;

/**
 * The views of the morphing editor (main window and triangulation window), as the controller sees them.
 */
public interface MorphingView extends DelaunayTriangulatorView, ViewComponent
{
    ViewComponent getMainWindow();

    DelaunayTriangulatorWindowView getDelaunayTriangulatorView();

    /**
     * eventTypes are long values such as JTableWrapperRecordsClonedEvent.EVENT_TYPE, which is a
     * single bit.
     */
    void addImageListTableListener(Consumer<? super GenericWrapperEvent> listener, Long... eventTypes);

    void removeImageListTableListener(Consumer<? super GenericWrapperEvent> listener);

    void addFileHandlingListener(Consumer<FileHandlingPanelEvent> listener);

    void removeFileHandlingListener(Consumer<FileHandlingPanelEvent> listener);

    /**
     * Named set rather than add, unlike the table and file-panel listeners, which come in add and
     * remove pairs.
     */
    void setMainWindowListener(Consumer<MainWindowEvent> listener);

    String getFileName();

    void setFileName(String fileName);

    String getProjectName();

    void setProjectName(String projectName);

    void updateTriangulation(String imageName);

    void updateCurrentTableList(ListStateContextBase<MorphingImageModel> modifiedListState);

    void newImageChosen(MorphingImageModel mim);

    /**
     * The boundary arrives through callback rather than a return value, so the caller cannot rely
     * on it being known when this method returns.
     */
    void askForANewBoundary(MorphingImageModel mim, GeometricRectangle masterBoundary,
                            Consumer<GeometricRectangle> callback);

    GeometricRectangle getFittingImageSizeForJPanel();

    /**
     * Returns whether the user agreed to erase the records that the event carries.
     */
    boolean confirmErasureOfSelectedRecords(GenTableWrapperRecordsModifiedEventBase<MorphingImageModel, ?,
                                            ListStateContextBase<MorphingImageModel>> evt);

    @Override
    void setVisible(boolean visible);

    @Override
    void repaint();
}
