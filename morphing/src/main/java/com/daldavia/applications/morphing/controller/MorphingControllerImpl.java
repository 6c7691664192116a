/*
 * Connects a MorphingView to the morphing application context and routes each user action to the
 * model. setView registers fixed listener objects on the view, and events from the triangulator
 * panel, the image list table, the file panel and the main window are dispatched by type to
 * handler methods. The handlers change state through the application context or its vertices
 * manager, then push the result back with updateTriangulation, setLayerType and repaint. Handlers
 * that change the current image read the view's normalized centre and the image bounds first, so
 * the redraw can keep the position and adjust the zoom. File and face-detection operations run
 * inside wrappers that show dialogs, and a null result from them means cancelled or failed.
 */
package com.daldavia.applications.morphing.controller;

import com.daldavia.applications.common.configuration.imp.InternationalizedStringConfImp;
import com.daldavia.applications.libmorphing.api.facedetector.FaceDetectionQueryFactory;
import com.daldavia.applications.libmorphing.api.facedetector.helpers.FaceDetectionMeshDataBuilderAndUpdater;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetection;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.FaceDetectionMeshData;
import com.daldavia.applications.libmorphing.api.facedetector.pojo.ImageFaceDetection;
import com.daldavia.applications.libmorphing.api.facedetector.runnable.FaceDetectionQueryExecution;
import com.daldavia.applications.libmorphing.configuration.MorphingApplicationConfiguration;
import com.daldavia.applications.libmorphing.contexts.MorphingEditorApplicationContext;
import com.daldavia.applications.libmorphing.controller.MorphingVerticesMapManager;
import com.daldavia.applications.libmorphing.model.images.color.types.MultiTriangle;
import com.daldavia.applications.libmorphing.model.images.configuration.MorphingProjectConfigurationModel;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.view.filefilters.GenericFileFilterChooserGeneralMorphing;
import com.daldavia.applications.libmorphing.view.mainwindow.evt.MainWindowEvent;
import com.daldavia.applications.libmorphing.view.mainwindow.evt.enums.MainWindowEventType;
import com.daldavia.applications.libmorphing.view.painters.TriangulationPainterLayerTypeEnum;
import com.daldavia.applications.libmorphing.view.panels.evt.ChangeFollowingTransitionEvt;
import com.daldavia.applications.libmorphing.view.panels.evt.ChangeFollowingTransitionEvtData;
import com.daldavia.applications.libmorphing.view.panels.evt.ClearTriangulationEvent;
import com.daldavia.applications.libmorphing.view.panels.evt.FaceDetectionSelectionData;
import com.daldavia.applications.libmorphing.view.panels.evt.FaceDetectionSelectionEvent;
import com.daldavia.applications.libmorphing.view.panels.evt.FadedMasterImageButtonPressedEvt;
import com.daldavia.applications.libmorphing.view.panels.evt.Insert68DetectedPointsData;
import com.daldavia.applications.libmorphing.view.panels.evt.Insert68DetectedPointsEvt;
import com.daldavia.applications.libmorphing.view.panels.evt.LayerSelectionData;
import com.daldavia.applications.libmorphing.view.panels.evt.LayerSelectionEvent;
import com.daldavia.applications.libmorphing.view.panels.evt.MakeMasterImageEvt;
import com.daldavia.applications.libmorphing.view.panels.evt.NavigatorEvt;
import com.daldavia.applications.libmorphing.view.panels.evt.NavigatorEvtType;
import com.daldavia.applications.libmorphing.view.panels.evt.NewBoundaryButtonPressedEvt;
import com.daldavia.applications.libmorphing.view.panels.evt.NewBoundsEventData;
import com.daldavia.applications.libmorphing.view.panels.evt.NewConfirmedBoundsEvt;
import com.daldavia.applications.libmorphing.view.panels.evt.NewOnTheFlyBoundsEvt;
import com.daldavia.applications.libmorphing.view.panels.evt.RecalculateTriangulationData;
import com.daldavia.applications.libmorphing.view.panels.evt.RecalculateTriangulationEvent;
import com.daldavia.applications.libmorphing.view.panels.evt.ResetDetectedFaceMeshFrameEvent;
import com.daldavia.applications.libmorphing.view.panels.evt.ResetModifiedDetectedFaceMeshEvent;
import com.daldavia.applications.libmorphing.view.panels.evt.RunFaceDetectionEvent;
import com.daldavia.applications.libmorphing.view.panels.evt.TriangleSelectedEvent;
import com.daldavia.applications.libmorphing.view.panels.evt.TriangleSelectedEventData;
import com.daldavia.applications.libmorphing.view.panels.evt.VertexEvent;
import com.daldavia.applications.libmorphing.view.panels.evt.enums.FaceDetectionSelectionType;
import com.daldavia.applications.libmorphing.view.panels.evt.enums.RecalculateTriangulationType;
import com.daldavia.applications.libmorphing.view.panels.evt.enums.VertexEventType;
import com.daldavia.applications.libmorphing.xml.facedetector.FaceDetectionWholeFileModel;
import com.daldavia.applications.libmorphing.xml.whole.MorphingProjectWholeFileModel;
import com.daldavia.applications.morphing.imagelisttable.evt.JTableWrapperRecordsClonedEvent;
import com.daldavia.applications.morphing.language.MorphingApplicationInternationalTexts;
import com.daldavia.applications.morphing.mvc.MorphingController;
import com.daldavia.applications.morphing.mvc.MorphingView;
import com.daldavia.general.CollectionFunctions;
import com.daldavia.general.ExecutionFunctions;
import com.daldavia.general.FileFunctions;
import com.daldavia.general.NullFunctions;
import com.daldavia.general.collection.functions.ListStateContextBase;
import com.daldavia.general.desktop.view.panels.impl.file.FileHandlingPanelEvent;
import com.daldavia.general.dialogs.DialogsWrapper;
import com.daldavia.general.dialogs.FileChooserParameters;
import com.daldavia.general.dialogs.filefilter.GenericFileFilter;
import com.daldavia.general.dialogs.filefilter.GenericFileFilterChooser;
import com.daldavia.general.number.DoubleFunctions;
import com.daldavia.general.string.StringFunctions;
import com.daldavia.general.view.ViewComponent;
import com.daldavia.general.view.evt.wrapper.GenericWrapperEvent;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.GenTableWrapperDropFilesEvent;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.GenTableWrapperNewCurrentEvent;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.GenTableWrapperRecordsModifiedEventBase;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.deleterecords.GenTableWrapperRecordsDeletedEvent;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.moverecords.GenTableWrapperRecordsMovedEvent;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.sortedrecords.GenTableWrapperRecordsSortedEvent;
import com.daldavia.general.xml.model.NameKeyModelBase;
import com.daldavia.generic.GenericFunctions;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.Point2d;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * The view and the application context are the only shared state. Handlers call getView() without
 * checking for null, so a view must be set before any handler or project operation runs.
 */
