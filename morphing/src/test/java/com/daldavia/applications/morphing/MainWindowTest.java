/*
 * Builds the main window and the triangulation window through MorphingViewManager, with a
 * MorphingControllerImpl attached. The tests then drive them as a user would: they click buttons
 * and menu items found by name or text, drop files on the image table and fire the table's
 * actions. Before each test, the user home moves to a temporary folder, the configuration is
 * opened there, and GenericFunctions is replaced. The replacement answers yes, gives queued file
 * names to the choosers and records every message for the checks. Every call into Swing goes
 * through onEdt, and both windows are disposed after each test.
 */
package com.daldavia.applications.morphing;

import static org.junit.jupiter.api.Assertions.*;

import com.daldavia.applications.libmorphing.constants.MorphingConstants;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModel;
import com.daldavia.applications.libmorphing.model.facedetector.ImageFaceDetectionPersistenceModelMap;
import com.daldavia.applications.libmorphing.model.images.image.MorphingImageModel;
import com.daldavia.applications.morphing.configuration.ApplicationConfiguration;
import com.daldavia.applications.morphing.context.ApplicationContextImp;
import com.daldavia.applications.morphing.controller.MorphingControllerImpl;
import com.daldavia.applications.morphing.imagelisttable.MorphingImageModelListTableWrapper;
import com.daldavia.applications.morphing.view.MorphingViewManager;
import com.daldavia.general.desktop.dialogs.implementation.DesktopDialogsWrapper;
import com.daldavia.general.dialogs.DialogsWrapper;
import com.daldavia.general.dialogs.FileChooserParameters;
import com.daldavia.general.dialogs.filefilter.GenericFileFilter;
import com.daldavia.general.view.ViewComponent;
import com.daldavia.general.view.evt.wrapper.impl.table.impl.GenTableWrapperDropFilesEvent;
import com.daldavia.generic.GenericFunctions;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window built as MorphingViewManager.createMainWindow builds it, with its controller:
 * the image table, project open and save, face-detection export and import, language and exit
 * from the window, and the error dialog of a failing frame. Dialogs answer through a recording
 * stand-in, but for that error dialog, which is the real Swing one.
 */
class MainWindowTest {

