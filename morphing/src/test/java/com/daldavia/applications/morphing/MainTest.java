/*
 * Starts the whole program once through Main.start on the event thread and runs three ordered
 * tests against that one instance, so each test depends on the state the earlier ones leave.
 * First, dropping two image files adds them. Then clicks in the triangulation panel insert
 * vertices into both images, and Delete removes one vertex from both. Last, the simulate menu item
 * fills the main window's image panel. Components are found by walking the Swing tree, and mouse
 * and key events go straight to them, with image coordinates scaled by the panel's zoom.
 */
package com.daldavia.applications.morphing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daldavia.applications.libmorphing.model.images.vertex.VertexModel;
import com.daldavia.applications.libmorphing.model.images.vertex.map.impl.normal.MorphingVerticesMap;
import com.daldavia.applications.morphing.context.ApplicationContextImp;
import com.daldavia.applications.morphing.view.MorphingViewManager;
import com.daldavia.general.desktop.view.pdf.ImageJPanel;
import com.daldavia.libgeometry.types.Point2d;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Adding images, editing vertices and simulating the morphing through the program as Main joins it, driven as the window controls drive it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {
    @TempDir
    static Path tmp;
    static MorphingViewManager view;
    static ApplicationContextImp ctx;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("user.home", tmp.toString());
        // Built and shown on the event thread and awaited, so view is assigned before the next
        // line reads its context.
        SwingUtilities.invokeAndWait(() -> (view = Main.start()).setVisible(true));
        ctx = view.getAppliCtx();
    }

    static void onEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
        // The empty second invokeAndWait returns only after the events the runnable queued, which
        // sit ahead of it, have run.
        SwingUtilities.invokeAndWait(() -> {});
    }

    static File image(String name, int width, int height, Color color) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        File result = tmp.resolve(name).toFile();
        ImageIO.write(image, "png", result);
        return result;
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Component comp, Predicate<Component> which) {
        // Depth-first and pre-order, starting at the root itself: the first match is returned.
        if(which.test(comp))
            return (T) comp;
        // A JMenu keeps its items in its popup menu, which getComponents does not reach;
        // getMenuComponents returns them.
        Component[] children = (comp instanceof JMenu) ? ((JMenu) comp).getMenuComponents()
                : (comp instanceof Container) ? ((Container) comp).getComponents() : new Component[0];
        for(Component child: children) {
            T result = find(child, which);
            if(result != null)
                return result;
        }
        return null;
    }

    static MorphingVerticesMap verticesMap() {
        return ctx.getVerticesManager().getVerticesMap();
    }

    static int numVertices(String imageName) {
        return verticesMap().getMapByName(imageName, VertexModel.class).size();
    }

    static void mouse(JComponent comp, int id, int modifiers, int button, Point2d imagePt) {
        // Panel coordinates are image coordinates times the zoom factor, truncated toward zero. At
        // zoom 0.5 the image point (60, 50) becomes (30, 25).
        double zoom = ((ImageJPanel) comp).getZoomFactor()._value;
        comp.dispatchEvent(new MouseEvent(comp, id, System.currentTimeMillis(), modifiers,
                (int) (imagePt.x * zoom), (int) (imagePt.y * zoom), 1, false, button));
    }

    static void click(JComponent comp, Point2d imagePt) {
        // A press with button 1 down, then a release with no modifiers; no MOUSE_CLICKED event is
        // dispatched.
        mouse(comp, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, imagePt);
        mouse(comp, MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON1, imagePt);
    }

    @Test
    @Order(1)
    void droppedImageFilesAreAdded() throws Exception {
        List<File> files = List.of(image("first.png", 200, 150, Color.RED), image("second.png", 100, 75, Color.BLUE));
        // Offers only the Java file-list flavour and returns the two files whatever flavour is
        // asked for.
        Transferable transferable = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
            public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.javaFileListFlavor.equals(flavor); }
            public Object getTransferData(DataFlavor flavor) { return files; }
        };
        JTable table = find(view.getMainWindow(), c -> c instanceof JTable);

        // importData is called directly with the table as target, without any drag gesture.
        onEdt(() -> table.getTransferHandler().importData(new TransferHandler.TransferSupport(table, transferable)));

        // Image names are the file names without their extension, in drop order.
        assertEquals(List.of("first", "second"), ctx.getImageModelList().stream().map(im -> im.getName()).toList());
    }

    @Test
    @Order(2)
    void insertedVerticesStayInStepAndDeletionRemovesThemEverywhere() throws Exception {
        Component window = (Component) view.getDelaunayTriangulatorView();
        ImageJPanel panel = find(window, c -> c instanceof ImageJPanel);
        // Counted first because the images may already hold vertices, so the checks go by
        // difference.
        int before = numVertices("first");
        Point2d inserted = new Point2d(60, 50);

        onEdt(() -> click(panel, inserted));
        onEdt(() -> click(panel, new Point2d(140, 90)));

        // Both images gain two vertices: a vertex inserted on one image is added to the other as
        // well.
        assertEquals(before + 2, numVertices("first"));
        assertEquals(before + 2, numVertices("second"));

        AbstractButton next = find(window, c -> (c instanceof AbstractButton) && ">".equals(((AbstractButton) c).getText()));
        onEdt(next::doClick);
        assertEquals("second", ctx.getVerticesManager().getCurrentImageModelName());

        // The map, keyed by the point on the first image, gives the matching vertex on the second
        // image; its location there is where the pointer moves.
        Point2d onSecond = verticesMap().get("first", inserted).get("second").getPoint();
        onEdt(() -> {
            // The pointer moves over that vertex before Delete is pressed.
            mouse(panel, MouseEvent.MOUSE_MOVED, 0, MouseEvent.NOBUTTON, onSecond);
            panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                                                KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
        });

        assertEquals(before + 1, numVertices("first"));
        assertEquals(before + 1, numVertices("second"));
        // The first image's entry at the inserted point is gone too, not only its counterpart.
        assertNull(verticesMap().get("first", inserted));
    }

    @Test
    @Order(3)
    void simulateMorphingShowsFramesInTheImagePanel() throws Exception {
        MainWindow mainWindow = view.getMainWindow();
        // Found by component name, not text, so it works whatever the language.
        AbstractButton simulate = find(mainWindow.getJMenuBar(), c -> "jMI_simulateMorphing".equals(c.getName()));

        onEdt(simulate::doClick);

        // Frames come from other threads, so this polls up to 300 times every 100 ms, 30 seconds
        // in all, until the panel holds a frame of nonzero width.
        for(int ii = 0; (ii < 300) && (mainWindow._imageJPanel.getZoomedFrameWidth() == 0); ii++)
            Thread.sleep(100);
        assertTrue(mainWindow._imageJPanel.getZoomedFrameWidth() > 0);
    }

    @AfterAll
    static void stop() throws Exception {
        MainWindow mainWindow = view.getMainWindow();
        // Cancels a simulation that may still be running from the third test before the windows
        // are disposed.
        AbstractButton cancel = find(mainWindow.getJMenuBar(), c -> "jMI_cancelMorphingSimulation".equals(c.getName()));
        onEdt(() -> {
            cancel.doClick();
            mainWindow.dispose();
            ((Window) view.getDelaunayTriangulatorView()).dispose();
        });
    }
}