public class MorphingControllerImpl implements MorphingController
{
    /**
     * Logs a warning for main window event types and recalculation types that have no handler.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MorphingControllerImpl.class);

    /**
     * These constants are label keys, not messages. Each is resolved through
     * _internationalizedStringConf. The error keys become dialog message patterns, and the import
     * and export keys are formatted with arguments.
     */
    public static final String CONF_ERROR_WHEN_LOADING_MORPHING_PROJECT = "ERROR_WHEN_LOADING_MORPHING_PROJECT";
    public static final String CONF_ERROR_WHEN_SAVING_MORPHING_PROJECT = "ERROR_WHEN_SAVING_MORPHING_PROJECT";
    public static final String CONF_SUCCESS_EXPORTING_FILE = "SUCCESS_EXPORTING_FILE";
    public static final String CONF_SUCCESS_IMPORTING_FILE = "SUCCESS_IMPORTING_FILE";
    public static final String CONF_ERROR_EXPORTING_FILE = "ERROR_EXPORTING_FILE";
    public static final String CONF_ERROR_IMPORTING_FILE = "ERROR_IMPORTING_FILE";
    public static final String CONF_ERROR_WHEN_ERASING_IMAGES = "ERROR_WHEN_ERASING_IMAGES";

    /**
     * The default name is shown when the project model has an empty name. The confirmation key is
     * the message of the yes/no dialog shown before every mesh is recalculated.
     */
    public static final String CONF_DEFAULT_PROJECT_NAME = "DEFAULT_PROJECT_NAME";
    public static final String CONF_PROJECT_SAVED_SUCCESSFULLY = "PROJECT_SAVED_SUCCESSFULLY";
    public static final String CONF_CONFIRM_RECALCULATION_OF_ALL_MESHES = "CONFIRM_RECALCULATION_OF_ALL_MESHES";

    /**
     * Stays null until setView is called, and is replaced on each later call.
     */
    protected MorphingView _view;

    // The same listener objects are added and removed, so that removing them finds them.
    protected final Consumer<GenericWrapperEvent> _delaunayTriangulatorViewListener = this::processDelaunayTriangulatorViewEvent;
    protected final Consumer<GenericWrapperEvent> _imageListTableListener = this::processImageListTableEvent;
    protected final Consumer<FileHandlingPanelEvent> _fileHandlingListener = this::processFileHandlingPanelEvent;

    /**
     * Every localized lookup dereferences this field, so a null here makes those calls throw.
     */
    protected InternationalizedStringConfImp _internationalizedStringConf = null;

    /**
     * Holds the project model, the face detection models and the vertices manager. Every model
     * change made by this controller goes through it.
     */
    protected MorphingEditorApplicationContext appliCtx;

    /**
     * Uses the application's shared text instance for all localized messages.
     */
    public MorphingControllerImpl(MorphingEditorApplicationContext appliCtx )
    {
        this( appliCtx, MorphingApplicationInternationalTexts.instance() );
    }

    /**
     * Lets a subclass supply a different string source. No view is attached here, so setView must
     * follow before use.
     */
    protected MorphingControllerImpl(MorphingEditorApplicationContext appliCtx, InternationalizedStringConfImp internationalizedStringConf )
    {
        this.appliCtx = appliCtx;
        _internationalizedStringConf = internationalizedStringConf;
    }

    public MorphingEditorApplicationContext getAppliCtx() {
        return appliCtx;
    }

    public MorphingApplicationConfiguration getAppliConf() {
        return getAppliCtx().getAppliConf();
    }

    @Override
    public void setView(MorphingView view)
    {
        // Detaches the previous view first, so the old view stops calling this controller. Passing
        // null only detaches.
        removeViewListeners();
        _view = view;
        if(_view != null)
        {
            // The -1L argument is passed to both list-style registrations unchanged.
            _view.addDelaunayTriangulatorViewListener(_delaunayTriangulatorViewListener, -1L);
            _view.addImageListTableListener(_imageListTableListener, -1L);

            _view.addFileHandlingListener(_fileHandlingListener);

            // The main window takes a single listener through a setter, so this replaces any
            // earlier one instead of adding to it.
            _view.setMainWindowListener(this::processMainWindowEvent);
        }
    }

    /**
     * Only IMPORT_FACES and EXPORT_FACES are handled. Every other type is only logged.
     */
    protected void processMainWindowEvent(MainWindowEvent evt) {
        MainWindowEventType type = evt.getType();
        if(type == MainWindowEventType.IMPORT_FACES)
            importFaceDetections();
        else if(type == MainWindowEventType.EXPORT_FACES)
            exportFaceDetections();
        else
            LOGGER.warn("Main window event not recognized");
    }

    /**
     * Each case returns the file name used, or null when the user cancels or the save fails. The
     * view is refreshed only for a non-null name. Types other than the three cases leave the name
     * null and do nothing.
     */
    protected void processFileHandlingPanelEvent(FileHandlingPanelEvent evt)
    {
        String fileName = null;
        switch(evt.getType())
        {
            case OPEN:
                // loadProject returns the chosen name even when loading raises an error, so the
                // refresh follows any chosen file.
                fileName = loadProject(getViewFileName());
                break;
            case SAVE:
                fileName = saveProject(getViewFileName());
                break;
            case SAVE_AS:
                fileName = saveProjectAs();
        }

        if(fileName != null)
        {
            updateModelAndView();
        }
    }

    /**
     * The view's current file name is the initial selection of the Save As dialog.
     */
    protected String saveProjectAs() {
        return saveProjectAs(getViewFileName());
    }

    protected String getViewFileName() {
        return getView().getFileName();
    }

    protected GenericFileFilterChooser getGenericFileFilterChooser() {
        return GenericFileFilterChooserGeneralMorphing.instance();
    }

    protected GenericFileFilter getGenericFileFilter(int index) {
        return getGenericFileFilterChooser().getGenericFileFilter(index);
    }

    protected GenericFileFilter getMorphingProjectGenericFileFilter() {
        return getGenericFileFilter(GenericFileFilterChooserGeneralMorphing.MORPHING_PROJECT);
    }

    /**
     * Builds a one-entry list, so the project chooser offers only the morphing project filter.
     */
    protected List<GenericFileFilter> createMorphingProjectGenericFileFilter() {
        GenericFileFilter morphingProjectFileFilter = getMorphingProjectGenericFileFilter();
        List<GenericFileFilter> result = CollectionFunctions.instance().createList(morphingProjectFileFilter);

        return result;
    }

