/*
 * Builds and drives the main frame of a morphing project editor. The frame uses null layouts: the
 * project name, a file-handling panel and the project file path sit across the top, and a split
 * pane below shows the image-model table above an image panel. Construction runs initComponents,
 * initOwnComponents and setWindowConfiguration in that order, and
 * internationalizationInitializationEndCallback then attaches the title listener and fills in the
 * default project name. Open, save and save-as are tied to the file-handling panel, face import
 * and export are forwarded as MainWindowEvent objects, and the other menu items open dialogs or
 * act locally. Morphing previews run on a background thread that feeds frames to showImage, reads
 * the image area's size from a snapshot refreshed on every resize, and stops through a per-run
 * AtomicBoolean flag.
 */
package com.daldavia.applications.morphing;

import com.daldavia.applications.common.components.internationalization.window.InternationalizationInitializationEndCallback;
import com.daldavia.applications.common.components.internationalization.window.InternationalizedJFrame;
import com.daldavia.applications.common.components.resizecomp.MapResizeRelocateComponentItem;
import com.daldavia.applications.common.configuration.listener.ConfigurationParameterListener;
import com.daldavia.applications.common.configuration.listener.ConfigurationParameterObserved;
import com.daldavia.applications.libmorphing.frames.MorphingFrameSequencer;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.libmorphing.view.mainwindow.evt.MainWindowEvent;
import com.daldavia.applications.libmorphing.view.mainwindow.evt.enums.MainWindowEventType;
import com.daldavia.applications.libmorphing.view.timers.SwingImageSequenceShower;
import com.daldavia.applications.morphing.configuration.ApplicationConfiguration;
import com.daldavia.applications.morphing.context.ApplicationContextImp;
import com.daldavia.applications.morphing.imagelisttable.MorphingImageModelListTableWrapper;
import com.daldavia.applications.morphing.language.MorphingApplicationInternationalTexts;
import com.daldavia.general.DateFunctions;
import com.daldavia.general.collection.functions.ListStateContextBase;
import com.daldavia.general.desktop.view.about.GenericAboutJDialog;
import com.daldavia.general.desktop.view.color.ColorInversor;
import com.daldavia.general.desktop.view.panels.impl.file.FileHandlingPanelEvent;
import com.daldavia.general.desktop.view.panels.impl.file.FileHandlingPanelEventType;
import com.daldavia.general.desktop.view.panels.impl.file.FileHandllingJPanel;
import com.daldavia.general.desktop.view.pdf.ImageJPanel;
import com.daldavia.general.desktop.view.pdf.ImageJPanelSizeParams;
import com.daldavia.general.desktop.view.zoom.mapper.ComponentMapper;
import com.daldavia.general.exceptions.ConfigurationException;
import com.daldavia.general.number.IntegerFunctions;
import com.daldavia.general.view.evt.wrapper.GenericWrapperEvent;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.GenTableWrapperRecordsModifiedEventBase;
import com.daldavia.general.view.internationalization.window.InternException;
import com.daldavia.generic.GenericFunctions;
import com.daldavia.libgeometry.types.GeometricRectangle;
import com.daldavia.libgeometry.types.factory.GeometryCommonFactory;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frame typed on ApplicationContextImp, which supplies the face-detection saving, the about
 * animation factory and the context handed to MorphingFrameSequencer below.
 */
