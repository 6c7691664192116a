/*
 * Drives the real windows through their components as a user would, on the event thread through
 * onEdt, and checks files, messages and exit status. Shared static state is set up once: a
 * security manager that records the status passed to System.exit and stops the exit, an AWT
 * listener that records every window that opens, and a Swing timer that answers each option pane
 * once and records its message. Tests fill fields with fill, press buttons with click, which waits
 * for a running operation to finish, and find windows with waitForWindow; both waits give up after
 * two minutes.
 */
package com.daldavia.textcrypt;

import static org.junit.jupiter.api.Assertions.*;

import com.daldavia.general.GenericFileFunctions;
import com.daldavia.textcrypt.application.LicenseJDialog;
import com.daldavia.textcrypt.application.Main;
import com.daldavia.textcrypt.application.TextCryptJFrame;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * TextCrypt as a user drives it (user.home is a temporary folder, see the pom). Every JOptionPane is
 * answered with its first option (OK / Yes) and its message recorded; System.exit is caught. A test
 * left waiting on a dialog fails after three minutes instead of holding the build.
 */
@Timeout(180)
class TextcryptTest {
    static final Path HOME = Path.of(System.getProperty("user.home"));
    static final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * Cleared before each test and again inside the licence test, so only windows opened since
     * then are found.
     */
    static final List<Window> opened = new CopyOnWriteArrayList<>();
    /**
     * Volatile because it is written on whichever thread calls System.exit and read by the test
     * thread.
     */
    static volatile Integer exitStatus = null;