    protected List<GenericFileFilter> createXmlProjectGenericFileFilter() {
        GenericFileFilter xmlFileFilter = getGenericFileFilter(GenericFileFilterChooser.XML);
        List<GenericFileFilter> result = CollectionFunctions.instance().createList(xmlFileFilter);

        return result;
    }

    public DialogsWrapper getDialogsWrapper() {
        return GenericFunctions.instance().getDialogsWrapper();
    }

    /**
     * open_save_dialog is a JFileChooser constant: callers pass OPEN_DIALOG or SAVE_DIALOG. The
     * chosen name is returned as the dialog wrapper gives it, without forcing an extension.
     */
    protected String useFileChooser(String initialFileName, int open_save_dialog)
    {
        List<GenericFileFilter> fileFilters = createMorphingProjectGenericFileFilter();

        String fileName = showFileChooserDialog(open_save_dialog, fileFilters, initialFileName );

        return fileName;
    }

    /**
     * Used for face detection import and export. The only filter is preselected, and the chosen
     * name gets the xml extension before callers check it for null.
     */
    protected String useXmlFileChooser(int open_save_dialog)
    {
        List<GenericFileFilter> fileFilters = createXmlProjectGenericFileFilter();
        FileChooserParameters chooserParameters = new FileChooserParameters();

        chooserParameters.setGenericFileFilterList(fileFilters);
        chooserParameters.setMode(FileChooserParameters.MODE_FILES);
        chooserParameters.setOpenOrSaveDialog(open_save_dialog);
        // get(0) is safe because createXmlProjectGenericFileFilter always builds a one-entry list.
        chooserParameters.setChosenGenericFileFilter(fileFilters.get(0));

        String fileName = showFileChooserDialog(chooserParameters);

        return forceExtension(fileName, "xml");
    }

    protected FileFunctions getFileFunctions() {
        return FileFunctions.instance();
    }

    public String forceExtension(String fileName, String extension) {
        return getFileFunctions().forceExtension(fileName, extension);
    }

    /**
     * Both overloads parent the dialog on the main window. One takes a full parameter object, the
     * other takes only mode, filters and the initial name.
     */
    protected String showFileChooserDialog(FileChooserParameters chooserParameters) {
        return getDialogsWrapper().showFileChooserDialog(getMainWindow(), chooserParameters);
    }

    protected String showFileChooserDialog(int open_save_dialog, List<GenericFileFilter> fileFilterList,
                                                                        String defaultFileName)
    {
        return getDialogsWrapper().showFileChooserDialog(getMainWindow(), open_save_dialog,
                                                        fileFilterList, defaultFileName);
    }

    /**
     * The save dialog's result passes through forceExtension with "morph". saveProjectAs then
     * tests this forced name for emptiness to decide whether anything is saved.
     */
    public String getProjectFileNameAs(String initialFileName)
    {
        String fileName = useFileChooser(initialFileName, JFileChooser.SAVE_DIALOG);
        String result = FileFunctions.instance().forceExtension(fileName, "morph");

        return result;
    }

    protected ExecutionFunctions getExecutionFunctions() {
        return ExecutionFunctions.instance();
    }

    /**
     * Runs the function and reports a thrown error in a dialog on the main window, with the
     * message built from the throwable. Callers here treat a null result as cancel or failure.
     */
    public <CC> CC functionWithDialog(ExecutionFunctions.UnsafeFunction<CC> run, int dialogType, Function<Throwable, String> errorMessageBuilder) {
        return getExecutionFunctions().functionWithDialog(run, getMainWindow(), dialogType, errorMessageBuilder);
    }

    /**
     * Returns the caught exception. Callers in this class treat null as success.
     */
    public Exception methodWithDialog(ExecutionFunctions.UnsafeMethod run, int dialogType, Function<Throwable, String> errorMessageBuilder) {
        return getExecutionFunctions().methodWithDialog(run, getMainWindow(), dialogType, errorMessageBuilder);
    }

    /**
     * Same as the overload above, but the dialog message is a fixed pattern string instead of one
     * built from the throwable.
     */
    protected Exception methodWithDialog(ExecutionFunctions.UnsafeMethod run, int dialogType, String exceptionMessagePattern) {
        return getExecutionFunctions().methodWithDialog(run, getMainWindow(), dialogType, exceptionMessagePattern);
    }

    protected <CC> CC functionWithDialog(ExecutionFunctions.UnsafeFunction<CC> run, int dialogType, String exceptionMessagePattern) {
        return getExecutionFunctions().functionWithDialog(run, getMainWindow(), dialogType, exceptionMessagePattern);
    }

    protected boolean isEmpty(String value) {
        return StringFunctions.instance().isEmpty(value);
    }

    /**
     * An empty chosen name yields null and nothing is saved. Otherwise saveProject receives a
     * non-empty name, so it does not loop back into this method.
     */
    public String saveProjectAs(String initialFileName)
    {
        String fileName = getProjectFileNameAs(initialFileName);

        if(isEmpty(fileName))
            fileName = null;
        else
            fileName = saveProject(fileName);

        return fileName;
    }

    /**
     * Copies the project name typed in the view into the model, so the saved file carries it.
     */
    protected void updateProjectModel(MorphingProjectWholeFileModel projectModel) {
        projectModel.setName(getView().getProjectName());
    }

    public MorphingProjectWholeFileModel getMorphingProjectModel() {
        return getAppliCtx().getMorphingProjectModel();
    }

    public FaceDetectionWholeFileModel getFaceDetectionWholeFileModel() {
        return getAppliCtx().getFaceDetectionWholeFileModel();
    }

    public void saveMorphingProjectModelAs(String fileName) throws IOException, TransformerException {
        getAppliCtx().saveMorphingProjectModelAs(fileName);
    }

    public MorphingProjectWholeFileModel loadMorphingProjectModel(String fileName) throws IOException, SAXException, ParserConfigurationException {
        return getAppliCtx().loadMorphingProjectModel(fileName);
    }

    public void saveFaceDetections() {
        getAppliCtx().saveFaceDetections();
    }

    /**
     * An empty name falls back to the Save As dialog. Otherwise the model is first updated from
     * the view and then saved. A failure shows the localized error with the file name in
     * parentheses and returns null. Success shows a confirmation and returns the name.
     */
    public String saveProject(String fileName)
    {
        String result = null;
        if(!isEmpty(fileName)) {
            updateProjectModel(getMorphingProjectModel());

            Exception ex = methodWithDialog(() -> saveMorphingProjectModelAs(fileName), JOptionPane.ERROR_MESSAGE,
                    getPatternWithFile(getInternationalString(MorphingControllerImpl.CONF_ERROR_WHEN_SAVING_MORPHING_PROJECT), fileName));

            if(ex == null) {
                showInfoMessage(getInternationalString(MorphingControllerImpl.CONF_PROJECT_SAVED_SUCCESSFULLY));
                result = fileName ;
            }
        }
        else {
            result = saveProjectAs();
        }
        return result;
    }

