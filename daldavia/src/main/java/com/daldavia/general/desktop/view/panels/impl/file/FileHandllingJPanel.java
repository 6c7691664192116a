/*
 * Builds a strip of three icon buttons laid out by hand at fixed pixel positions. Each button is
 * wired through addAssociatedButton, so a click becomes a FileHandlingPanelEvent of that button's
 * type and goes to every registered listener in turn. Other components can be wired the same way.
 * init() must run before the buttons exist or are shown.
 */
package com.daldavia.general.desktop.view.panels.impl.file;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Small panel with open, save and save-as buttons. Each button, and each button associated with
 * one of those types, notifies the listeners with an event of its type.
 */
public class FileHandllingJPanel extends JPanel {

    /**
     * Resolved through the class loader, so the path is relative to the classpath root and has no
     * leading slash.
     */
    protected static final String ICON_FOLDER = "com/daldavia/generic/resources/file/";

    /**
     * Copy-on-write, so a listener may add or remove listeners while it is being notified without
     * disturbing the running loop.
     */
    protected List<Consumer<FileHandlingPanelEvent>> _listeners = new CopyOnWriteArrayList<>();

    protected JButton jB_open;
    protected JButton jB_save;
    protected JButton jB_saveAs;

    public void init() {
        setLayout(null);
        // The x arguments 0, 25 and 50 become left edges 2, 27 and 52, and each button is 25 wide,
        // so the three abut and end at 77, inside the 80-wide panel.
        jB_open = createButton("jB_open", "openFile.png", "Open", 0);
        jB_save = createButton("jB_save", "save.png", "Save", 25);
        jB_saveAs = createButton("jB_saveAs", "saveAs.png", "Save as", 50);
        addAssociatedButton(FileHandlingPanelEventType.OPEN, jB_open);
        addAssociatedButton(FileHandlingPanelEventType.SAVE, jB_save);
        addAssociatedButton(FileHandlingPanelEventType.SAVE_AS, jB_saveAs);
        // The layout is null, so the panel has no computed size and needs an explicit one.
        setSize(80, 30);
    }

    protected JButton createButton(String name, String icon, String toolTip, int x) {
        JButton result = new JButton();
        result.setName(name);
        result.setToolTipText(toolTip);
        URL url = getClass().getClassLoader().getResource(ICON_FOLDER + icon);
        // When the icon resource is missing, the button keeps only its tooltip and no icon.
        if(url != null)
            result.setIcon(new ImageIcon(url));
        result.setBounds(x + 2, 2, 25, 25);
        add(result);
        return result;
    }

    public void addAssociatedButton(FileHandlingPanelEventType type, AbstractButton button) {
        // The event type is captured per button, so several buttons or menu items can fire the
        // same type.
        button.addActionListener(e -> notifyListeners(new FileHandlingPanelEvent(type)));
    }

    public void addListener(Consumer<FileHandlingPanelEvent> listener) {
        _listeners.add(listener);
    }

    public void removeListener(Consumer<FileHandlingPanelEvent> listener) {
        _listeners.remove(listener);
    }

    protected void notifyListeners(FileHandlingPanelEvent evt) {
        // Listeners run on the thread that fired the action, one after another.
        _listeners.forEach(l -> l.accept(evt));
    }
}