    @BeforeAll
    static void setUp() throws Exception {
        Files.createDirectories(HOME);
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) {
                exitStatus = status;
                // Throwing keeps the JVM running, so the tests continue after the program's own
                // exit call.
                throw new SecurityException("exit " + status);
            }
        });
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
            if (e.getID() == WindowEvent.WINDOW_OPENED) opened.add(((WindowEvent) e).getWindow());
        }, AWTEvent.WINDOW_EVENT_MASK);
        // Weak keys let answered panes be collected, while each pane is still answered only once.
        Set<JOptionPane> answered = Collections.newSetFromMap(new WeakHashMap<>());
        // The dialogs are looked at on the event thread, where Swing builds them: read from another
        // thread, a showing dialog could still seem to have no root pane.
        new Timer(50, e -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog d && d.isShowing() && d.getContentPane().getComponentCount() > 0
                        && d.getContentPane().getComponent(0) instanceof JOptionPane p && answered.add(p)) {
                    messages.add(String.valueOf(p.getMessage()));
                    // Setting the value closes the pane as Yes or OK; it is queued so the pane is
                    // not changed in the middle of the scan.
                    SwingUtilities.invokeLater(() -> p.setValue(JOptionPane.YES_OPTION));
                }
        }).start();
    }

    @AfterAll
    static void tearDown() {
        System.setSecurityManager(null);
    }

    @BeforeEach
    void clear() {
        messages.clear();
        opened.clear();
    }

    @Test
    void saveThenOpenWithItsPasswordOnlyAndTheStrengthComesBack() throws Exception {
        Path file = HOME.resolve("secret.tcr");
        TextCryptJFrame saver = onEdt(TextCryptJFrame::new);
        // The ñ checks that the text survives the UTF-8 round trip.
        fill(saver, file.toString(), "pass word", "pass word", 3, "Hello\nworld ñ");
        click(saver, "Save");
        assertTrue(Files.size(file) > 0);
        assertTrue(messages.isEmpty(), messages::toString);

        TextCryptJFrame opener = onEdt(TextCryptJFrame::new);
        // Strength 1 and the text kept differ from what was saved, so the later checks show both
        // came from the file; the second password stays empty because Open compares no passwords.
        fill(opener, file.toString(), "other", "", 1, "kept");
        click(opener, "Open");      // confirms dropping the modified text, then fails
        assertEquals("kept", onEdt(() -> all(opener, JTextPane.class).get(0).getText()));
        // The panes get Yes to the unsaved-text question and OK to the error, so the last message
        // is the error.
        assertTrue(messages.get(messages.size() - 1).contains("Wrong password"), messages::toString);

        onEdt(() -> { all(opener, JPasswordField.class).get(0).setText("pass word"); return null; });
        click(opener, "Open");
        assertEquals("Hello\nworld ñ", onEdt(() -> all(opener, JTextPane.class).get(0).getText()));
        assertEquals(3, onEdt(() -> all(opener, JSlider.class).get(0).getValue()));
        onEdt(() -> { saver.dispose(); opener.dispose(); return null; });
    }

    @Test
    void saveRefusesAMissingFileNameDifferentPasswordsAndAnEmptyPassword() throws Exception {
        Path file = HOME.resolve("refused.tcr");
        TextCryptJFrame frame = onEdt(TextCryptJFrame::new);
        // A name of one space is trimmed to empty by the controller, so the first refusal is the
        // missing name.
        fill(frame, " ", "a", "a", 1, "text");
        click(frame, "Save");
        fill(frame, file.toString(), "a", "b", 1, "text");
        click(frame, "Save");
        fill(frame, file.toString(), "", "", 1, "text");
        click(frame, "Save");
        assertEquals(3, messages.size(), messages::toString);
        assertTrue(messages.get(0).contains("file name") && messages.get(1).contains("different")
                && messages.get(2).contains("password"), messages::toString);
        assertFalse(Files.exists(file));
        onEdt(() -> { frame.dispose(); return null; });
    }

    @Test
    void cancelStopsASaveAtStrength256AndLeavesNoFile() throws Exception {
        Path dir = Files.createDirectories(HOME.resolve("cancel"));
        TextCryptJFrame frame = onEdt(TextCryptJFrame::new);
        fill(frame, dir.resolve("big.tcr").toString(), "pw", "pw", 256, "text");
        // Clicked directly instead of through click, which would wait for the save to finish.
        onEdt(() -> { button(frame, "Save").doClick(); return null; });
        // At strength 256 the key derivation runs 256 steps of 10000 iterations, so the save is
        // expected to still be running after this pause.
        Thread.sleep(300);
        assertFalse(onEdt(() -> button(frame, "Save").isEnabled()), "Save is blocked while it runs");
        // click waits until Save is enabled again, that is until done has run after the
        // cancellation.
        click(frame, "Cancel");
        try (var files = Files.list(dir)) {
            // Neither the target nor a temporary file exists, because the cancellation came during
            // key derivation.
            assertEquals(0, files.count());
        }
        assertTrue(messages.isEmpty(), messages::toString);
        onEdt(() -> { frame.dispose(); return null; });
    }

    @Test
    void licenceAcceptedOnceThenStraightToTheMainWindowDeclineErasesOnlyTheProgramsFolder() throws Exception {
        Path conf = HOME.resolve(".sampleuser.apps/TextCrypt/v1.0");
        Path other = HOME.resolve(".sampleuser.apps/Other/v1.0/keep.txt");
        // Only this program's folder is erased; the file of another program under the same main
        // folder must survive.
        GenericFileFunctions.eraseDirCompletely(conf.toString());
        Files.createDirectories(other.getParent());
        Files.writeString(other, "keep");

        Main.main(new String[0]);
        click(waitForWindow(LicenseJDialog.class), "Accept");
        waitForWindow(TextCryptJFrame.class);
        // After Accept the flag is expected in the file on disk, not only in the in-memory
        // properties.
        assertTrue(Files.readString(conf.resolve("TextCrypt.properties")).contains("licensesHaveBeenAccepted=true"));

        opened.clear();
        // A second start with the flag saved must go straight to the main window.
        Main.main(new String[0]);
        waitForWindow(TextCryptJFrame.class);
        assertTrue(opened.stream().noneMatch(w -> w instanceof LicenseJDialog));

        GenericFileFunctions.eraseDirCompletely(conf.toString());
        Main.main(new String[0]);
        click(waitForWindow(LicenseJDialog.class), "Decline");
        waitFor(() -> exitStatus != null);
        // The test expects Decline to end the program with status 1 and to erase only this
        // program's configuration folder.
        assertEquals(1, exitStatus);
        assertFalse(Files.exists(conf));
        assertTrue(Files.exists(other));
        onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); return null; });
    }

    static void fill(TextCryptJFrame frame, String fileName, String pw1, String pw2, int strength, String text) throws Exception {
        onEdt(() -> {
            // JPasswordField extends JTextField, so password fields are filtered out; the first
            // remaining text field is the file name, with fields counted in the depth-first order
            // of all.
            all(frame, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).findFirst().get().setText(fileName);
            all(frame, JPasswordField.class).get(0).setText(pw1);
            all(frame, JPasswordField.class).get(1).setText(pw2);
            all(frame, JSlider.class).get(0).setValue(strength);
            all(frame, JTextPane.class).get(0).setText(text);
            return null;
        });
    }

    /** Clicks the button and waits until no operation runs (Open and Save enabled again). */
    static void click(Window window, String text) throws Exception {
        onEdt(() -> { button(window, text).doClick(); return null; });
        // Only the main window runs background operations; for a dialog the click alone is enough.
        if (window instanceof TextCryptJFrame)
            waitFor(() -> { try { return onEdt(() -> button(window, "Save").isEnabled()); } catch (Exception ex) { return false; } });
    }

    static JButton button(Window window, String text) {
        // Throws NoSuchElementException when no button carries this text.
        return all(window, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    static <T> List<T> all(Container container, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) out.add(type.cast(c));
            // Recurses into every container, so components nested in panels are found too, in
            // depth-first order.
            if (c instanceof Container child) out.addAll(all(child, type));
        }
        return out;
    }

    static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
        waitFor(() -> opened.stream().anyMatch(w -> type.isInstance(w) && w.isShowing()));
        return type.cast(opened.stream().filter(w -> type.isInstance(w) && w.isShowing()).findFirst().get());
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 50 ms for up to two minutes, within the class's three-minute timeout, and
        // fails with timed out after that.
        for (long end = System.currentTimeMillis() + 120_000; !condition.getAsBoolean(); Thread.sleep(50))
            assertTrue(System.currentTimeMillis() < end, "timed out");
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        List<T> result = new ArrayList<>();
        List<Exception> error = new ArrayList<>();
        // invokeAndWait blocks until the call has run on the event thread; an exception is carried
        // back and rethrown on the caller's thread, and a null result comes back as null.
        SwingUtilities.invokeAndWait(() -> { try { result.add(call.call()); } catch (Exception ex) { error.add(ex); } });
        if (!error.isEmpty()) throw error.get(0);
        return result.get(0);
    }
}