    /**
     * Fills the label's localized template with the throwable's message.
     */
    protected String createErrorString(String label, Throwable th) {
        return createCustomInternationalString(label, th.getMessage());
    }

    /**
     * The returned name is null both when the chooser is cancelled and when the export throws.
     * Either way the success message is skipped and only a failure shows an error dialog.
     */
    public void exportFaceDetections() {
        String fileName = functionWithDialog(this::exportFaceDetectionsInternal, JOptionPane.ERROR_MESSAGE,
                                                th -> createErrorString(CONF_ERROR_EXPORTING_FILE, th));
        if(fileName != null)
            showInfoMessage(createCustomInternationalString(CONF_SUCCESS_EXPORTING_FILE, fileName));
    }

    /**
     * A non-null result is the count of imported face images, which is inserted into the success
     * message.
     */
    public void importFaceDetections() {
        Integer numImportedFaceImages = functionWithDialog(this::importFaceDetectionsInternal, JOptionPane.ERROR_MESSAGE,
                th -> createErrorString(CONF_ERROR_IMPORTING_FILE, th));
        if(numImportedFaceImages != null)
            showInfoMessage(createCustomInternationalString(CONF_SUCCESS_IMPORTING_FILE, numImportedFaceImages));
    }

    /**
     * The context exports only when a file was chosen. The name returned is the xml-forced one.
     */
    protected String exportFaceDetectionsInternal() {
        String fileName = useXmlFileChooser(JFileChooser.SAVE_DIALOG);
        if(fileName != null) {
            getAppliCtx().exportFaceDetections(fileName);
        }
        return fileName;
    }

    /**
     * The count stays null when the chooser is cancelled, which suppresses the success message.
     */
    protected Integer importFaceDetectionsInternal() {
        Integer numImportedImages = null;

        String fileName = useXmlFileChooser(JFileChooser.OPEN_DIALOG);
        if(fileName != null) {
            numImportedImages = getAppliCtx().importFaceDetections(fileName);
        }
        return numImportedImages;
    }

    /**
     * Information dialogs are always parented on the main window.
     */
    protected void showInfoMessage(String message) {
        getDialogsWrapper().showInformation(getMainWindow(), message);
    }

    public String getProjectFileNameForLoading(String initialFileName)
    {
        return useFileChooser(initialFileName, JFileChooser.OPEN_DIALOG);
    }

    /**
     * The context's loaded model is discarded here. updateView later reads the project model back
     * from the context. A load error shows the localized message with the file name, yet the
     * chosen name is still returned.
     */
    public String loadProject(String initialFileName)
    {
        String fileName = getProjectFileNameForLoading(initialFileName);

        if(fileName != null) {

            functionWithDialog(() -> getAppliCtx().loadMorphingProjectModel(fileName), JOptionPane.ERROR_MESSAGE,
                    getPatternWithFile(getInternationalString(MorphingControllerImpl.CONF_ERROR_WHEN_LOADING_MORPHING_PROJECT), fileName));
        }

        return fileName;
    }

    protected String getDefaultProjectName() {
        return getInternationalString(CONF_DEFAULT_PROJECT_NAME);
    }

    /**
     * An empty or null stored name is shown as the localized default name. The model itself is not
     * changed.
     */
    protected String getProjectName(MorphingProjectWholeFileModel projectModel) {
        String result = projectModel.getName();
        if(StringFunctions.instance().isEmpty(result)) {
            result = getDefaultProjectName();
        }
        return result;
    }

    /**
     * Forces a mandatory update, because after opening or saving the whole view must reflect the
     * model.
     */
    protected void updateModelAndView() {
        updateView(true);
    }

    /**
     * The view's centre is read before the project name and file name are written, and then passed
     * on, so the redraw keeps the same spot.
     */
    protected void updateView(boolean mandatoryUpdate)
    {
        MorphingProjectWholeFileModel projectModel = getMorphingProjectModel();
        Point2d normalizedPointCenter = getNormalizedPointCenter();

        getView().setProjectName(getProjectName(projectModel));
        getView().setFileName(projectModel.getFileName());

        setCurrentTriangulationToView(normalizedPointCenter, mandatoryUpdate);
    }

    /**
     * The file name is appended in parentheses. For example, pattern "Save error" and file
     * "a.morph" give "Save error (a.morph)".
     */
    protected String getPatternWithFile(String pattern, String fileName)
    {
        return String.format("%s (%s)", pattern, fileName);
    }

    /**
     * Removal works because the same field instances were added in setView. The main window
     * listener is cleared by setting null.
     */
    protected void removeViewListeners()
    {
        if(_view != null)
        {
            _view.removeDelaunayTriangulatorViewListener(_delaunayTriangulatorViewListener);
            _view.removeImageListTableListener(_imageListTableListener);
            _view.removeFileHandlingListener(_fileHandlingListener);
            _view.setMainWindowListener(null);
        }
    }

    public MorphingView getView() {
        return _view;
    }

    /**
     * The manager holds the current image index, the vertices and the image bounds. Every handler
     * in this class that changes the current image goes through it.
     */
    protected MorphingVerticesMapManager getVerticesManager() {
        return getAppliCtx().getVerticesManager();
    }

    /**
     * The cloned-records test is a separate if, outside the else-if chain that follows. The chain
     * then takes the first matching type, and moved and sorted events are both handled by
     * relocateImages. The casts assume the table rows are MorphingImageModel, and unmatched events
     * are ignored.
     */
    public void processImageListTableEvent(GenericWrapperEvent evt)
    {
        if(evt instanceof JTableWrapperRecordsClonedEvent)
            processClonedRecordsEvent((JTableWrapperRecordsClonedEvent<MorphingImageModel, JTable>) evt);

        if (evt instanceof GenTableWrapperDropFilesEvent) {
            processDropFilesEvent((GenTableWrapperDropFilesEvent<MorphingImageModel, JTable>) evt);
        }
        else if(evt instanceof GenTableWrapperNewCurrentEvent)
            processNewImageSelectedEvent( (GenTableWrapperNewCurrentEvent<MorphingImageModel, ?>) evt );
        else if(evt instanceof GenTableWrapperRecordsDeletedEvent)
            deleteImages((GenTableWrapperRecordsDeletedEvent<MorphingImageModel, ?>) evt );
        else if(evt instanceof GenTableWrapperRecordsMovedEvent)
            relocateImages((GenTableWrapperRecordsMovedEvent<MorphingImageModel, ?>) evt );
        else if(evt instanceof GenTableWrapperRecordsSortedEvent)
            relocateImages((GenTableWrapperRecordsSortedEvent<MorphingImageModel, ?>) evt );
    }