    @TempDir
    Path dir;
    ApplicationContextImp ctx;
    MorphingViewManager view;
    MainWindow window;
    /**
     * Answers for the file choosers: each chooser call takes the head of the queue, and gets null
     * once the queue is empty.
     */
    LinkedList<String> chosenFiles = new LinkedList<>();
    /**
     * Every text shown as information, error or message, in order; the tests inspect the last one.
     */
    List<String> messages = new ArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("user.home", dir.resolve("home").toString());
        ApplicationConfiguration.create(MorphingConstants.EDITOR_APPLICATION_NAME);
        ApplicationConfiguration.instance().M_openConfiguration();
        // Installed before the context and the window are built.
        TestFunctions.install(new TestDialogs());
        ctx = new ApplicationContextImp().init();
        onEdt(() -> {
            view = new MorphingViewManager(ctx);
            // setView makes the controller listen to this view, so the clicks in the tests take
            // effect.
            new MorphingControllerImpl(ctx).setView(view);
            window = view.getMainWindow();
        });
    }

    @AfterEach
    void tearDown() throws Exception {
        onEdt(() -> {
            window.dispose();
            ((Window) view.getDelaunayTriangulatorView()).dispose();
        });
    }

    /**
     * Runs r on the event thread, then lets the events it queued, and those they queue in turn, run;
     * a dialog left open (an error shown) fails the test instead of hanging it.
     */
    void onEdt(ThrowingRunnable r) throws Exception {
        // Wrapped in a FutureTask so that an exception thrown by r is caught and rethrown here
        // instead of staying on the event thread.
        FutureTask<Void> task = new FutureTask<>(() -> { r.run(); return null; });
        // invokeLater rather than invokeAndWait, so a modal dialog opened by r blocks only until
        // the timeout below.
        SwingUtilities.invokeLater(task);
        try {
            task.get(60, TimeUnit.SECONDS);
            // Each invokeAndWait returns only after everything queued before it has run.
            for (int ii = 0; ii < 2; ii++)
                SwingUtilities.invokeAndWait(() -> { });
        } catch (TimeoutException ex) {
            // Only Dialog windows are disposed; the main window stays for tear-down.
            for (Window w : Window.getWindows())
                if (w instanceof Dialog)
                    w.dispose();
            throw ex;
        } catch (ExecutionException ex) {
            // Errors, such as assertion failures, are rethrown as they are, and exceptions are
            // unwrapped, so the test reports the original failure.
            if (ex.getCause() instanceof Error)
                throw (Error) ex.getCause();
            throw (Exception) ex.getCause();
        }
    }

    interface ThrowingRunnable { void run() throws Exception; }

    String png(String name) throws Exception {
        File file = dir.resolve(name).toFile();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getAbsolutePath();
    }

    /** Drops image files on the table, as the user does, so the project has images; a .txt is no image. */
    void addImages(String... names) throws Exception {
        List<File> files = new ArrayList<>();
        for (String name : names)
            files.add(name.endsWith(".txt") ? Files.writeString(dir.resolve(name), "text").toFile() : new File(png(name)));
        GenTableWrapperDropFilesEvent<MorphingImageModel, JTable> evt = new GenTableWrapperDropFilesEvent<>();
        // The event carries the file list, and notifyEvt hands it straight to the table wrapper,
        // without a transfer handler.
        evt.setEventData(new GenTableWrapperDropFilesEvent.Data(files, 0));
        onEdt(() -> window.getTableWrapper().notifyEvt(evt));
    }

    List<String> imageFiles() {
        // Only file names, without folders, so the lists can be compared with fixed names.
        return ctx.getImageModelList().stream().map(m -> new File(m.getFileName()).getName()).collect(Collectors.toList());
    }

    <T extends Component> T find(Container root, String nameOrText, Class<T> type) {
        // Matches a component by its name or, for buttons, by its text, and walks menus through
        // getMenuComponents.
        Component[] children = (root instanceof JMenu) ? ((JMenu) root).getMenuComponents() : root.getComponents();
        for (Component c : children) {
            if (type.isInstance(c) && (nameOrText.equals(c.getName()) ||
                    ((c instanceof AbstractButton) && nameOrText.equals(((AbstractButton) c).getText()))))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, nameOrText, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    void click(String nameOrText) throws Exception {
        // Searched from the root pane so that the menu bar is included along with the content.
        AbstractButton button = find(window.getRootPane(), nameOrText, AbstractButton.class);
        assertNotNull(button, nameOrText);
        onEdt(button::doClick);
    }

    @Test
    void filePanelSaveThenOpenRoundTripsNameAndImages() throws Exception {
        addImages("a.png", "b.png");
        String project = dir.resolve("p.morph").toString();
        // No file name is queued for the choosers yet, so save has to write to the file name set
        // here.
        onEdt(() -> { window.setProjectName("My project"); window.setFileName(project); });
        click("jB_save");
        assertTrue(new File(project).isFile());

        // The changes made after saving, a new name and a third image, must be replaced by
        // reopening the project.
        onEdt(() -> window.setProjectName("changed"));
        addImages("c.png");
        // The open button asks for a file and takes this path from the queue.
        chosenFiles.add(project);
        click("jB_open");
        assertEquals("My project", window.getProjectName());
        assertEquals(List.of("a.png", "b.png"), imageFiles());
    }

    @Test
    void exportThenImportFaceDetectionsFromTheMenu() throws Exception {
        ImageFaceDetectionPersistenceModelMap map = ctx.getImageFaceDetectionPersistenceModelMap();
        // One detection, so that the import below reports a count of 1.
        map.put(new ImageFaceDetectionPersistenceModel(map.createKey("face.png", 10, "abc")));
        String xml = dir.resolve("faces").toString();
        // Given without an extension; the check below expects the exported file at this path plus
        // ".xml".
        chosenFiles.add(xml);
        click("jMI_exportFaces");
        assertTrue(new File(xml + ".xml").isFile());

        // Cleared in place so that only the import can bring the entry back.
        map.getMap().clear();
        chosenFiles.add(xml + ".xml");
        click("jMI_importFaces");
        assertNotNull(map.get("face.png"));
        // The last message must contain "1", the number of images imported.
        assertTrue(messages.get(messages.size() - 1).contains("1"), messages.toString());
    }

    @Test
    void aDroppedFileThatIsNoImageIsReportedAndTheOthersAreAdded() throws Exception {
        // The .txt sits between the images, and the files after it are still added.
        addImages("a.png", "notes.txt", "b.png");
        assertEquals(List.of("a.png", "b.png"), imageFiles());
        // The last message must mention 1, the one file refused.
        assertTrue(messages.get(messages.size() - 1).contains("1"), messages.toString());
    }

    @Test
    void hidingTheViewHidesBothWindows() throws Exception {
        // Shown and then hidden in one run on the event thread; both windows must end hidden.
        onEdt(() -> { view.setVisible(true); view.setVisible(false); });
        assertFalse(window.isVisible());
        assertFalse(((Window) view.getDelaunayTriangulatorView()).isVisible());
    }

    @Test
    void tableDeleteAndMoveChangeTheImageList() throws Exception {
        addImages("a.png", "b.png", "c.png");
        // getGenComponent is the Swing table behind the wrapper, and its action map holds the
        // wrapper's actions under the wrapper's keys.
        JTable table = window.getTableWrapper().getGenComponent();
        onEdt(() -> {
            // actionPerformed receives null; the action works on the row selected just before.
            table.setRowSelectionInterval(0, 0);
            table.getActionMap().get(MorphingImageModelListTableWrapper.MOVE_DOWN_ACTION).actionPerformed(null);
        });
        // Moving row 0 down swaps the first two rows: a, b, c becomes b, a, c.
        assertEquals(List.of("b.png", "a.png", "c.png"), imageFiles());

        onEdt(() -> {
            table.setRowSelectionInterval(2, 2);
            table.getActionMap().get(MorphingImageModelListTableWrapper.DELETE_ACTION).actionPerformed(null);
        });
        assertEquals(List.of("b.png", "a.png"), imageFiles());
        // The table shows the same two rows as the model.
        assertEquals(2, table.getRowCount());
    }

    @Test
    void deletingTheShownImageShowsTheCurrentOneInBothWindows() throws Exception {
        addImages("a.png", "b.png", "c.png");
        JTable table = window.getTableWrapper().getGenComponent();
        // Row 1, holding b, is selected in its own onEdt call, so its selection events are handled
        // before the delete runs.
        onEdt(() -> table.setRowSelectionInterval(1, 1));
        onEdt(() -> table.getActionMap().get(MorphingImageModelListTableWrapper.DELETE_ACTION).actionPerformed(null));
        assertEquals(List.of("a.png", "c.png"), imageFiles());
        String current = ctx.getVerticesManager().getCurrentImageModelName();
        // After b is removed, the triangulation window's label shows the current image name
        // followed by "(1 / 2)", its position out of the new total.
        assertTrue(imageLabel(((Window) view.getDelaunayTriangulatorView())).startsWith(current + "  (1 / 2)"));
        // The selection moves to row 0.
        assertEquals(0, table.getSelectedRow());

        onEdt(() -> table.setRowSelectionInterval(1, 1));
        // Moving row 1, holding c, up makes c the first row, and the label still reads position 1
        // of 2.
        onEdt(() -> table.getActionMap().get(MorphingImageModelListTableWrapper.MOVE_UP_ACTION).actionPerformed(null));
        assertTrue(imageLabel(((Window) view.getDelaunayTriangulatorView())).contains("(1 / 2)"));
    }

    /** The name and position that the triangulation window shows. */
    String imageLabel(Container root) {
        for (Component c : root.getComponents()) {
            // Depth-first, taking the first label whose text contains " / ".
            String found = ((c instanceof JLabel) && ((JLabel) c).getText().contains(" / ")) ? ((JLabel) c).getText()
                    : (c instanceof Container) ? imageLabel((Container) c) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    void choosingSpanishRelabelsTheFileMenuAndIsKept() throws Exception {
        // The ES item is found by its button text.
        click("ES");
        // A JMenu with the text "Archivo" shows that the menus were relabelled at once.
        assertNotNull(find(window.getRootPane(), "Archivo", JMenu.class));
        // The choice is kept in the configuration.
        assertEquals("ES", ApplicationConfiguration.instance().getLanguage());
    }

    @Test
    void exitSavesConfigurationAndFaceDetections() throws Exception {
        SecurityManager previous = System.getSecurityManager();
        // The installed SecurityManager allows every permission except exit, which it turns into
        // an exception, so the exit path runs without stopping the JVM. The finally block restores
        // the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // formWindowClosing(true) must reach the exit; the SecurityException proves it did,
            // after the saving checked below.
            onEdt(() -> assertThrows(SecurityException.class, () -> window.formWindowClosing(true)));
        } finally {
            System.setSecurityManager(previous);
        }
        // Searches the whole temporary home for the configuration file, which must hold
        // TABLE_COLUMNS.
        Path conf = Files.walk(dir.resolve("home")).filter(p -> p.endsWith(MorphingConstants.EDITOR_APPLICATION_NAME + ".properties")).findFirst().orElseThrow();
        assertTrue(Files.readString(conf).contains("TABLE_COLUMNS"), Files.readString(conf));
        // The face detections file must also exist somewhere under the temporary home after the
        // exit.
        assertTrue(Files.walk(dir.resolve("home")).anyMatch(p -> p.endsWith("faceDetections.xml")));
    }

    @Test
    void aFailingFrameAsksIgnoreOrCancelOnceAndCancelStopsTheRun() throws Exception {
        // Real Swing dialogs for this test, so the error dialog is the one Swing builds.
        TestFunctions.install(DesktopDialogsWrapper.instance());
        AtomicBoolean cancel = new AtomicBoolean(false);
        AtomicReference<Exception> firstError = new AtomicReference<>();
        // Called twice from the test thread with firstError shared between the calls; only one
        // dialog may appear, and it must carry the first message.
        window.processExceptionProducedDuringMorphing(cancel, firstError, new NullPointerException("image is null"));
        window.processExceptionProducedDuringMorphing(cancel, firstError, new NullPointerException("second frame"));
        List<JDialog> shown = new ArrayList<>();
        // Polls up to 100 times, every 100 ms, for a showing dialog titled ERROR; the window list
        // is read on the event thread.
        for (int ii = 0; ii < 100 && shown.isEmpty(); ii++) {
            Thread.sleep(100);
            onEdt(() -> {   // on the event thread, where Swing builds the dialog
                for (Window w : Window.getWindows())
                    if (w.isShowing() && (w instanceof JDialog) && "ERROR".equals(((JDialog) w).getTitle()))
                        shown.add((JDialog) w);
            });
        }
        assertEquals(1, shown.size());
        onEdt(() -> {
            // The option pane is the first component of the dialog's content pane. Its message
            // must carry the first exception's text.
            String message = (String) ((JOptionPane) shown.get(0).getContentPane().getComponent(0)).getMessage();
            assertTrue(message.contains("image is null"), message);
            assertNotNull(find(shown.get(0).getRootPane(), "Ignore", AbstractButton.class));
            // Clicking Cancel must set the cancel flag and close the dialog.
            find(shown.get(0).getRootPane(), "Cancel", AbstractButton.class).doClick();
        });
        assertTrue(cancel.get());
        assertFalse(List.of(Window.getWindows()).stream().anyMatch(w -> w.isShowing() && (w instanceof Dialog)));
    }

    /** GenericFunctions of the tests: the dialogs below, no desktop. */
    static class TestFunctions extends GenericFunctions {
        DialogsWrapper dialogs;

        /**
         * Replaces the static _instance of GenericFunctions, so every later call to it gets these
         * dialogs until the next install.
         */
        static void install(DialogsWrapper dialogs) {
            TestFunctions f = new TestFunctions();
            f.dialogs = dialogs;
            _instance = f;
        }

        @Override public ApplicationConfiguration getAppliConf() { return ApplicationConfiguration.instance(); }
        @Override public DialogsWrapper getDialogsWrapper() { return dialogs; }
        /**
         * Any call fails with an IOException that carries the file name.
         */
        @Override public SystemFunctions getSystem() { return fileName -> { throw new java.io.IOException(fileName); }; }
    }

    /** Answers yes, gives the queued file names to the choosers and records the messages. */
    class TestDialogs implements DialogsWrapper {
        /**
         * Every yes/no question is answered yes.
         */
        @Override public int showYesNoDialog(ViewComponent p, String m, String t, int type) { return JOptionPane.YES_OPTION; }
        @Override public String showFileChooserDialog(ViewComponent p, FileChooserParameters params) { return chosenFiles.poll(); }
        @Override public String showFileChooserDialog(ViewComponent p, int o, List<GenericFileFilter> f, String d) { return chosenFiles.poll(); }
        @Override public void showInformation(ViewComponent p, String m) { messages.add(m); }
        @Override public void showError(ViewComponent p, String m) { messages.add(m); }
        @Override public void showMessageDialog(ViewComponent p, String m, String t, int type) { messages.add(m); }
        /**
         * Option dialogs always answer 0, the first option.
         */
        @Override public int showOptionDialog(ViewComponent p, String m, String t, int o, int type, int i, String... opts) { return 0; }
    }
}