public class MainWindow extends InternationalizedJFrame<ApplicationContextImp>
                                                    implements ConfigurationParameterListener
{
  private final static Logger LOGGER = LoggerFactory.getLogger(MainWindow.class);

  /**
   * Keys of international strings holding demo video and example download addresses.
   * setWindowConfiguration registers a default text for each key, and addDemoMenuItems pairs each
   * key with one menu item.
   */
  public static final String CONF_DEMOS_OPENING_PROJECT_OF_VERSION_V1_0__URL = "DEMOS_OPENING_PROJECT_OF_VERSION_V1_0__URL";
  public static final String CONF_DEMOS_FACE_DETECTION_TRANSITION_PROJECT_1_URL = "DEMOS_FACE_DETECTION_TRANSITION_PROJECT_1_URL";
  public static final String CONF_DEMOS_NORMAL_TRANSITION_PROJECT_2_URL = "DEMOS_NORMAL_TRANSITION_PROJECT_2_URL";
  public static final String CONF_DEMOS_IMPORTED_MORPHING_PROJECT_VIDEO_URL = "DEMOS_IMPORTED_MORPHING_PROJECT_VIDEO_URL";
  public static final String CONF_DEMOS_EXAMPLE_1_MORPHING_VIDEO_URL = "DEMOS_EXAMPLE_1_MORPHING_VIDEO_URL";
  public static final String CONF_DEMOS_EXAMPLE_2_MORPHING_VIDEO_URL = "DEMOS_EXAMPLE_2_MORPHING_VIDEO_URL";

  public static final String CONF_DOWNLOAD_IMPORTED_PROJECT_FROM_V1_0_URL = "DOWNLOAD_IMPORTED_PROJECT_FROM_V1_0_URL";
  public static final String CONF_DOWNLOAD_EXAMPLE_1_PROJECT_URL = "DOWNLOAD_EXAMPLE_1_PROJECT_URL";
  public static final String CONF_DOWNLOAD_EXAMPLE_2_PROJECT_URL = "DOWNLOAD_EXAMPLE_2_PROJECT_URL";

  /**
   * Keys for the handbook path, the error messages and the two option labels of the morphing-error
   * dialog. The error texts carry a $1 marker and are built through
   * createCustomInternationalString with a file name or an exception message.
   */
  protected static final String CONF_USER_HANDBOOK_FILE_NAME = "USER_HANDBOOK_FILE_NAME";
  protected static final String CONF_ERROR_OPENING_FILE = "ERROR_OPENING_FILE";
  protected static final String CONF_ERROR_OPENING_HELP = "ERROR_OPENING_HELP";
  protected static final String CONF_ERROR_CREATING_MORPHING_FRAME = "ERROR_CREATING_MORPHING_FRAME";
  protected static final String CONF_IGNORE = "IGNORE";
  protected static final String CONF_CANCEL = "CANCEL";

  /**
   * Base name handed to createInternationalization for this window's texts.
   */
  public final static String      sa_configurationBaseFileName = "MainWindow";

  /**
   * Popup menus to be translated with the window; the field stays null here and is passed to
   * createInternationalization as it is.
   */
  protected Vector<JPopupMenu>    a_vectorJpopupMenus = null;

  /**
   * About dialog created by the last About click; setVisibleAbout reads it on the event thread.
   */
  protected GenericAboutJDialog _aboutDial = null;

  protected MorphingImageModelListTableWrapper _tableWrapper;
  protected FileHandllingJPanel _fileHandlingJPanel;

  /**
   * Cancel flag of the most recent morphing run. showMorphingInternal swaps in a fresh
   * AtomicBoolean for each run, so the field is volatile to make that swap visible to the Cancel
   * menu handler on the event thread. The initial instance is what the first run and any early
   * Cancel click set.
   */
  protected volatile AtomicBoolean _cancelMorphingSimulation = new AtomicBoolean();
  /**
   * Shower of the latest run, replaced each time showMorphingInternal starts.
   */
  protected SwingImageSequenceShower _imageShower;

  protected ImageJPanel _imageJPanel;
  /**
   * Latest size snapshot of the image panel, written on the event thread by updateImageJPanelSize
   * and read by getFittingImageSizeForJPanel from whatever thread the sequencer calls it on; it is
   * null until the first snapshot.
   */
  protected AtomicReference<ImageJPanelSizeParams> _imageJPanelSizeReference = new AtomicReference<>();

  /**
   * Created once by addListeners and kept so that removeListeners can detach the same instance.
   */
  protected DocumentListener _projectNameDocumentListener;


  /**
   * Single receiver of window events: setMainWindowListener replaces any earlier one, and
   * notifyEvt drops events while it is null.
   */
  protected Consumer<MainWindowEvent> mainWindowListener;

  /**
   * Creates new form MainWindow
   * @param appCtx
   * @throws com.daldavia.general.exceptions.ConfigurationException
   */
  public MainWindow(String windowName, ApplicationContextImp appCtx) throws ConfigurationException
  {
    super(ApplicationConfiguration.instance(), appCtx, true) ;
    setName(windowName);
    // The order matters. initComponents creates the widgets that initOwnComponents wraps (the
    // table, jPanel9 and the split pane), and setWindowConfiguration needs the _fileHandlingJPanel
    // built by initOwnComponents to register it for resizing.
    initComponents() ;
    initOwnComponents();
    setWindowConfiguration();
  }

  protected void addListeners() {
    // Building the listener only once keeps a single instance, so removeListeners in
    // formWindowClosing removes exactly what was added here.
    if(_projectNameDocumentListener == null) {
      _projectNameDocumentListener = new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
          // All three document events lead to updateTitle, so any change of the project name,
          // including a programmatic setText, renames the frame.
          updateTitle();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
          updateTitle();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
          updateTitle();
        }
      };
    }

    jTF_projectName.getDocument().addDocumentListener(_projectNameDocumentListener);
  }

  public void setMainWindowListener(Consumer<MainWindowEvent> listener) {
    this.mainWindowListener = listener;
  }

  protected Consumer<MainWindowEvent> getMainWindowListener() {
    return mainWindowListener;
  }

  @Override
  public void internationalizationInitializationEndCallback() {
    // setListeners is queued for a later event-thread turn, while the remaining steps run now in
    // this order. addListeners comes before postInitValues, so setting the default project name
    // already fires the document listener and puts that name in the title.
    super.internationalizationInitializationEndCallback();

    SwingUtilities.invokeLater(() -> setListeners());

    setAfterWindowConfiguration();
    addListeners();
    postInitValues();

    // Last, the language items in the menu are aligned with the configured language.
    M_applyNewApplicationConfiguration();
  }

  protected void postInitValues() {
    // The default name comes from the application text bundle, not from the strings this window
    // registers in setWindowConfiguration.
    jTF_projectName.setText(MorphingApplicationInternationalTexts.instance().getInternationalString("DEFAULT_PROJECT_NAME"));
  }

  @Override
  public void addDemoMenuItems() {
    // Each menu item is paired with a key whose default is registered in setWindowConfiguration. A
    // new demo or download entry needs a key constant, a registration there, a menu item and a
    // line here.
    addDemoMenuItem(jMI_demos_morphingOpeningProjectOfPreviousVersion, CONF_DEMOS_OPENING_PROJECT_OF_VERSION_V1_0__URL);
    addDemoMenuItem(jMI_demos_morphingNormalTransitionsProject1, CONF_DEMOS_FACE_DETECTION_TRANSITION_PROJECT_1_URL);
    addDemoMenuItem(jMI_demos_morphingProject2, CONF_DEMOS_NORMAL_TRANSITION_PROJECT_2_URL);

    addDemoMenuItem(jMI_demos_importedMorphingProjectExample, CONF_DEMOS_IMPORTED_MORPHING_PROJECT_VIDEO_URL);
    addDemoMenuItem(jMI_demos_example1, CONF_DEMOS_EXAMPLE_1_MORPHING_VIDEO_URL);
    addDemoMenuItem(jMI_demos_example2, CONF_DEMOS_EXAMPLE_2_MORPHING_VIDEO_URL);

    addDemoMenuItem(jMI_downloadImportedProjectFromv1_0, CONF_DOWNLOAD_IMPORTED_PROJECT_FROM_V1_0_URL);
    addDemoMenuItem(jMI_downloadExampleProject1, CONF_DOWNLOAD_EXAMPLE_1_PROJECT_URL);
    addDemoMenuItem(jMI_downloadExampleProject2, CONF_DOWNLOAD_EXAMPLE_2_PROJECT_URL);
  }

  @Override
  protected void invokeLaterAfterInitialized() {
  }

  /**
   * Empty hook, called from internationalizationInitializationEndCallback before addListeners and
   * postInitValues.
   */
  protected void setAfterWindowConfiguration() {
  }

  protected void initOwnComponents() {
    // The table wrapper must exist before initValues reads it at the end of this method; it wraps
    // jT_imageModelList, which initComponents has already created.
    assignTableWrapper();
    _fileHandlingJPanel = createFileHandlerJPanel();
    // The file panel is made to fill jPanel9, the small bordered box between the project name
    // field and the file path field.
    addComponentToCompletelyFillParent(jPanel9, _fileHandlingJPanel);

    _imageJPanel = createImageJPanel();
    // Every resize of the image panel stores a new size snapshot, so the size used by the morphing
    // thread follows the panel.
    _imageJPanel.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        updateImageJPanelSize();
      }
    });
    // The image panel takes the lower part of the vertical split, below the image table.
    jSplitPane1.setBottomComponent(_imageJPanel);

    // Queued so that a first snapshot exists even if no resize event ever arrives; it is taken
    // after the current event-thread work rather than during construction.
    SwingUtilities.invokeLater(() -> updateImageJPanelSize());

    initValues();
  }

  /**
   * Takes the panel's real size and its zoomed frame width together in one object, so readers on
   * other threads get both values from the same moment.
   */
  protected ImageJPanelSizeParams createImageSizeParams() {
    ImageJPanelSizeParams result = new ImageJPanelSizeParams();
    result.setSize(_imageJPanel.getRealSize());
    result.setZoomedWidth(_imageJPanel.getZoomedFrameWidth());

    return result;
  }

  protected void updateImageJPanelSize() {
    _imageJPanelSizeReference.set(createImageSizeParams());
  }

  protected ImageJPanel createImageJPanel() {
    // Created without an initial image, and with colour inversion and Shift-modified mouse wheel
    // handling turned off.
    ImageJPanel result = new ImageJPanel(null);
    result.setCanInvertImageColors(false);
    result.setAllowShiftForMouseWheel(false);
    return result;
  }

  public void addFileHandlingListener(Consumer<FileHandlingPanelEvent> listener) {
    // _fileHandlingJPanel is null until initOwnComponents has run, so listeners can only be added
    // after construction.
    _fileHandlingJPanel.addListener(listener);
  }

  public void removeFileHandlingListener(Consumer<FileHandlingPanelEvent> listener) {
    _fileHandlingJPanel.removeListener(listener);
  }

  protected FileHandllingJPanel createFileHandlerJPanel() {
    FileHandllingJPanel result = new FileHandllingJPanel();
    // init runs before the menu items are associated. jMI_open, jMI_save and jMI_saveAs get no
    // action listener in initComponents, so this association is their only link to file handling
    // in this class.
    result.init();

    result.addAssociatedButton(FileHandlingPanelEventType.OPEN, jMI_open);
    result.addAssociatedButton(FileHandlingPanelEventType.SAVE, jMI_save);
    result.addAssociatedButton(FileHandlingPanelEventType.SAVE_AS, jMI_saveAs);

    return result;
  }

  public void setFileName(String fileName) {
    jTF_morphingProjectFileName.setText(fileName);
  }

  public String getFileName() {
    return(jTF_morphingProjectFileName.getText());
  }

  public String getProjectName() {
    return(jTF_projectName.getText());
  }

  public void setProjectName(String projectName) {
    jTF_projectName.setText(projectName);
    // updateTitle is also called directly, so the title follows the name even before addListeners
    // has attached the document listener.
    updateTitle();
  }

  protected void updateTitle() {
    // Deferred to the event thread because the document listener fires while the document is being
    // changed. The name is read when the task runs, so several queued updates all end on the
    // latest text.
    SwingUtilities.invokeLater(() -> setTitle(getProjectName()));
  }

  protected void assignTableWrapper() {
    _tableWrapper = createTableWrapper();
  }

  protected void initValues() {
    // Restores the column layout string that setConfigurationChanges stored on the previous close.
    getTableWrapper().setTableColumnDataString(getAppliConf().getTableColumnsString());
  }

  /**
   * Empty hook, run on a later event-thread turn than the rest of
   * internationalizationInitializationEndCallback.
   */
  protected void setListeners() {
  }

  /**
   * The given image model becomes the table's current, selected row.
   */
  public void newImageChosen(MorphingImageModel mim) {
    getTableWrapper().setRecordLight(mim);
  }

  public void setNewImageListInternal(List<MorphingImageModel> imageList, Integer selectedIndex,
                                      int[] rowSelection, boolean mandatoryUpdate) {
    // The list is handed to the wrapper. A refresh through updateData is queued on the event
    // thread only when mandatoryUpdate is true; otherwise none is requested here.
    getTableWrapper().setRecordList(imageList);
    if(mandatoryUpdate) {
      SwingUtilities.invokeLater(getTableWrapper()::updateData);
    }
  }

  protected void setWindowConfiguration() {
    // Describes how components follow frame resizes; the map is handed to
    // createInternationalization below.
    MapResizeRelocateComponentItem mapRRCI = new MapResizeRelocateComponentItem();
    try {
      // jPanel1 fills the frame, the split pane stretches in both directions and the file-name
      // field stretches only in width.
      mapRRCI.putResizeRelocateComponentItem(jPanel1, MapResizeRelocateComponentItem.FILL_PARENT);

      mapRRCI.putResizeRelocateComponentItem(jSplitPane1, MapResizeRelocateComponentItem.RESIZE_X | MapResizeRelocateComponentItem.RESIZE_Y);

      mapRRCI.putResizeRelocateComponentItem(jTF_morphingProjectFileName, MapResizeRelocateComponentItem.RESIZE_X);

      // jPanel9 is registered without resize flags, while the file panel is set to fill it, with
      // its initialization postponed through the extra true argument.
      boolean postponeInitialization = true;
      mapRRCI.putResizeRelocateComponentItem(jPanel9, 0);
      mapRRCI.putResizeRelocateComponentItem(_fileHandlingJPanel, MapResizeRelocateComponentItem.FILL_PARENT, postponeInitialization);
    }
    catch(Throwable th) {
      th.printStackTrace();
    }

    // The language and zoom submenus are handed to the base class before
    // createInternationalization runs.
    setLanguageMenu(jM_languageSubmenu) ;
    setZoomMenu(jM_zoom);

    setMenuItemIcons();

    // Passes the configuration folders, this window's base name, the popup vector and the resize
    // map to the inherited internationalization.
    createInternationalization(getAppliConf().getConfigurationMainFolder(),
            getAppliConf().getApplicationNameFolder(),
            getAppliConf().getApplicationGroup(),
            getAppliConf().getInternationalPropertiesPathInJar(),
            sa_configurationBaseFileName, this, null, a_vectorJpopupMenus, true, mapRRCI) ;

    // Each registerInternationalString call gives a key its default text. getInternationalString
    // and createCustomInternationalString read these keys later, so renaming a key means changing
    // both places.
    registerInternationalString(CONF_DEMOS_OPENING_PROJECT_OF_VERSION_V1_0__URL,
            "https://demos.example/demos/aplicaciones/morphing/v1.1_morphingProjectEditor.OpeningVersionv1_0Project.mp4");
    registerInternationalString(CONF_DEMOS_FACE_DETECTION_TRANSITION_PROJECT_1_URL,
            "https://demos.example/demos/aplicaciones/morphing/v1.1_morphingProjectEditor.CreatingANormalTransitionProject1FromScratch.mp4");
    registerInternationalString(CONF_DEMOS_NORMAL_TRANSITION_PROJECT_2_URL,
            "https://demos.example/demos/aplicaciones/morphing/v1.1_morphingProjectEditor.CreatingFaceDetectionTransitionProject2FromScratch.mp4");

    registerInternationalString(CONF_DEMOS_IMPORTED_MORPHING_PROJECT_VIDEO_URL,
            "https://demos.example/demos/aplicaciones/morphing/v1.1_morphingProjectEditor.ImportedProjectExampleMorphingVideo1.mp4");
    registerInternationalString(CONF_DEMOS_EXAMPLE_1_MORPHING_VIDEO_URL,
            "https://demos.example/demos/aplicaciones/morphing/v1.1_morphingProjectEditor.ExampleMorphingVideo1.mp4");
    registerInternationalString(CONF_DEMOS_EXAMPLE_2_MORPHING_VIDEO_URL,
            "https://demos.example/demos/aplicaciones/morphing/v1.1_morphingProjectEditor.ExampleMorphingVideo2.mp4");

    registerInternationalString(CONF_DOWNLOAD_IMPORTED_PROJECT_FROM_V1_0_URL,
            "https://demos.example/demos/aplicaciones/morphing/20220414.v1.1.imported.Morphing.example.zip");
    registerInternationalString(CONF_DOWNLOAD_EXAMPLE_1_PROJECT_URL,
            "https://demos.example/demos/aplicaciones/morphing/20230618.Modelos-1.zip");
    registerInternationalString(CONF_DOWNLOAD_EXAMPLE_2_PROJECT_URL,
            "https://demos.example/demos/aplicaciones/morphing/20230618.Modelos-2.zip");

    // The handbook path is relative and is stored as a translatable string, so each language can
    // point to its own document.
    registerInternationalString(CONF_USER_HANDBOOK_FILE_NAME,
            "../_documents/_manual/Espanyol/Editor de proyectos de Morphing.v1.1.Manual de usuario.docx");

    // The $1 marker is filled by createCustomInternationalString in
    // jMI_userHandbookActionPerformed and in processExceptionProducedDuringMorphingInternal.
    registerInternationalString(CONF_ERROR_OPENING_FILE, "Error opening file: $1");
    registerInternationalString(CONF_ERROR_OPENING_HELP, "Error opening help");
    registerInternationalString(CONF_ERROR_CREATING_MORPHING_FRAME,
            "Error creating morphing frame: $1\n" +
                    "You can ignore or cancel.\n" +
                    "You can inform the developer about this issue: developer@mail.example");
    // These two labels become the choices of the morphing-error dialog. Their order there decides
    // which result value raises the cancel flag.
    registerInternationalString(CONF_IGNORE, "Ignore");
    registerInternationalString(CONF_CANCEL, "Cancel");
  }

  protected void setMenuItemIcons() {
    // Icons are loaded from classpath resource paths; the dark-mode item uses its own base-class
    // setter.
    setDarkModeMenuItemIcon(jMI_darkMode);
    setIconForMenuItem(jMI_open, "com/daldavia/generic/resources/file/openFile.png");
    setIconForMenuItem(jMI_save, "com/daldavia/generic/resources/file/save.png");
    setIconForMenuItem(jMI_saveAs, "com/daldavia/generic/resources/file/saveAs.png");
    setIconForMenuItem(jMI_importFaces, "com/daldavia/generic/resources/othericons/import.png");
    setIconForMenuItem(jMI_exportFaces, "com/daldavia/generic/resources/othericons/export.png");
    setIconForMenuItem(jMI_applicationConfiguration, "com/daldavia/generic/resources/othericons/configuration.png");
    setIconForMenuItem(jMI_simulateMorphing, "com/daldavia/generic/resources/othericons/play.png");
    setIconForMenuItem(jMI_cancelMorphingSimulation, "com/daldavia/generic/resources/othericons/stop.png");

    setIconForMenuItem(jMI_downloadImportedProjectFromv1_0, "com/daldavia/generic/resources/menuicons/cloud.download.png");
    setIconForMenuItem(jMI_downloadExampleProject1, "com/daldavia/generic/resources/menuicons/cloud.download.png");
    setIconForMenuItem(jMI_downloadExampleProject2, "com/daldavia/generic/resources/menuicons/cloud.download.png");

    setIconForMenuItem(jMI_demos_morphingOpeningProjectOfPreviousVersion, "com/daldavia/generic/resources/menuicons/video.png");
    setIconForMenuItem(jMI_demos_morphingNormalTransitionsProject1, "com/daldavia/generic/resources/menuicons/video.png");
    setIconForMenuItem(jMI_demos_morphingProject2, "com/daldavia/generic/resources/menuicons/video.png");
    setIconForMenuItem(jMI_demos_importedMorphingProjectExample, "com/daldavia/generic/resources/menuicons/video.png");
    setIconForMenuItem(jMI_demos_example1, "com/daldavia/generic/resources/menuicons/video.png");
    setIconForMenuItem(jMI_demos_example2, "com/daldavia/generic/resources/menuicons/video.png");

    setIconForMenuItem(jMI_exit, "com/daldavia/generic/resources/menuicons/exit.png");
    // The Demos submenu gets the same video icon as its items.
    setIconForMenuItem(jM_demos, "com/daldavia/generic/resources/menuicons/video.png");
    setIconForMenuItem(jMI_userHandbook, "com/daldavia/generic/resources/menuicons/userHandbook.png");
    setIconForMenuItem(jMI_whatIsNew, "com/daldavia/generic/resources/menuicons/whatIsNew.png");
    setIconForMenuItem(jMI_license, "com/daldavia/generic/resources/menuicons/license.png");
    setIconForMenuItem(jMI_about, "com/daldavia/generic/resources/menuicons/about.png");
  }

    private void jMI_importFacesActionPerformed(ActionEvent e)
  {
    // Face import is not handled here; it becomes a MainWindowEvent for the listener set with
    // setMainWindowListener, and it is lost if none is set.
    notifyEvt(createMainWindowEvt(MainWindowEventType.IMPORT_FACES));
  }

    private void jMI_exportFacesActionPerformed(ActionEvent e)
  {
    // Same forwarding as import, with the EXPORT_FACES type.
    notifyEvt(createMainWindowEvt(MainWindowEventType.EXPORT_FACES));
  }

  protected void M_applyNewApplicationConfiguration( )
  {
    // Runs at the end of internationalization start-up and again after the configuration dialog is
    // confirmed with OK, so the menu shows the configured language.
    setLanguageInMenu(getAppliConf().getLanguage()) ;
  }


  /**
   * This method is called from within the constructor to
   * initialize the form.
   */
  private void initComponents()
  {

    jMenuBar1 = new javax.swing.JMenuBar();
    jM_File = new javax.swing.JMenu();
    jMI_open = new javax.swing.JMenuItem();
    jMI_save = new javax.swing.JMenuItem();
    jMI_saveAs = new javax.swing.JMenuItem();
    jMI_importFaces = new javax.swing.JMenuItem();
    jMI_exportFaces = new javax.swing.JMenuItem();
    jMI_downloadImportedProjectFromv1_0 = new javax.swing.JMenuItem();
    jMI_downloadExampleProject1 = new javax.swing.JMenuItem();
    jMI_downloadExampleProject2 = new javax.swing.JMenuItem();
    jMI_exit = new javax.swing.JMenuItem();
    jM_view = new javax.swing.JMenu();
    jM_zoom = new javax.swing.JMenu();
    jMI_darkMode = new javax.swing.JMenuItem();
    jM_tools = new javax.swing.JMenu();
    jM_languageSubmenu = new javax.swing.JMenu();
    jRadioButtonMenuItemIdiomaEn = new javax.swing.JRadioButtonMenuItem();
    jRadioButtonMenuItemIdiomaEs = new javax.swing.JRadioButtonMenuItem();
    jRadioButtonMenuItemIdiomaOtro = new javax.swing.JRadioButtonMenuItem();
    jMI_applicationConfiguration = new javax.swing.JMenuItem();
    jMI_simulateMorphing = new javax.swing.JMenuItem();
    jMI_cancelMorphingSimulation = new javax.swing.JMenuItem();
    jM_help = new javax.swing.JMenu();
    jM_demos = new javax.swing.JMenu();
    jMI_demos_morphingOpeningProjectOfPreviousVersion = new javax.swing.JMenuItem();
    jMI_demos_morphingNormalTransitionsProject1 = new javax.swing.JMenuItem();
    jMI_demos_morphingProject2 = new javax.swing.JMenuItem();
    jMI_demos_importedMorphingProjectExample = new javax.swing.JMenuItem();
    jMI_demos_example1 = new javax.swing.JMenuItem();
    jMI_demos_example2 = new javax.swing.JMenuItem();
    jMI_userHandbook = new javax.swing.JMenuItem();
    jMI_lookForNewVersion = new javax.swing.JMenuItem();
    jMI_whatIsNew = new javax.swing.JMenuItem();
    jMI_license = new javax.swing.JMenuItem();
    jMI_about = new javax.swing.JMenuItem();
    jPanel1 = new javax.swing.JPanel();
    jSplitPane1 = new javax.swing.JSplitPane();
    jScrollPane1 = new javax.swing.JScrollPane();
    jT_imageModelList = new javax.swing.JTable();
    jTF_morphingProjectFileName = new javax.swing.JTextField();
    jPanel9 = new javax.swing.JPanel();
    jTF_projectName = new javax.swing.JTextField();

    // The frame does not close itself. The Exit item and exit() lead to formWindowClosing, which
    // saves state and ends the process.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
    setAutoRequestFocus(false);
    setMinimumSize(new java.awt.Dimension(700, 500));
    setName("MainWindow"); // NOI18N
    // Null layouts throughout: every component gets absolute bounds below, and the map built in
    // setWindowConfiguration handles resizing.
    getContentPane().setLayout(null);

    jMenuBar1.setName("jMenuBar1"); // NOI18N
    jMenuBar1.setPreferredSize(new java.awt.Dimension(940, 21));

    jM_File.setText("File");
    jM_File.setName("jM_File"); // NOI18N

    jMI_open.setText("Open Morphing project");
    jMI_open.setName("jMI_open"); // NOI18N
    jM_File.add(jMI_open);

    jMI_save.setText("Save Morphing project");
    jMI_save.setName("jMI_save"); // NOI18N
    jM_File.add(jMI_save);

    jMI_saveAs.setText("Save Morphing project as");
    jMI_saveAs.setName("jMI_saveAs"); // NOI18N
    jM_File.add(jMI_saveAs);

    jM_File.addSeparator();

    jMI_importFaces.setText("Import face detections");
    jMI_importFaces.setName("jMI_importFaces"); // NOI18N
    // The face items use lambdas pointing to handlers that forward events instead of acting
    // locally.
    jMI_importFaces.addActionListener(e -> jMI_importFacesActionPerformed(e));
    jM_File.add(jMI_importFaces);

    jMI_exportFaces.setText("Export face detections");
    jMI_exportFaces.setName("jMI_exportFaces"); // NOI18N
    jMI_exportFaces.addActionListener(e -> jMI_exportFacesActionPerformed(e));
    jM_File.add(jMI_exportFaces);

    jM_File.addSeparator();

    jMI_downloadImportedProjectFromv1_0.setText("Download imported project from v1.0");
    jMI_downloadImportedProjectFromv1_0.setName("jMI_downloadImportedProjectFromv1_0"); // NOI18N
    jM_File.add(jMI_downloadImportedProjectFromv1_0);

    jMI_downloadExampleProject1.setText("Download example Morphing project 1");
    jMI_downloadExampleProject1.setName("jMI_downloadExampleProject1"); // NOI18N
    jM_File.add(jMI_downloadExampleProject1);

    jMI_downloadExampleProject2.setText("Download example Morphing project 2");
    jMI_downloadExampleProject2.setName("jMI_downloadExampleProject2"); // NOI18N
    jM_File.add(jMI_downloadExampleProject2);

    jM_File.addSeparator();

    // Ctrl+Q triggers Exit, which ends the application through formWindowClosing(true).
    jMI_exit.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_Q, java.awt.event.InputEvent.CTRL_DOWN_MASK));
    jMI_exit.setText("Exit");
    jMI_exit.setName("jMI_exit"); // NOI18N
    jMI_exit.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jMI_exitActionPerformed(evt);
      }
    });
    jM_File.add(jMI_exit);

    jMenuBar1.add(jM_File);

    jM_view.setText("View");
    jM_view.setName("jM_view"); // NOI18N

    jM_zoom.setText("Zoom");
    jM_zoom.setName("jM_zoom"); // NOI18N
    jM_view.add(jM_zoom);

    jM_view.addSeparator();

    jMI_darkMode.setText("Dark mode");
    jMI_darkMode.setName("jMI_darkMode"); // NOI18N
    jMI_darkMode.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jMI_darkModeActionPerformed(evt);
      }
    });
    jM_view.add(jMI_darkMode);

    jMenuBar1.add(jM_view);

    jM_tools.setText("Tools");
    jM_tools.setName("jM_tools"); // NOI18N

    jM_languageSubmenu.setText("Language");
    jM_languageSubmenu.setName("jM_languageSubmenu"); // NOI18N

    jRadioButtonMenuItemIdiomaEn.setText("EN");
    jRadioButtonMenuItemIdiomaEn.setName(""); // NOI18N
    jM_languageSubmenu.add(jRadioButtonMenuItemIdiomaEn);

    jRadioButtonMenuItemIdiomaEs.setText("ES");
    jRadioButtonMenuItemIdiomaEs.setName(""); // NOI18N
    jM_languageSubmenu.add(jRadioButtonMenuItemIdiomaEs);

    jRadioButtonMenuItemIdiomaOtro.setText("CAT");
    jRadioButtonMenuItemIdiomaOtro.setName(""); // NOI18N
    jM_languageSubmenu.add(jRadioButtonMenuItemIdiomaOtro);

    jM_tools.add(jM_languageSubmenu);

    jM_tools.addSeparator();

    jMI_applicationConfiguration.setText("Application Configuration");
    jMI_applicationConfiguration.setName("jMI_applicationConfiguration"); // NOI18N
    jMI_applicationConfiguration.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jMI_applicationConfigurationActionPerformed(evt);
      }
    });
    jM_tools.add(jMI_applicationConfiguration);

    jM_tools.addSeparator();

    jMI_simulateMorphing.setText("Simulate morphing");
    jMI_simulateMorphing.setName("jMI_simulateMorphing"); // NOI18N
    jMI_simulateMorphing.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jMI_simulateMorphingActionPerformed(evt);
      }
    });
    jM_tools.add(jMI_simulateMorphing);

    jMI_cancelMorphingSimulation.setText("Cancel simluation");
    jMI_cancelMorphingSimulation.setName("jMI_cancelMorphingSimulation"); // NOI18N
    jMI_cancelMorphingSimulation.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jMI_cancelMorphingSimulationActionPerformed(evt);
      }
    });
    jM_tools.add(jMI_cancelMorphingSimulation);

    jMenuBar1.add(jM_tools);

    jM_help.setText("Help");
    jM_help.setName("jM_help"); // NOI18N

    jM_demos.setText("Demos");
    jM_demos.setName("jM_demos"); // NOI18N

    jMI_demos_morphingOpeningProjectOfPreviousVersion.setText("Opening a project created with version v1.0");
    jMI_demos_morphingOpeningProjectOfPreviousVersion.setName("jMI_demos_morphingOpeningProjectOfPreviousVersion"); // NOI18N
    jM_demos.add(jMI_demos_morphingOpeningProjectOfPreviousVersion);

    jM_demos.addSeparator();

    jMI_demos_morphingNormalTransitionsProject1.setText("Creation of project 1 from scratch with normal transitions");
    jMI_demos_morphingNormalTransitionsProject1.setName("jMI_demos_morphingFaceDetectionProject1"); // NOI18N
    jM_demos.add(jMI_demos_morphingNormalTransitionsProject1);

    jMI_demos_morphingProject2.setText("Creation of project 2 from scratch with FACE_DETECTION transitions");
    jMI_demos_morphingProject2.setName("jMI_demos_morphingProject2"); // NOI18N
    jM_demos.add(jMI_demos_morphingProject2);

    jM_demos.addSeparator();

    jMI_demos_importedMorphingProjectExample.setText("Imported morphing project video example");
    jMI_demos_importedMorphingProjectExample.setName("jMI_demos_importedMorphingProjectExample"); // NOI18N
    jM_demos.add(jMI_demos_importedMorphingProjectExample);

    jMI_demos_example1.setText("Morphing video example 1");
    jMI_demos_example1.setName("jMI_demos_example1"); // NOI18N
    jM_demos.add(jMI_demos_example1);

    jMI_demos_example2.setText("Morphing video example 2");
    jMI_demos_example2.setName("jMI_demos_example2"); // NOI18N
    jM_demos.add(jMI_demos_example2);

    jM_help.add(jM_demos);

    jM_help.addSeparator();

    jMI_userHandbook.setText("User handbook");
    jMI_userHandbook.setName("jMI_userHandbook"); // NOI18N
    jMI_userHandbook.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jMI_userHandbookActionPerformed(evt);
      }
    });
    jM_help.add(jMI_userHandbook);

    jM_help.addSeparator();

    jMI_lookForNewVersion.setText("Look for a new version");
    jMI_lookForNewVersion.setName("jMI_lookForNewVersion"); // NOI18N
    jMI_lookForNewVersion.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jMI_lookForNewVersionActionPerformed(evt);
      }
    });
    jM_help.add(jMI_lookForNewVersion);

    jM_help.addSeparator();

    jMI_whatIsNew.setText("What is new");
    jMI_whatIsNew.setName("jMI_whatIsNew"); // NOI18N
    jMI_whatIsNew.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jMI_whatIsNewActionPerformed(evt);
      }
    });
    jM_help.add(jMI_whatIsNew);

    jM_help.addSeparator();

    jMI_license.setText("License");
    jMI_license.setName("jMI_license"); // NOI18N
    jMI_license.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jMI_licenseActionPerformed(evt);
      }
    });
    jM_help.add(jMI_license);

    jM_help.addSeparator();

    jMI_about.setText("About");
    jMI_about.setName("jMI_about"); // NOI18N
    jMI_about.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        jMI_aboutActionPerformed(evt);
      }
    });
    jM_help.add(jMI_about);

    jMenuBar1.add(jM_help);

    setJMenuBar(jMenuBar1);

    jPanel1.setName("jPanel1"); // NOI18N
    jPanel1.setLayout(null);

    // The divider starts 150 pixels down, giving that height to the table at the top;
    // initOwnComponents places the image panel in the bottom slot.
    jSplitPane1.setDividerLocation(150);
    jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

    jT_imageModelList.setModel(new javax.swing.table.DefaultTableModel(
      new Object [][] {
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null},
        {null, null, null, null}
      },
      new String [] {
        "Title 1", "Title 2", "Title 3", "Title 4"
      }
    ));
    // With auto-resize off, columns keep their own widths and a wide table scrolls horizontally
    // inside jScrollPane1.
    jT_imageModelList.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
    jScrollPane1.setViewportView(jT_imageModelList);

    jSplitPane1.add(jScrollPane1, javax.swing.JSplitPane.TOP);

    jPanel1.add(jSplitPane1);
    // The split pane starts 35 pixels down, just below the top row made of the name field, jPanel9
    // (y from 5 to 35) and the file-name field.
    jSplitPane1.setBounds(0, 35, 755, 405);

    jTF_morphingProjectFileName.setFont(new java.awt.Font("Dialog", 1, 12)); // NOI18N
    jPanel1.add(jTF_morphingProjectFileName);
    jTF_morphingProjectFileName.setBounds(230, 5, 515, jTF_morphingProjectFileName.getPreferredSize().height);

    jPanel9.setBorder(javax.swing.border.LineBorder.createBlackLineBorder());
    jPanel9.setMinimumSize(new java.awt.Dimension(80, 30));
    jPanel9.setLayout(null);

    // The preferred size is the furthest right and bottom edge of any child, plus the right and
    // bottom insets. jPanel9 has no children yet, so this gives only the border insets, and that
    // value also replaces the 80 by 30 minimum set above.
    java.awt.Dimension preferredSize = new java.awt.Dimension();
    for( int i = 0 ; i < jPanel9.getComponentCount() ; i++ )
    {
      java.awt.Rectangle bounds = jPanel9.getComponent( i ).getBounds() ;
      preferredSize.width = java.lang.Math.max( bounds.x + bounds.width , preferredSize.width ) ;
      preferredSize.height = java.lang.Math.max( bounds.y + bounds.height , preferredSize.height ) ;
    }
    java.awt.Insets insets = jPanel9.getInsets() ;
    preferredSize.width += insets.right ;
    preferredSize.height += insets.bottom ;
    jPanel9.setMinimumSize( preferredSize ) ;
    jPanel9.setPreferredSize( preferredSize ) ;
    jPanel1.add(jPanel9);
    // jPanel9 sits between the project name field (x from 10 to 130) and the file-name field (x
    // from 230).
    jPanel9.setBounds(145, 5, 80, 30);

    jTF_projectName.setText("Project Name");
    jPanel1.add(jTF_projectName);
    jTF_projectName.setBounds(10, 5, 120, jTF_projectName.getPreferredSize().height);

    // Same rule for jPanel1. The split pane ends at x 755 and y 35 + 405 = 440, beyond the
    // file-name field's 230 + 515 = 745, so the preferred size is 755 by 440 plus any right and
    // bottom insets.
    java.awt.Dimension preferredSize1 = new java.awt.Dimension();
    for( int i = 0 ; i < jPanel1.getComponentCount() ; i++ )
    {
      java.awt.Rectangle bounds = jPanel1.getComponent( i ).getBounds() ;
      preferredSize1.width = java.lang.Math.max( bounds.x + bounds.width , preferredSize1.width ) ;
      preferredSize1.height = java.lang.Math.max( bounds.y + bounds.height , preferredSize1.height ) ;
    }
    java.awt.Insets insets1 = jPanel1.getInsets() ;
    preferredSize1.width += insets1.right ;
    preferredSize1.height += insets1.bottom ;
    jPanel1.setMinimumSize( preferredSize1 ) ;
    jPanel1.setPreferredSize( preferredSize1 ) ;

    getContentPane().add(jPanel1);
    jPanel1.setBounds(0, 0, 755, 440);

    java.awt.Dimension preferredSize2 = new java.awt.Dimension();
    // The content pane's only child is jPanel1, at 0,0 and 755 by 440, which gives the same
    // extent.
    for( int i = 0 ; i < getContentPane().getComponentCount() ; i++ )
    {
      java.awt.Rectangle bounds = getContentPane().getComponent( i ).getBounds() ;
      preferredSize2.width = java.lang.Math.max( bounds.x + bounds.width , preferredSize2.width ) ;
      preferredSize2.height = java.lang.Math.max( bounds.y + bounds.height , preferredSize2.height ) ;
    }
    java.awt.Insets insets2 = getContentPane().getInsets() ;
    preferredSize2.width += insets2.right ;
    preferredSize2.height += insets2.bottom ;
    getContentPane().setMinimumSize( preferredSize2 ) ;
    getContentPane().setPreferredSize( preferredSize2 ) ;

    // pack sizes the frame from these preferred sizes, and with a null owner setLocationRelativeTo
    // centres the frame on the screen.
    pack();
    setLocationRelativeTo(getOwner());
  }

    private void jMI_exitActionPerformed(java.awt.event.ActionEvent evt)
    {
      // Passing true makes formWindowClosing end the process after saving.
      boolean closeWindow = true;
      formWindowClosing(closeWindow);
    }

  private void jMI_applicationConfigurationActionPerformed(java.awt.event.ActionEvent evt)
  {
    // The dialog hands itself to showConfigurationWindow through this callback, which does all the
    // showing, applying and disposing.
    new JDial_applicationConfiguration( this, true, this::showConfigurationWindow );
  }

  private void jMI_lookForNewVersionActionPerformed(java.awt.event.ActionEvent evt)
  {
    checkForNewVersion();
  }

  private void jMI_whatIsNewActionPerformed(java.awt.event.ActionEvent evt)
  {
    showWhatIsNew();
  }

  private void jMI_licenseActionPerformed(java.awt.event.ActionEvent evt)
  {
    showLicense();
  }

  private void jMI_aboutActionPerformed(java.awt.event.ActionEvent evt)
  {
    // The dialog's callback goes to setVisibleAbout, which defers showing until this assignment to
    // _aboutDial has completed.
    _aboutDial = new AboutJDialog( this, true, iec -> setVisibleAbout(),
                                    getApplicationContext().getAnimationForAboutFactory() );
  }

  private void jMI_darkModeActionPerformed(java.awt.event.ActionEvent evt)
  {
    toggleDarkMode();
  }

  private void jMI_simulateMorphingActionPerformed(java.awt.event.ActionEvent evt)
  {
    showMorphing();
  }

  private void jMI_cancelMorphingSimulationActionPerformed(java.awt.event.ActionEvent evt)
  {
    // Raises only the flag of the latest run; showMorphingInternal has already replaced the field
    // with that run's own AtomicBoolean.
    _cancelMorphingSimulation.set(true);
  }

  private void jMI_userHandbookActionPerformed(java.awt.event.ActionEvent evt)
  {
    // The handbook path is looked up for the current language, so switching language can open a
    // different document.
    String fileName = getInternationalString(CONF_USER_HANDBOOK_FILE_NAME);

    try {
      GenericFunctions.instance().getSystem().openDocument(fileName);
    }
    catch (Exception ex) {
      // If opening fails, an error dialog naming the file is shown and no exception propagates.
      GenericFunctions.instance().getDialogsWrapper().
              showMessageDialog(this, createCustomInternationalString(CONF_ERROR_OPENING_FILE, fileName),
                                      getInternationalString(CONF_ERROR_OPENING_HELP),
                                      JOptionPane.ERROR_MESSAGE);
    }
  }

  protected LicenseJDialog createLicenseJDialog(Consumer<InternationalizationInitializationEndCallback> initializationEndCallBack ) {
    return new LicenseJDialog( this, getAppliConf(), initializationEndCallBack, false );
  }

  protected void showLicense() {
    // The dialog is created here and shown from showLicenseCallback, which receives it through the
    // callback.
    createLicenseJDialog(this::showLicenseCallback);
  }

  protected void showLicenseCallback(InternationalizationInitializationEndCallback iiec) {
    // The callback argument is the LicenseJDialog itself. After setVisible returns, its
    // formWindowClosing(true) is called.
    LicenseJDialog ljd = (LicenseJDialog) iiec;
    ljd.setVisible(true);

    boolean closeWindow = true;
    ljd.formWindowClosing(closeWindow);
  }

    protected void showConfigurationWindow(InternationalizationInitializationEndCallback window)
  {
    // The callback hands back the dialog created in jMI_applicationConfigurationActionPerformed.
    JDial_applicationConfiguration dialog = ( JDial_applicationConfiguration ) window ;

    dialog.setVisibleWithLock(true);

    // M_getUserHasPressedOK is read right after setVisibleWithLock returns, and only an OK answer
    // reapplies the configuration.
    if( dialog.M_getUserHasPressedOK() )
    { // where applying the configuration changes !!
      M_applyNewApplicationConfiguration();
    }

    // Resources are released and the dialog is disposed whether or not OK was pressed.
    dialog.M_releaseResources();

    dialog.dispose();
    dialog = null;
  }

  protected void setVisibleAbout( )
  {
    // invokeLater lets the caller, possibly the AboutJDialog constructor, return and lets
    // _aboutDial be assigned before it is read here.
    SwingUtilities.invokeLater( () -> _aboutDial.setVisibleWithLock( true ) );
  }

  // ---------------- configuration change events -------------------

  protected void setConfigurationChanges()
  {
    // Copies the table's current column layout into the configuration so that M_saveConfiguration
    // in formWindowClosing saves it.
    getAppliConf().setTableColumnsString(getTableWrapper().getTableColumnDataString());
  }

    /**
   * Saves the configuration and, when closeWindow is true, closes the window and exits the application
   * @param closeWindow
   */
  @Override
  public void formWindowClosing( boolean closeWindow )
  {
    try
    {
      // Saving goes in this order: the column layout first, then the face detections, then the
      // configuration file.
      setConfigurationChanges();

      safeMethodExecution(() -> getApplicationContext().saveFaceDetections());

      try {
        // A failure to save the configuration is printed, and closing continues.
        ApplicationConfiguration.instance().M_saveConfiguration();
      }
      catch( ConfigurationException ce ) {
        ce.printStackTrace();
      }
      if( closeWindow ) {
        // The title listener is detached only on a real close; a call with false keeps it.
        removeListeners();
      }
      super.formWindowClosing(closeWindow);
    }
    catch( Throwable th )
    {
      // Any other failure while saving or during the base close ends the process with status 1.
      th.printStackTrace();
      System.exit(1);
    }
    // Reached only when no Throwable occurred. A real close then ends the process with status 0,
    // so nothing after this call runs.
    if( closeWindow ) {
      System.exit(0);
    }
  }

  protected void removeListeners() {
    // Removes the instance created in addListeners.
    jTF_projectName.getDocument().removeDocumentListener(_projectNameDocumentListener);
  }

  protected void changeZoomFactor( JScrollBar sb, double relativeZoom, Integer pos )
  {
    // The scroll bar position is rescaled by the relative zoom through
    // IntegerFunctions.zoomValueInt and applied at once.
    pos = IntegerFunctions.zoomValueInt( pos, relativeZoom );
    sb.setValue( pos ) ;
  }

  protected void exit()
  {
    // Simulates a click so that exit takes the same path as the menu item, ending in
    // formWindowClosing(true).
    jMI_exit.doClick() ;
  }

  @Override
  protected void onIconify() {
    super.onIconify();
  }

  protected void addProperty( Properties prop, String label, String value )
  {
    prop.setProperty( label, value );
  }

  @Override
  public void changeLanguage( String language ) throws ConfigurationException, InternException
  {
    super.changeLanguage( language ) ;
  }

  @Override
  public void changeZoomFactor( double zoomFactor )
  {
    super.changeZoomFactor( zoomFactor );
  }

  @Override
  public <CC> void configurationParameterChanged( ConfigurationParameterObserved observed, String label, CC oldValue, CC newValue )
  {
  }

  @Override
  public ApplicationConfiguration getAppliConf() {
    // Casts the inherited configuration reference; the constructor passed
    // ApplicationConfiguration.instance() to the base class.
    return ((ApplicationConfiguration) _appliConf);
  }

  /**
   * Widgets built by initComponents; translateMappedComponents may swap many of these references
   * for mapped instances.
   */
  private javax.swing.JMenuItem jMI_about;
  private javax.swing.JMenuItem jMI_applicationConfiguration;
  private javax.swing.JMenuItem jMI_cancelMorphingSimulation;
  private javax.swing.JMenuItem jMI_darkMode;
  private javax.swing.JMenuItem jMI_demos_example1;
  private javax.swing.JMenuItem jMI_demos_example2;
  private javax.swing.JMenuItem jMI_demos_importedMorphingProjectExample;
  private javax.swing.JMenuItem jMI_demos_morphingNormalTransitionsProject1;
  private javax.swing.JMenuItem jMI_demos_morphingOpeningProjectOfPreviousVersion;
  private javax.swing.JMenuItem jMI_demos_morphingProject2;
  private javax.swing.JMenuItem jMI_downloadExampleProject1;
  private javax.swing.JMenuItem jMI_downloadExampleProject2;
  private javax.swing.JMenuItem jMI_downloadImportedProjectFromv1_0;
  private javax.swing.JMenuItem jMI_exit;
  private javax.swing.JMenuItem jMI_exportFaces;
  private javax.swing.JMenuItem jMI_importFaces;
  private javax.swing.JMenuItem jMI_license;
  private javax.swing.JMenuItem jMI_lookForNewVersion;
  private javax.swing.JMenuItem jMI_open;
  private javax.swing.JMenuItem jMI_save;
  private javax.swing.JMenuItem jMI_saveAs;
  private javax.swing.JMenuItem jMI_simulateMorphing;
  private javax.swing.JMenuItem jMI_userHandbook;
  private javax.swing.JMenuItem jMI_whatIsNew;
  private javax.swing.JMenu jM_File;
  private javax.swing.JMenu jM_demos;
  private javax.swing.JMenu jM_help;
  private javax.swing.JMenu jM_languageSubmenu;
  private javax.swing.JMenu jM_tools;
  private javax.swing.JMenu jM_view;
  private javax.swing.JMenu jM_zoom;
  private javax.swing.JMenuBar jMenuBar1;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JPanel jPanel9;
  private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemIdiomaEn;
  private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemIdiomaEs;
  private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemIdiomaOtro;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JSplitPane jSplitPane1;
  private javax.swing.JTextField jTF_morphingProjectFileName;
  private javax.swing.JTextField jTF_projectName;
  private javax.swing.JTable jT_imageModelList;

      @Override
    protected void translateMappedComponents( ComponentMapper compMapper )
  {
      // Each listed reference is replaced by what the mapper returns for it, so code running
      // afterwards uses the mapped components.
      jMI_about = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_about );
      jMI_applicationConfiguration = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_applicationConfiguration );
      jMI_darkMode = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_darkMode );
      jMI_exit = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_exit );
      jMI_license = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_license );
      jMI_lookForNewVersion = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_lookForNewVersion );
      jMI_open = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_open );
      jMI_save = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_save );
      jMI_saveAs = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_saveAs );
      jMI_whatIsNew = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_whatIsNew );
      jM_File = (javax.swing.JMenu) compMapper.mapComponent( jM_File );
      jM_help = (javax.swing.JMenu) compMapper.mapComponent( jM_help );
      jM_languageSubmenu = (javax.swing.JMenu) compMapper.mapComponent( jM_languageSubmenu );
      jM_tools = (javax.swing.JMenu) compMapper.mapComponent( jM_tools );
      jM_view = (javax.swing.JMenu) compMapper.mapComponent( jM_view );
      jM_zoom = (javax.swing.JMenu) compMapper.mapComponent( jM_zoom );
      jMenuBar1 = (javax.swing.JMenuBar) compMapper.mapComponent( jMenuBar1 );
      jPanel1 = (javax.swing.JPanel) compMapper.mapComponent( jPanel1 );
      jPanel9 = (javax.swing.JPanel) compMapper.mapComponent( jPanel9 );
      jRadioButtonMenuItemIdiomaEn = (javax.swing.JRadioButtonMenuItem) compMapper.mapComponent( jRadioButtonMenuItemIdiomaEn );
      jRadioButtonMenuItemIdiomaEs = (javax.swing.JRadioButtonMenuItem) compMapper.mapComponent( jRadioButtonMenuItemIdiomaEs );
      jRadioButtonMenuItemIdiomaOtro = (javax.swing.JRadioButtonMenuItem) compMapper.mapComponent( jRadioButtonMenuItemIdiomaOtro );
      jScrollPane1 = (javax.swing.JScrollPane) compMapper.mapComponent( jScrollPane1 );
      jSplitPane1 = (javax.swing.JSplitPane) compMapper.mapComponent( jSplitPane1 );
      jTF_morphingProjectFileName = (javax.swing.JTextField) compMapper.mapComponent( jTF_morphingProjectFileName );
    jTF_projectName = (javax.swing.JTextField) compMapper.mapComponent( jTF_projectName );
      jT_imageModelList = (javax.swing.JTable) compMapper.mapComponent( jT_imageModelList );
      jM_demos = (javax.swing.JMenu) compMapper.mapComponent( jM_demos );
    jMI_demos_morphingOpeningProjectOfPreviousVersion = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_demos_morphingOpeningProjectOfPreviousVersion );
    jMI_demos_morphingNormalTransitionsProject1 = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_demos_morphingNormalTransitionsProject1 );
    jMI_demos_morphingProject2 = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_demos_morphingProject2 );
    jMI_demos_importedMorphingProjectExample = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_demos_importedMorphingProjectExample );
    jMI_demos_example1 = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_demos_example1 );
    jMI_demos_example2 = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_demos_example2 );
    jMI_downloadImportedProjectFromv1_0 = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_downloadImportedProjectFromv1_0);
    jMI_downloadExampleProject1 = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_downloadExampleProject1);
    jMI_downloadExampleProject2 = (javax.swing.JMenuItem) compMapper.mapComponent( jMI_downloadExampleProject2);
  }

  @Override
  public void setDarkMode(boolean value, ColorInversor colorInversor) {
    super.setDarkMode(value, colorInversor);
  }

  public void addImageListTableListener(Consumer<? super GenericWrapperEvent> listener, Long... eventTypes) {
    // The event types are passed to the wrapper together with the listener.
    getTableWrapper().addWrapperListener(listener, eventTypes);
  }

  public void removeImageListTableListener(Consumer<? super GenericWrapperEvent> listener) {
    getTableWrapper().removeWrapperListener(listener);
  }

  public MorphingImageModelListTableWrapper getTableWrapper() {
    return _tableWrapper;
  }

  protected MorphingImageModelListTableWrapper createTableWrapper() {
    // The wrapper takes over jT_imageModelList, so initComponents must have created it first.
    MorphingImageModelListTableWrapper result = new MorphingImageModelListTableWrapper(jT_imageModelList);

    return result;
  }

  public void updateTriangulation(String imageName) {
  }

  public void updateCurrentTableList(ListStateContextBase<MorphingImageModel> modifiedListState) {
    // Applies a modified list state to the table through the wrapper.
    getTableWrapper().updateCurrentList(modifiedListState);
  }

  protected void showImage(BufferedImage image) {
    // Logs the current time in milliseconds as formatted by formatDurationLong, then shows the
    // frame centred in the image panel; the sequence shower calls this for each frame.
    LOGGER.info("New image: {}", DateFunctions.instance().formatDurationLong(System.currentTimeMillis()));
    _imageJPanel.setImageCenteringIt(image);
  }

  protected ImageJPanelSizeParams getSizeParams() {
    // Returns null until the first snapshot has been stored.
    return _imageJPanelSizeReference.get();
  }

  public GeometricRectangle createRectangle(double x, double y, double width, double height) {
    // Rectangles come from the shared geometry factory's Delaunay rectangle builder.
    return GeometryCommonFactory.instance().createDelaunayRectangle(x, y, width, height);
  }

  public GeometricRectangle getFittingImageSizeForJPanel() {
    // Uses the stored snapshot instead of querying the panel's live size. The result is anchored
    // at 0,0 with the fitted width and height.
    ImageJPanelSizeParams sizeParams = getSizeParams();

    Dimension dimen = _imageJPanel.getSizeToFit(sizeParams.getSize(), 0);
    return createRectangle(0.0, 0.0, dimen.width, dimen.height);
  }

  protected void showMorphing() {
    // Each call starts its own thread, so the event thread stays free while frames are computed; a
    // new run stops the previous one through that run's flag.
    new Thread(this::showMorphingInternal).start();
  }

  protected void showMorphingInternal() {
    MorphingFrameSequencer seq = new MorphingFrameSequencer(getApplicationContext());

    // The previous run's flag is set to true, then the field is pointed at this run's fresh flag.
    // From then on, the Cancel item and any later run can reach only the newest run through the
    // field, while this run keeps its own reference.
    AtomicBoolean cancelMorphingSimulation = new AtomicBoolean(false);
    _cancelMorphingSimulation.set(true);
    _cancelMorphingSimulation = cancelMorphingSimulation;
    // Holds the first error of this run; processExceptionProducedDuringMorphing uses it so that
    // each run shows at most one dialog.
    AtomicReference<Exception> exceptionReference = new AtomicReference<>();

    // Frames from the sequencer reach showImage through this shower, and the shower's hasToStop is
    // passed to doMorphing as a second stop condition.
    SwingImageSequenceShower imageShower = new SwingImageSequenceShower(this::showImage, 250);
    _imageShower = imageShower;
    // Delay between frames, passed to doMorphing.
    int delayBetweenFrames = 100;
    // The error callback acts on this run's own flag, even when a later run has replaced the
    // field. exceptionReference is captured once, so every error of this run shares it.
    seq.doMorphing(imageShower::addImage, ex -> processExceptionProducedDuringMorphing(cancelMorphingSimulation, exceptionReference, ex),
                        cancelMorphingSimulation, imageShower::hasToStop,
                        this::getFittingImageSizeForJPanel, delayBetweenFrames);
  }

  /**
   * Synchronized so that two errors arriving at the same moment cannot both see an empty
   * reference. Only the first error of a run is stored and shown; later errors of the same run are
   * dropped.
   */
  protected synchronized void processExceptionProducedDuringMorphing(AtomicBoolean cancelMorphingSimulation,
                                                        AtomicReference<Exception> exceptionReference,
                                                        Exception ex) {
    if(exceptionReference.get() == null) {
      exceptionReference.set(ex);
      // The dialog is queued on the event thread because errors can arrive from the morphing
      // thread.
      SwingUtilities.invokeLater(() -> processExceptionProducedDuringMorphingInternal(cancelMorphingSimulation, ex));
    }
  }

  protected void processExceptionProducedDuringMorphingInternal(AtomicBoolean cancelMorphingSimulation, Exception ex) {
    // The choices are passed as Ignore, then Cancel. Only a result of 1 raises the run's flag; any
    // other result, 0 for example, lets the run go on.
    int result = GenericFunctions.instance().getDialogsWrapper().
            showOptionDialog(this, createCustomInternationalString(CONF_ERROR_CREATING_MORPHING_FRAME, ex.getMessage()),
                                    "ERROR", 3, JOptionPane.QUESTION_MESSAGE, 0,
                                    getInternationalString(CONF_IGNORE),
                                    getInternationalString(CONF_CANCEL));
    if(result == 1) {
      // Stops only the run that raised the error, even if a newer run has replaced the field.
      cancelMorphingSimulation.set(true);
    }
  }

  public boolean confirmErasureOfSelectedRecords(GenTableWrapperRecordsModifiedEventBase<MorphingImageModel, ?, ListStateContextBase<MorphingImageModel>> evt) {
    // The wrapper decides, for the given records-modified event, whether the selected rows are
    // erased.
    return getTableWrapper().confirmErasureOfSelectedRecords(evt);
  }


  protected void notifyEvt(MainWindowEvent evt) {
    // The listener is read once into a local variable, so the check and the call use the same
    // reference.
    Consumer<MainWindowEvent> listener = getMainWindowListener();
    if(listener != null) {
      listener.accept(evt);
    }
  }

  protected MainWindowEvent createMainWindowEvt(MainWindowEventType type) {
    return new MainWindowEvent(type);
  }
}