    /**
     * The centre and the old image's bounds are read before the current index changes, because
     * both describe the image being left. The new bounds then set a zoom that keeps the displayed
     * size comparable.
     */
    protected void processNewImageSelectedEvent(GenTableWrapperNewCurrentEvent<MorphingImageModel, ?> newImageSelectedEvt ) {
        Point2d normalizedPointCenter = getNormalizedPointCenter();

        GeometricRectangle oldBounds = getVerticesManager().getBounds(getVerticesManager().getCurrentImageModelName());

        getVerticesManager().setCurrentImageIndex(newImageSelectedEvt.getEventData().getNewCurrentRow());

        GeometricRectangle newBounds = getVerticesManager().getBounds(getVerticesManager().getCurrentImageModelName());
        double newZoomFactorForImage = calculateNewZoomFactor(oldBounds, newBounds);

        setCurrentTriangulationToView(normalizedPointCenter, true, newZoomFactorForImage);
    }

    /**
     * Scales the view's current zoom by the bounds ratio. For example, zoom 2.0 moving from a
     * 400x300 image to an 800x600 one gives ratios 0.5 and 0.5, and a new zoom of 1.0.
     */
    protected double calculateNewZoomFactor(GeometricRectangle oldBounds,
                                            GeometricRectangle newBounds) {
        return getView().getImageZoomFactor() * calculateFactorOfFactors(oldBounds, newBounds);
    }

    protected double aritmeticMean(double... values) {
        return DoubleFunctions.instance().aritmeticMean(values);
    }

    /**
     * Combines the width ratio and the height ratio through aritmeticMean. If either bounds value
     * is null, the factor stays 1.0 and the zoom is unchanged.
     */
    protected double calculateFactorOfFactors(GeometricRectangle oldBounds, GeometricRectangle newBounds) {
        double result = 1.0;
        if((oldBounds != null) && (newBounds != null)) {
            result = aritmeticMean(oldBounds.width / newBounds.width, oldBounds.height / newBounds.height);
        }

        return result;
    }

    /**
     * The centre is in normalized image coordinates, so it can be reapplied to an image of
     * different size.
     */
    protected Point2d getNormalizedPointCenter() {
        return getView().getNormalizedPointImageCenterShown();
    }

    /**
     * Passes no centre, no zoom and a non-mandatory flag, so updateTriangulation is free to skip
     * work.
     */
    protected void setNotMandatoryTriangulationToView() {
        Point2d normalizedPointCenter = null;
        boolean mandatoryUpdate = false;
        Double newImageZoomFactor = null;

        setTriangulationToView(normalizedPointCenter, mandatoryUpdate, newImageZoomFactor);
    }

    /**
     * The manager clones from the list state before the change. The redraw is forced, with no
     * centre and no zoom change, and the layer is not reset.
     */
    protected void processClonedRecordsEvent(JTableWrapperRecordsClonedEvent<MorphingImageModel, JTable> evt) {
        cloneRecords(evt.getEventData().getPrevious());

        setTriangulationToView(null, true, null);
        getView().repaint();
    }

    protected void cloneRecords(ListStateContextBase<MorphingImageModel> previousListState) {
        getVerticesManager().cloneImages(previousListState);
    }

    /**
     * The centre is read before the files are inserted at the table's insertion index. It is then
     * reused in the forced redraw.
     */
    protected void processDropFilesEvent(GenTableWrapperDropFilesEvent<MorphingImageModel, JTable> dadEvt )
    {
        Point2d normalizedPointCenter = getNormalizedPointCenter();

        droppedFiles(dadEvt.getEventData().getFileList(), dadEvt.getEventData().getIndexForInsertion());
        setCurrentTriangulationToView(normalizedPointCenter, true);
    }

    /**
     * A null zoom keeps the current zoom factor.
     */
    protected void setCurrentTriangulationToView(Point2d normalizedPointCenter, boolean mandatoryUpdate)
    {
        setCurrentTriangulationToView(normalizedPointCenter, mandatoryUpdate, null);
    }

    /**
     * Updates only the triangulation of the manager's current image. The image choice and the
     * layer are left untouched, which is what processNewBounds and processClonedRecordsEvent rely
     * on.
     */
    public void setTriangulationToView(Point2d normalizedPointCenter, boolean mandatoryUpdate,
                                                Double newImageZoomFactor) {
        getView().updateTriangulation(getVerticesManager().getCurrentImageModelName(),
                                        normalizedPointCenter, mandatoryUpdate, newImageZoomFactor);
    }

    /**
     * Performs a full refresh in a fixed order: triangulation, then the image choice, then a reset
     * of the image's layer to Delaunay triangulation, then a repaint. The layer is keyed by image
     * name, and a null current model gives a null name.
     */
    protected void setCurrentTriangulationToView(Point2d normalizedPointCenter, boolean mandatoryUpdate,
                                                    Double newImageZoomFactor)
    {
        setTriangulationToView(normalizedPointCenter, mandatoryUpdate, newImageZoomFactor);

        getView().newImageChosen(getVerticesManager().getCurrentImageModel());
        getView().setLayerType(getImageName(getVerticesManager().getCurrentImageModel()),
                                TriangulationPainterLayerTypeEnum.DELAUNAY_TRIANGULATION);
        getView().repaint();
    }

    /**
     * Returns null for a null model instead of throwing.
     */
    protected String getImageName(MorphingImageModel imageModel) {
        return getIfNotNull(imageModel, NameKeyModelBase::getName);
    }

    protected NullFunctions getNullFunctions() {
        return NullFunctions.instance();
    }

    protected <CC, RR> RR getIfNotNull(CC obj, Function<CC, RR> getter) {
        return getNullFunctions().getIfNotNull(obj, getter);
    }

    /**
     * Insertion happens in the manager. The caller performs the redraw.
     */
    protected void droppedFiles(List<File> droppedFileList, int indexWhereToInsert) {
        getVerticesManager().droppedFiles(droppedFileList, indexWhereToInsert);
    }

    /**
     * Each event goes to the first matching type, and unmatched types are ignored silently. A
     * ClearTriangulationEvent carries no data that is used, and each other handler reads the image
     * name from its own event data.
     */
    public void processDelaunayTriangulatorViewEvent(GenericWrapperEvent evt)
    {
        if(evt instanceof VertexEvent)
            processVertexEvent((VertexEvent<?>) evt);
        else if(evt instanceof NavigatorEvt)
            processNavigatorEvt((NavigatorEvt<?>) evt);
        else if(evt instanceof NewBoundaryButtonPressedEvt)
            processNewBoundaryAsked((NewBoundaryButtonPressedEvt) evt);
        else if(evt instanceof FadedMasterImageButtonPressedEvt)
            processFadedMasterImageButtonPressedEvt((FadedMasterImageButtonPressedEvt<?>) evt);
        else if(evt instanceof MakeMasterImageEvt)
            processMakeMasterImageEvt((MakeMasterImageEvt<?>) evt);
        else if(evt instanceof NewOnTheFlyBoundsEvt)
            processNewOnTheFlyBoundsEvt((NewOnTheFlyBoundsEvt<?>) evt);
        else if(evt instanceof NewConfirmedBoundsEvt)
            processNewConfirmedBoundsEvt((NewConfirmedBoundsEvt<?>) evt);
        else if(evt instanceof ClearTriangulationEvent)
            clearTriangulation();
        else if(evt instanceof TriangleSelectedEvent)
            processTriangleSelectedEvent((TriangleSelectedEvent<?>) evt);
        else if(evt instanceof RunFaceDetectionEvent)
            processRunFaceDetectionEvent((RunFaceDetectionEvent<?>) evt);
        else if(evt instanceof FaceDetectionSelectionEvent)
            processFaceDetectionSelectionEvent((FaceDetectionSelectionEvent<?>) evt);
        else if(evt instanceof LayerSelectionEvent)
            processLayerSelectionEvent((LayerSelectionEvent<?>) evt);
        else if(evt instanceof RecalculateTriangulationEvent)
            processRecalculateTriangulationEvent((RecalculateTriangulationEvent<?>) evt);
        else if(evt instanceof ResetModifiedDetectedFaceMeshEvent)
            processResetModifiedDetectedFaceMeshEvent((ResetModifiedDetectedFaceMeshEvent<?>) evt);
        else if(evt instanceof ResetDetectedFaceMeshFrameEvent)
            processResetDetectedFaceMeshFrameEvent((ResetDetectedFaceMeshFrameEvent<?>) evt);
        else if(evt instanceof ChangeFollowingTransitionEvt)
            processChangeFollowingTransitionEvt((ChangeFollowingTransitionEvt<?>) evt);
        else if(evt instanceof Insert68DetectedPointsEvt)
            processInsert68DetectedPointsEvt((Insert68DetectedPointsEvt<?>) evt);
    }

    /**
     * The image name comes from the event, not from the current image, so any image's mesh can be
     * reset.
     */
    protected void processResetModifiedDetectedFaceMeshEvent(ResetModifiedDetectedFaceMeshEvent<?> evt) {
        getVerticesManager().resetModifiedDetectedFaceMesh(evt.getEventData().getImageName());

        getView().repaint();
    }

    /**
     * The vertices manager inserts the points, then the view is redrawn.
     */
    protected void processInsert68DetectedPointsEvt(Insert68DetectedPointsEvt<?> evt) {
        Insert68DetectedPointsData evtData = evt.getEventData();
        String imageName = evtData.getImageName();

        getVerticesManager().insertControlVerticesToTriangulation(imageName);
        getView().repaint();
    }

    /**
     * An image name with no model is ignored. The view is redrawn, so the table shows the transition.
     */
    protected void processChangeFollowingTransitionEvt(ChangeFollowingTransitionEvt<?> evt) {
        ChangeFollowingTransitionEvtData evtData = evt.getEventData();
        MorphingImageModel imageModel = getImageModel(evtData.getImageName());

        if(imageModel != null) {
            imageModel.setFollowingTransition(evtData.getTransition());
        }
        getView().repaint();
    }

    /**
     * Like the modified-mesh reset, this acts on the image named by the event and then repaints.
     */
    protected void processResetDetectedFaceMeshFrameEvent(ResetDetectedFaceMeshFrameEvent<?> evt) {
        getVerticesManager().resetDetectedFaceMeshFrame(evt.getEventData().getImageName());

        getView().repaint();
    }

    /**
     * Returns true only when Yes is chosen. No, or closing the dialog, gives false.
     */
    protected boolean confirmDialog(ViewComponent viewComponent, String message, String title) {
        return GenericFunctions.instance().getDialogsWrapper().showYesNoDialog(viewComponent, message, title,
                JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /**
     * Parented on the triangulator panel with no title.
     */
    protected boolean confirmationOfRecalculationOfAllMeshes() {
        return confirmDialog(getView().getDelaunayTriangulatorView(), getInternationalString(CONF_CONFIRM_RECALCULATION_OF_ALL_MESHES), null);
    }

    /**
     * CURRENT recalculates only the named image, without asking. ALL asks first, and if the user
     * declines nothing changes. Every path ends with a repaint, including the warning for an
     * unknown type.
     */
    protected void processRecalculateTriangulationEvent(RecalculateTriangulationEvent<?> evt) {
        RecalculateTriangulationData data = evt.getEventData();
        RecalculateTriangulationType type = data.getType();

        if(type == RecalculateTriangulationType.CURRENT) {
            getVerticesManager().reAutoCalculateVertices(data.getImageName());
        }
        else if(type == RecalculateTriangulationType.ALL) {
            if(confirmationOfRecalculationOfAllMeshes()) {
                getVerticesManager().reCalculateVerticesForAllImagesDifferentFromMaster();
            }
        }
        else
            LOGGER.warn("RecalculateTriangulationType not valid: {}", type);

        getView().repaint();
    }

    /**
     * The layer is stored per image name, so selecting a layer for one image leaves the others
     * unchanged.
     */
    protected void processLayerSelectionEvent(LayerSelectionEvent<?> evt) {
        LayerSelectionData data = evt.getEventData();

        getView().setLayerType(data.getImageName(), data.getSelectedLayer());
        getView().repaint();
    }

    /**
     * Looks up by name in the project model. The caller must handle a null result when the name is
     * unknown.
     */
    protected MorphingImageModel getImageModel(String imageName) {
        return getMorphingProjectModel().getImageModel(imageName);
    }

    /**
     * The view receives the mesh data for every selection type. Only SELECTED also stores the
     * modified detection in the manager and chooses a layer: Delaunay when there is no detection,
     * face-vertex editing otherwise.
     */
    protected void processFaceDetectionSelectionEvent(FaceDetectionSelectionEvent<?> evt) {
        FaceDetectionSelectionData data = evt.getEventData();
        String imageName = data.getImageName();
        FaceDetectionMeshData faceDetectionMeshData = data.getFaceDetectionMeshData();
        FaceDetectionSelectionType type = data.getType();

        getView().setFaceDetectionMeshData(imageName, faceDetectionMeshData);

        if(type == FaceDetectionSelectionType.SELECTED) {
            // A null mesh yields a null detection, which clears the image's face detection in the
            // manager.
            FaceDetection modifiedFaceDetection = (faceDetectionMeshData == null)
                                                    ? null
                                                    : faceDetectionMeshData.getModifiedFaceDetection();

            getVerticesManager().setImageFaceDetection(getImageModel(imageName), modifiedFaceDetection);

            TriangulationPainterLayerTypeEnum layer;
            if(modifiedFaceDetection == null) {
                layer = TriangulationPainterLayerTypeEnum.DELAUNAY_TRIANGULATION;
            }
            else {
                layer = TriangulationPainterLayerTypeEnum.FACE_DETECTION_VERTEX_MODIFICATION;
            }

            // The triangulation is rebuilt before the layer is set, so the new layer draws the
            // updated vertices.
            getView().updateTriangulation(imageName);
            getView().setLayerType(imageName, layer);
        }

        getView().repaint();
    }

    /**
     * The query receives the image's file name, the context's persistence map of earlier
     * detections and the configuration. Its result arrives through the callback, which may be
     * called on any thread.
     */
    protected void processRunFaceDetectionEvent(RunFaceDetectionEvent<?> evt) {
        String imageName = evt.getEventData().getImageName();

        FaceDetectionQueryExecution faceDetectionQueryExecution =
                new FaceDetectionQueryExecution(getView().getDelaunayTriangulatorView(),
                        getVerticesManager().getImageFileName(imageName),
                        getAppliCtx().getImageFaceDetectionPersistenceModelMap(),
                        getAppliConf(),
                        FaceDetectionQueryFactory.instance(),
                        imageFaceDetection -> processFaceDetectionResult(imageName, imageFaceDetection));

        // run() is called directly on the current thread.
        faceDetectionQueryExecution.run();
    }

    /**
     * invokeLater moves the result handling onto the Swing event thread, whichever thread delivers
     * it.
     */
    protected void processFaceDetectionResult(String imageName, ImageFaceDetection imageFaceDetection) {
        SwingUtilities.invokeLater(() -> processFaceDetectionResultInternal(imageName, imageFaceDetection));
    }

    /**
     * Every detected face is shown, and the image switches to the FACE_DETECTION_SELECTION layer.
     */
    protected void processFaceDetectionResultInternal(String imageName, ImageFaceDetection imageFaceDetection) {
        getView().setAllFaces(imageName, createFaceDetectionMeshDataList(imageFaceDetection));
        getView().setLayerType(imageName, TriangulationPainterLayerTypeEnum.FACE_DETECTION_SELECTION);
        getView().repaint();
    }

    public List<FaceDetectionMeshData> createFaceDetectionMeshDataList(ImageFaceDetection imageFaceDetection ) {
        return getFaceDetectionMeshDataBuilder().createFaceDetectionMeshDataList(imageFaceDetection);
    }

    protected FaceDetectionMeshDataBuilderAndUpdater getFaceDetectionMeshDataBuilder() {
        return FaceDetectionMeshDataBuilderAndUpdater.instance();
    }

    /**
     * The centre is read before clearing and reused in the forced redraw. The selected triangle is
     * reset last, since its vertices no longer exist.
     */
    protected void clearTriangulation() {
        Point2d normalizedPointCenter = getNormalizedPointCenter();

        getVerticesManager().clearTriangulation();
        setCurrentTriangulationToView(normalizedPointCenter, true);

        getView().resetSelectedMultiTriangle();
    }

    /**
     * On-the-fly bounds only go to the view as a preview. The manager changes only on confirmed
     * bounds, through processNewBounds.
     */
    protected void processNewOnTheFlyBoundsEvt(NewOnTheFlyBoundsEvt<?> evt) {
        NewBoundsEventData data = evt.getEventData();

        GeometricRectangle newBounds = data.getNewBounds();
        getView().setNewOnTheFlyBounds(data.getImageName(), newBounds);
        getView().repaint();
    }

    /**
     * A vertex that matches no triangle leaves the earlier selection in place. No repaint is made
     * here.
     */
    protected void processTriangleSelectedEvent(TriangleSelectedEvent<?> evt) {
        TriangleSelectedEventData data = evt.getEventData();

        MultiTriangle multiTriangle = getVerticesManager().getMultiTriangle(data.getVertex(), data.getImageName());

        if(multiTriangle != null) {
            getView().setSelectedMultiTriangle(multiTriangle);
        }
    }

    /**
     * Confirmed bounds go to the image named in the event, which need not be the current image.
     */
    protected void processNewConfirmedBoundsEvt(NewConfirmedBoundsEvt<?> evt) {
        NewBoundsEventData data = evt.getEventData();

        MorphingImageModel imageModel = getVerticesManager().getImageModel(data.getImageName());
        processNewBounds(imageModel, data.getNewBounds());
    }

    /**
     * Converts a percentage to a fraction. For example, 40 becomes 0.4.
     */
    protected void processFadedMasterImageButtonPressedEvt(FadedMasterImageButtonPressedEvt<?> evt) {
        getView().fadeToMaster(evt.getEventData().getFadingPercentage() / 100.0d);
    }

    /**
     * The image name must exist in the manager, since im is dereferenced. The master changes only
     * if the image is not already master. The redraw always runs, with no centre kept.
     */
    protected void processMakeMasterImageEvt(MakeMasterImageEvt<?> evt) {
        String imageName = evt.getEventData().getImageName();

        MorphingImageModel im = getVerticesManager().getImageModel(imageName);

        if(!im.isMaster()) {
            getVerticesManager().setMasterImageName(imageName);
        }
        setCurrentTriangulationToView(null, true);
    }

    /**
     * The boundary dialog starts from the master image's bounds. The callback applies the result
     * to the image captured here, even if the current image changes before it fires.
     */
    protected void processNewBoundaryAsked(NewBoundaryButtonPressedEvt evt) {
        MorphingImageModel imageModel = getVerticesManager().getCurrentImageModel();
        MorphingImageModel masterImageModel = getVerticesManager().getMasterImageModel();

        getView().askForANewBoundary(imageModel, masterImageModel.getBounds(), bounds -> processNewBounds(imageModel, bounds));
    }

    /**
     * This applies the bounds and redraws without resetting the layer. The update is forced, so the
     * window shows the new bounds and drops the preview bounds.
     */
    protected void processNewBounds(MorphingImageModel imageModel, GeometricRectangle newBounds) {
        getVerticesManager().setNewBounds(imageModel, newBounds);

        setTriangulationToView(null, true, null);
        getView().repaint();
    }

    /**
     * For deletions the selected triangle is checked before the manager removes the vertex, while
     * the vertex can still be compared with the selection. Every vertex event then goes to the
     * manager along with the view.
     */
    protected void processVertexEvent(VertexEvent<?> evt)
    {
        if(evt.getEventData().getType() == VertexEventType.DELETE) {
            additionalDeletionTasks(evt.getEventData().getImageName(),
                    evt.getEventData().getVertex());
        }

        getVerticesManager().processNewPoint(getView(), evt);
    }

    /**
     * Clears the selection only when the deleted point is one of the selected triangle's corners
     * for that image.
     */
    protected void additionalDeletionTasks(String imageName, Point2d pt) {
        if(contains(getView().getSelectedMultiTriangle(), imageName, pt))
            getView().resetSelectedMultiTriangle();
    }

    /**
     * Compares the point with the triangle's three vertices for the given image. Objects.equals
     * handles null vertices, and a null triangle gives false.
     */
    protected boolean contains(MultiTriangle selectedTriangle,
                               String imageName, Point2d pt) {
        boolean result = false;

        if(selectedTriangle != null) {
            result = Objects.equals(selectedTriangle.getVertex1(imageName), pt) ||
                    Objects.equals(selectedTriangle.getVertex2(imageName), pt) ||
                    Objects.equals(selectedTriangle.getVertex3(imageName), pt);
        }

        return result;
    }

    /**
     * The centre and the old bounds are read before navigation. The layer reset in each case runs
     * before the move, so it applies to the image being left. An unlisted type moves nothing, but
     * the redraw still follows.
     */
    protected void processNavigatorEvt(NavigatorEvt<?> evt )
    {
        Point2d normalizedPointCenter = getNormalizedPointCenter();

        GeometricRectangle oldBounds = getVerticesManager().getBounds(getVerticesManager().getCurrentImageModelName());

        NavigatorEvtType type = evt.getEventData().getNavigatorEvtType();
        switch(type)
        {
            case START:
                switchToTriangulationLayer();
                getVerticesManager().imageStart();
                break;
            case PREVIOUS:
                switchToTriangulationLayer();
                getVerticesManager().imagePrevious();
                break;

            case NEXT:
                switchToTriangulationLayer();
                getVerticesManager().imageNext();
                break;

            case END:
                switchToTriangulationLayer();
                getVerticesManager().imageEnd();
                break;
        }

        GeometricRectangle newBounds = getVerticesManager().getBounds(getVerticesManager().getCurrentImageModelName());
        double newZoomFactorForImage = calculateNewZoomFactor(oldBounds, newBounds);

        // As in processNewImageSelectedEvent, the zoom is scaled by the old-to-new bounds ratio.
        setCurrentTriangulationToView(normalizedPointCenter, true, newZoomFactorForImage);
    }

    /**
     * Acts on whichever image is current at the moment of the call.
     */
    protected void switchToTriangulationLayer() {
        getView().setLayerType(getVerticesManager().getCurrentImageModelName(),
                                TriangulationPainterLayerTypeEnum.DELAUNAY_TRIANGULATION);
    }

    /**
     * Passes all arguments to the context. index is the insertion position in the image list.
     */
    public MorphingImageModel addImage(String imageName,
                                       String imageFileName,
                                       GeometricRectangle bounds,
                                       MorphingProjectConfigurationModel configurationModel,
                                       boolean isMaster,
                                       int index) {
        return getAppliCtx().addImage(imageName,
                imageFileName,
                bounds,
                configurationModel,
                isMaster,
                index);
    }

    /**
     * Uses the list state after the move or sort. The context reorders its images to match that
     * list before the view is refreshed.
     */
    public void relocateImages(GenTableWrapperRecordsModifiedEventBase<MorphingImageModel, ?, ListStateContextBase<MorphingImageModel>> evt) {
        ListStateContextBase<MorphingImageModel> modifiedListState = evt.getEventData().getAfter();

        getAppliCtx().relocateImages(modifiedListState.getList());

        updateCurrentImageList(modifiedListState);
    }

    /**
     * The table list is updated before the triangulation is redrawn.
     */
    protected void updateCurrentImageList(ListStateContextBase<MorphingImageModel> modifiedListState) {
        getView().updateCurrentTableList(modifiedListState);

        // The current image or its position may have changed, so the triangulation is always
        // redrawn, and the table's current row follows the manager's current image.
        setCurrentTriangulationToView(null, true);
    }

    /**
     * Unlike the dialog wrappers, these run without any dialog. They return the result or the
     * caught exception.
     */
    protected <CC> CC safeFunctionExecution( ExecutionFunctions.UnsafeFunction<CC> run )
    {
        return ExecutionFunctions.instance().safeFunctionExecution(run);
    }

    public Exception safeMethodExecution( ExecutionFunctions.UnsafeMethod run ) {
        return ExecutionFunctions.instance().safeMethodExecution(run);
    }

    protected ViewComponent getMainWindow() {
        return getView().getMainWindow();
    }

    /**
     * Deletion proceeds only if the view's confirmation for the selected records returns true.
     */
    public void deleteImages(GenTableWrapperRecordsModifiedEventBase<MorphingImageModel, ?, ListStateContextBase<MorphingImageModel>> evt) {
        if(confirmErasureOfImages(evt))
            deleteImagesInternal(evt);
    }

    protected boolean confirmErasureOfImages(GenTableWrapperRecordsModifiedEventBase<MorphingImageModel, ?, ListStateContextBase<MorphingImageModel>> evt) {
        return getView().confirmErasureOfSelectedRecords(evt);
    }

    /**
     * Returns true only when Yes is chosen in a dialog on the main window.
     */
    protected boolean askToProceed(String text) {
        return getDialogsWrapper().showYesNoDialog(getView().getMainWindow(), text, null, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /**
     * The context receives the previously selected records to delete and the remaining list. The
     * view is refreshed only when no exception is caught. On failure the localized error dialog is
     * shown and the view is left as it is.
     */
    public void deleteImagesInternal(GenTableWrapperRecordsModifiedEventBase<MorphingImageModel, ?, ListStateContextBase<MorphingImageModel>> evt)
    {
        ListStateContextBase<MorphingImageModel> modifiedListState = evt.getEventData().getAfter();
        getNormalizedPointCenter();
        Exception ex = ExecutionFunctions.instance().methodWithDialog(
                () -> getAppliCtx().deleteImages(evt.getEventData().getPrevious().getSelection(),
                                                        modifiedListState.getList()),
                getMainWindow(), JOptionPane.ERROR_MESSAGE,
                getInternationalString(CONF_ERROR_WHEN_ERASING_IMAGES));

        if(ex == null) {
            updateCurrentImageList(modifiedListState);
        }
    }

    /**
     * Returns the text for a label key from the configured source.
     */
    public String getInternationalString(String label) {
        return _internationalizedStringConf.getInternationalString(label);
    }

    /**
     * Fills the label's template with args. The import and export messages use a file name or a
     * count.
     */
    public String createCustomInternationalString(String label, Object... args) {
        return _internationalizedStringConf.createCustomInternationalString(label, args);
    }
}
