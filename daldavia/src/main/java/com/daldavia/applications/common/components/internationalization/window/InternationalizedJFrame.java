/*
 * Gives a Swing frame switchable texts, zoom, dark mode and remembered window bounds, all kept in
 * the application configuration when it implements InternationalizedWindowConfiguration. A
 * subclass builds its components and then calls createInternationalization. That call loads the
 * configured language and walks the component tree (root pane, extra panel, popup menus) to set
 * texts. It records each component's first text, font and null-layout bounds in client properties,
 * then applies the stored zoom, bounds and dark mode. Later language or zoom changes start from
 * those recorded values, so repeated changes do not compound; text lookups fall back from the
 * language file to registered defaults to the key itself.
 */
package com.daldavia.applications.common.components.internationalization.window;

import com.daldavia.applications.common.components.resizecomp.MapResizeRelocateComponentItem;
import com.daldavia.applications.common.configuration.InternationalizedStringConf;
import com.daldavia.applications.common.configuration.application.BaseApplicationConfigurationInterface;
import com.daldavia.applications.common.configuration.application.InternationalizedWindowConfiguration;
import com.daldavia.general.ExecutionFunctions;
import com.daldavia.general.desktop.screen.ScreenFunctions;
import com.daldavia.general.desktop.view.FrameworkComponentFunctions;
import com.daldavia.general.desktop.view.ViewFunctions;
import com.daldavia.general.desktop.view.color.ColorInversor;
import com.daldavia.general.desktop.view.zoom.mapper.ComponentMapper;
import com.daldavia.general.exceptions.ConfigurationException;
import com.daldavia.general.view.ViewComponent;
import com.daldavia.general.view.internationalization.window.GenInternationalizedWindow;
import com.daldavia.general.view.internationalization.window.InternException;
import com.daldavia.generic.GenericFunctions;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frame whose named components take their texts from the properties file of the chosen language
 * (resource "pathInJar/LANG/baseName.properties", or the same file in the configuration folder),
 * keyed by component name; registered texts serve as defaults. Language, zoom (fonts and
 * null-layout bounds), dark mode and window bounds are kept in the configuration. The close box
 * goes through formWindowClosing(true).
 */
public abstract class InternationalizedJFrame<AC> extends JFrame
        implements InternationalizationInitializationEndCallback, ViewComponent, GenInternationalizedWindow,
                    InternationalizedStringConf {

    private static final Logger LOGGER = LoggerFactory.getLogger(InternationalizedJFrame.class);

    /**
     * Keys of the messages this class shows; the constructor registers an English default for
     * each, and $1, $2 are filled by createCustomInternationalString.
     */
    public static final String CONF_NEW_VERSION_AVAILABLE = "NEW_VERSION_AVAILABLE";
    public static final String CONF_NO_NEW_VERSION = "NO_NEW_VERSION";
    public static final String CONF_ERROR_CHECKING_VERSION = "ERROR_CHECKING_VERSION";
    public static final String CONF_WHAT_IS_NEW = "WHAT_IS_NEW";
    public static final String CONF_ERROR_OPENING_URL = "ERROR_OPENING_URL";
    public static final String CONF_ERROR_CHANGING_LANGUAGE = "ERROR_CHANGING_LANGUAGE";

    /**
     * Looked up only on the classpath, beside the language folders under
     * _internationalPropertiesPathInJar.
     */
    protected static final String WHAT_IS_NEW_FILE = "WhatIsNew.txt";
    protected static final String DARK_MODE_ICON = "com/daldavia/generic/resources/menuicons/darkMode.png";
    /**
     * Choices offered by setZoomMenu, labelled 75%, 100%, 125%, 150% and 200%.
     */
    protected static final double[] ZOOM_FACTORS = { 0.75, 1.0, 1.25, 1.5, 2.0 };

    /**
     * Client property keys holding a component's text, font and null-layout bounds as first seen;
     * each is stored once, so later translations and zooms derive from these rather than from the
     * current, already changed values.
     */
    protected static final String TEXT_100 = "InternationalizedJFrame.text";
    protected static final String FONT_100 = "InternationalizedJFrame.font";
    protected static final String BOUNDS_100 = "InternationalizedJFrame.bounds";

    protected BaseApplicationConfigurationInterface _appliConf;
    protected AC _applicationContext;
    protected boolean _keepWindowBounds;

    /**
     * ConcurrentHashMap rejects null keys and values, so registering a null default throws
     * NullPointerException.
     */
    protected Map<String, String> _defaultTexts = new ConcurrentHashMap<>();
    /**
     * Empty until a language file loads, so lookups then fall through to _defaultTexts.
     */
    protected Properties _languageTexts = new Properties();

    protected File _languageFolderOnDisk;
    protected String _internationalPropertiesPathInJar;
    protected String _configurationBaseFileName;
    protected Vector<JPopupMenu> _popupMenus;
    protected JPanel _panel;

    protected MapResizeRelocateComponentItem _mapRRCI;
    /**
     * _contentSize100 is the content pane's preferred size when createInternationalization runs;
     * _lastLaidOutSize lets unforced layouts skip a size already handled.
     */
    protected Dimension _contentSize100;
    protected Dimension _lastLaidOutSize;
    protected boolean _zoomComponents;
    protected double _zoomFactor = 1.0d;
    protected boolean _darkMode;

    protected ButtonGroup _languageGroup = new ButtonGroup();
    protected JMenu _languageMenu;
    protected JMenu _zoomMenu;
    /**
     * Nesting depth of wait-cursor requests; guarded by the synchronized cursor methods.
     */
    protected int _waitCursorCount;

    public InternationalizedJFrame(BaseApplicationConfigurationInterface appliConf, AC appliCtx,
                                   boolean keepWindowBounds) {
        _appliConf = appliConf;
        _applicationContext = appliCtx;
        _keepWindowBounds = keepWindowBounds;

        // Defaults are registered before any lookup can happen, so these keys resolve even when no
        // language file loads.
        registerInternationalString(CONF_NEW_VERSION_AVAILABLE, "A new version is available: $1 (this is version $2).");
        registerInternationalString(CONF_NO_NEW_VERSION, "This is the latest version ($1).");
        registerInternationalString(CONF_ERROR_CHECKING_VERSION, "Could not check for a new version: $1");
        registerInternationalString(CONF_WHAT_IS_NEW, "What is new");
        registerInternationalString(CONF_ERROR_OPENING_URL, "Could not open $1: $2");
        registerInternationalString(CONF_ERROR_CHANGING_LANGUAGE, "Could not change the language: $1");

        // The close box is routed to formWindowClosing so subclasses can override what closing
        // does.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                formWindowClosing(true);
            }

            @Override
            public void windowIconified(WindowEvent e) {
                onIconify();
            }
        });
        // Every move or resize tries to save the bounds; keepWindowBounds itself filters out
        // hidden and iconified states.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                keepWindowBounds();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                keepWindowBounds();
            }
        });
    }

    public BaseApplicationConfigurationInterface getAppliConf() {
        return _appliConf;
    }

    protected InternationalizedWindowConfiguration getWindowConf() {
        // Null when the configuration lacks the window interface; callers then skip storing
        // language, zoom, dark mode and bounds.
        return (_appliConf instanceof InternationalizedWindowConfiguration) ?
                (InternationalizedWindowConfiguration) _appliConf : null;
    }

    public AC getApplicationContext() {
        return _applicationContext;
    }

    /**
     * Loads the texts of the configured language, applies them, the zoom, the dark mode and the
     * kept bounds, then calls the hooks: addDemoMenuItems, internationalizationInitializationEndCallback
     * and, later on the event thread, invokeLaterAfterInitialized.
     */
    protected void createInternationalization(String configurationMainFolder, String applicationNameFolder,
                                              String applicationGroup, String internationalPropertiesPathInJar,
                                              String configurationBaseFileName, JFrame frame, JPanel panel,
                                              Vector<JPopupMenu> popupMenus, boolean zoomComponents,
                                              MapResizeRelocateComponentItem mapRRCI) {
        // Resolves to configurationMainFolder/applicationNameFolder/applicationGroup; a language
        // file there overrides the one in the jar.
        _languageFolderOnDisk = new File(new File(configurationMainFolder, applicationNameFolder), applicationGroup);
        _internationalPropertiesPathInJar = internationalPropertiesPathInJar;
        _configurationBaseFileName = configurationBaseFileName;
        _panel = panel;
        _popupMenus = popupMenus;
        _zoomComponents = zoomComponents;
        // An empty map stands in when none is given, so layOutComponents can call resizeRelocate
        // without a null check.
        _mapRRCI = (mapRRCI == null) ? new MapResizeRelocateComponentItem() : mapRRCI;

        // No component is replaced by a zoomable one here: zoom rescales fonts and bounds in place.
        translateMappedComponents(new ComponentMapper() {
            @Override
            public <T extends Component> T mapComponent(T original) {
                return original;
            }
        });

        // With no window configuration or no stored language, _languageTexts stays empty and the
        // registered and component texts are shown.
        InternationalizedWindowConfiguration conf = getWindowConf();
        String language = (conf == null) ? null : conf.getLanguage();
        try {
            if(language != null)
                _languageTexts = loadTexts(language);
        } catch(InternException ex) {
            // A missing or unreadable language file is logged and does not stop the window from
            // being built.
            LOGGER.warn("Texts of language {} not found, the default texts are kept", language, ex);
        }
        // This first pass also records TEXT_100 for each named button and label, before any
        // language text replaces it.
        translateComponents();

        // the size the null-layout components were placed for
        _contentSize100 = getContentPane().getPreferredSize();
        // Must run before any zoom or layout, because layOutComponents resets each component to
        // these stored bounds every time.
        storeBounds100(getContentPane());
        // Unforced, so a resize event with an unchanged content size does no work.
        getContentPane().addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                layOutComponents(false);
            }
        });

        if(conf != null) {
            // _zoomFactor is still 1.0 here, so the relative factor equals the stored one; with
            // 1.5, fonts grow to 150% and the window is scaled 1.5 times around its centre.
            if(conf.getZoomFactor() != 1.0d)
                changeZoomFactor(conf.getZoomFactor());
            // Restored after the zoom so the saved bounds, not the zoom-scaled size, decide the
            // window's final size.
            restoreWindowBounds(conf);
            // _darkMode starts false, so only a stored true triggers the colour inversion.
            if(conf.getDarkMode())
                setDarkMode(true, new ColorInversor());
        }
        // Forced so the components are scaled even when the content size equals the last one laid
        // out.
        layOutComponents(true);

        addDemoMenuItems();
        internationalizationInitializationEndCallback();
        // Runs after the current event-thread task, so the subclass hook sees a fully set-up
        // window.
        SwingUtilities.invokeLater(this::invokeLaterAfterInitialized);
    }

    @Override
    public void internationalizationInitializationEndCallback() {
    }

    /**
     * Hook where subclasses tie their demo menu items to the keys of their URLs.
     */
    public void addDemoMenuItems() {
    }

    protected void invokeLaterAfterInitialized() {
    }

    protected abstract void translateMappedComponents(ComponentMapper compMapper);

    // ---------------- texts -------------------

    /**
     * The texts of language, from the configuration folder if there, else from the jar.
     */
    protected Properties loadTexts(String language) throws InternException {
        // For language "en" and base name "Main" this is "en/Main.properties", tried first under
        // _languageFolderOnDisk and then as the classpath resource
        // _internationalPropertiesPathInJar + "/en/Main.properties".
        String fileName = language + "/" + _configurationBaseFileName + ".properties";
        Properties result = new Properties();
        File onDisk = new File(_languageFolderOnDisk, fileName);
        // Try-with-resources closes whichever stream was opened; getResourceAsStream returns null
        // when the resource is absent, which the next check turns into an exception.
        try(InputStream is = onDisk.isFile() ? new FileInputStream(onDisk) :
                getClass().getClassLoader().getResourceAsStream(_internationalPropertiesPathInJar + "/" + fileName)) {
            if(is == null)
                throw new InternException("No texts for language " + language, null);
            // Read as UTF-8 through a Reader, so the files can hold non-Latin text without
            // escapes.
            result.load(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch(IOException ex) {
            // The IOException is kept as the cause; the caller's texts are untouched because
            // result is returned only on success.
            throw new InternException("Texts of language " + language + " could not be read", ex);
        }
        return result;
    }

    @Override
    public void registerInternationalString(String key, String defaultText) {
        // A second registration of the same key replaces the earlier default.
        _defaultTexts.put(key, defaultText);
    }

    @Override
    public String getInternationalString(String key) {
        // Order of lookup: the loaded language, then the registered default, then the key itself,
        // so an unknown key "X" is shown as "X".
        return _languageTexts.getProperty(key, _defaultTexts.getOrDefault(key, key));
    }

    @Override
    public String createCustomInternationalString(String key, Object... args) {
        String result = getInternationalString(key);
        // Replaces from the highest index down: with ten arguments, replacing "$1" first would
        // turn "$10" into the first argument followed by "0". A null array replaces nothing; a
        // null element becomes "null".
        for(int i = (args == null) ? 0 : args.length; i > 0; i--)
            result = result.replace("$" + i, String.valueOf(args[i - 1]));
        return result;
    }

    protected void translateComponents() {
        forEachComponent(this::translateComponent);
    }

    /**
     * A named button, menu or label takes the text of its name; without one, the text of the code.
     */
    protected void translateComponent(Component comp) {
        String name = comp.getName();
        // The component name is the text key; unnamed components and plain AWT components are left
        // unchanged.
        if((name == null) || name.isEmpty() || !(comp instanceof JComponent))
            return;
        JComponent jc = (JComponent) comp;
        if(comp instanceof AbstractButton) {
            // Keeping the first text means that switching to a language lacking this key brings
            // back the code's text, not the previous language's.
            if(jc.getClientProperty(TEXT_100) == null)
                jc.putClientProperty(TEXT_100, ((AbstractButton) comp).getText());
            ((AbstractButton) comp).setText(_languageTexts.getProperty(name, (String) jc.getClientProperty(TEXT_100)));
        } else if(comp instanceof JLabel) {
            if(jc.getClientProperty(TEXT_100) == null)
                jc.putClientProperty(TEXT_100, ((JLabel) comp).getText());
            ((JLabel) comp).setText(_languageTexts.getProperty(name, (String) jc.getClientProperty(TEXT_100)));
        }
    }

    /**
     * Every component of the window: its root pane, menus, the panel and the popup menus.
     */
    protected void forEachComponent(java.util.function.Consumer<Component> action) {
        // The root pane covers the content pane and menu bar; _panel and the popup menus are
        // walked as well, and a component reachable both ways is visited twice, which translation
        // and font zoom tolerate because both start from stored values.
        forEachComponent(getRootPane(), action);
        if(_panel != null)
            forEachComponent(_panel, action);
        if(_popupMenus != null)
            for(JPopupMenu menu: _popupMenus)
                forEachComponent(menu, action);
    }

    protected void forEachComponent(Component comp, java.util.function.Consumer<Component> action) {
        action.accept(comp);
        // A JMenu holds its items in its popup, so getMenuComponents is needed to reach them;
        // non-containers have no children.
        Component[] children = (comp instanceof JMenu) ? ((JMenu) comp).getMenuComponents() :
                (comp instanceof Container) ? ((Container) comp).getComponents() : new Component[0];
        for(Component child: children)
            forEachComponent(child, action);
    }

    // ---------------- language -------------------

    /**
     * Its radio items, whose texts are the languages, change the language.
     */
    protected void setLanguageMenu(JMenu languageSubmenu) {
        _languageMenu = languageSubmenu;
        // Only radio items join the group and get a listener; each item's text is passed to
        // changeLanguage, so it must match a language folder name.
        for(Component comp: languageSubmenu.getMenuComponents())
            if(comp instanceof JRadioButtonMenuItem) {
                JRadioButtonMenuItem item = (JRadioButtonMenuItem) comp;
                _languageGroup.add(item);
                // The text is read when the item is chosen, not when the listener is added.
                item.addActionListener(e -> changeLanguageWithDialog(item.getText()));
            }
    }

    protected void setLanguageInMenu(String language) {
        selectInMenu(_languageMenu, language);
    }

    /**
     * Ticks the radio item of menu whose text is text.
     */
    protected void selectInMenu(JMenu menu, String text) {
        // Matching ignores case and ticks every matching radio item; inside a ButtonGroup this
        // unticks the others. A null menu does nothing.
        if(menu != null)
            for(Component comp: menu.getMenuComponents())
                if((comp instanceof JRadioButtonMenuItem) && ((JRadioButtonMenuItem) comp).getText().equalsIgnoreCase(text))
                    ((JRadioButtonMenuItem) comp).setSelected(true);
    }

    protected void changeLanguageWithDialog(String language) {
        try {
            // On failure the error is shown in the current language, which is still in place
            // because changeLanguage changes nothing when loading fails.
            changeLanguage(language);
        } catch(ConfigurationException | InternException ex) {
            LOGGER.error("Error changing the language", ex);
            showMessage(createCustomInternationalString(CONF_ERROR_CHANGING_LANGUAGE, ex.getMessage()), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Applies the texts of language at once and keeps it in the configuration.
     */
    public void changeLanguage(String language) throws ConfigurationException, InternException {
        // loadTexts throws before any state changes, so a failed load leaves the texts, the
        // configuration and the menu as they were.
        _languageTexts = loadTexts(language);
        InternationalizedWindowConfiguration conf = getWindowConf();
        if(conf != null)
            conf.setLanguage(language);
        // Components without a key in the new file get their recorded first text back.
        translateComponents();
        setLanguageInMenu(language);
    }

    // ---------------- zoom -------------------

    protected void setZoomMenu(JMenu zoomMenu) {
        _zoomMenu = zoomMenu;
        ButtonGroup group = new ButtonGroup();
        // The current factor comes from the base configuration; only a factor exactly equal to one
        // of ZOOM_FACTORS ticks an item.
        double current = _appliConf.getZoomFactor();
        for(double factor: ZOOM_FACTORS) {
            // 1.25 becomes "125%", the same label changeZoomFactor builds to tick the item later.
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(Math.round(factor * 100) + "%");
            item.setSelected(factor == current);
            item.addActionListener(e -> changeZoomFactor(factor));
            group.add(item);
            zoomMenu.add(item);
        }
    }

    /**
     * Fonts and the bounds of the components in null layouts follow zoomFactor, and so does the
     * window's size; the zoom is kept in the configuration.
     */
    public void changeZoomFactor(double zoomFactor) {
        // The window is scaled by the ratio to the previous zoom, fonts by the absolute zoom:
        // going from 1.5 to 2.0 scales the bounds by 1.333 while a 12-point font becomes 24
        // points.
        double relative = zoomFactor / _zoomFactor;
        _zoomFactor = zoomFactor;
        InternationalizedWindowConfiguration conf = getWindowConf();
        if(conf != null)
            conf.setZoomFactor(zoomFactor);
        selectInMenu(_zoomMenu, Math.round(zoomFactor * 100) + "%");
        // The factor is stored and ticked even when zooming is off; then no font, bound or window
        // size changes.
        if(!_zoomComponents)
            return;
        forEachComponent(this::zoomFont);
        // The window is scaled around its centre and then limited to the screen it is on.
        Rectangle bounds = ViewFunctions.instance().applyLimits(
                ViewFunctions.instance().zoomRectangleWithSameCenter(getBounds(), relative),
                ScreenFunctions.getScreenSize(this, true));
        setBounds(bounds);
        validate();
        // Forced so the components are rescaled even if setBounds left the content size as it was.
        layOutComponents(true);
    }

    protected void zoomFont(Component comp) {
        // Only Swing components with a font are zoomed; the first font seen is stored as the 100%
        // font.
        if(!(comp instanceof JComponent) || (comp.getFont() == null))
            return;
        JComponent jc = (JComponent) comp;
        if(jc.getClientProperty(FONT_100) == null)
            jc.putClientProperty(FONT_100, comp.getFont());
        Font font100 = (Font) jc.getClientProperty(FONT_100);
        // deriveFont(float) keeps family and style and changes only the size: 12 points at 1.25
        // gives 15 points.
        comp.setFont(font100.deriveFont((float) (font100.getSize2D() * _zoomFactor)));
        if(comp instanceof JTable)
            ((JTable) comp).setRowHeight(comp.getFontMetrics(comp.getFont()).getHeight() + 2);
    }

    protected void storeBounds100(Component comp) {
        if(comp instanceof Container)
            for(Component child: ((Container) comp).getComponents()) {
                // Bounds are stored only for children of containers without a layout manager;
                // managed children are left to their layout, but the walk still descends into
                // them.
                if((((Container) comp).getLayout() == null) && (child instanceof JComponent))
                    ((JComponent) child).putClientProperty(BOUNDS_100, child.getBounds());
                storeBounds100(child);
            }
    }

    /**
     * Lays the null-layout components out at 100% for the content size divided by the zoom (the
     * resize rules apply there), then scales their bounds by the zoom.
     */
    protected void layOutComponents(boolean force) {
        Container cp = getContentPane();
        Dimension actual = cp.getSize();
        // A no-op before createInternationalization has set _contentSize100, and for unforced
        // calls when the size has not changed.
        if((_contentSize100 == null) || (!force && actual.equals(_lastLaidOutSize)))
            return;
        _lastLaidOutSize = actual;
        double zoom = _zoomComponents ? _zoomFactor : 1.0d;
        // Every component returns to its 100% bounds first, so the rules and the scaling below
        // never compound across calls.
        forEachBounds100(cp, (comp, bounds100) -> comp.setBounds(bounds100));
        // The content pane is shrunk to the size it would have at 100%: at 1000x600 and zoom 2.0
        // it becomes 500x300, and with _contentSize100 of 400x250 the rules get dx 100 and dy 50.
        cp.setSize((int) Math.round(actual.width / zoom), (int) Math.round(actual.height / zoom));
        _mapRRCI.resizeRelocate(cp.getWidth() - _contentSize100.width, cp.getHeight() - _contentSize100.height);
        // All recorded components are scaled, including the ones the rules just moved or resized.
        forEachBounds100(cp, (comp, bounds100) -> {
            Rectangle r = comp.getBounds();
            comp.setBounds((int) Math.round(r.x * zoom), (int) Math.round(r.y * zoom),
                    (int) Math.round(r.width * zoom), (int) Math.round(r.height * zoom));
        });
        // The real size is restored before validation so the pane is laid out and painted at its
        // actual size.
        cp.setSize(actual);
        cp.validate();
        cp.repaint();
    }

    /**
     * Depth-first, parents before children; only Swing components that carry BOUNDS_100 reach the
     * action.
     */
    protected void forEachBounds100(Component comp, java.util.function.BiConsumer<Component, Rectangle> action) {
        if(comp instanceof Container)
            for(Component child: ((Container) comp).getComponents()) {
                Object bounds100 = (child instanceof JComponent) ? ((JComponent) child).getClientProperty(BOUNDS_100) : null;
                if(bounds100 != null)
                    action.accept(child, (Rectangle) bounds100);
                forEachBounds100(child, action);
            }
    }

    protected void addComponentToCompletelyFillParent(JPanel parent, JComponent child) {
        parent.add(child);
        Insets insets = parent.getInsets();
        // Uses the parent's current size minus its insets, so the parent must already be sized;
        // the child is not resized again by this method.
        child.setBounds(insets.left, insets.top, parent.getWidth() - insets.left - insets.right,
                parent.getHeight() - insets.top - insets.bottom);
    }

    // ---------------- dark mode -------------------

    protected void setDarkModeMenuItemIcon(JMenuItem item) {
        setIconForMenuItem(item, DARK_MODE_ICON);
    }

    protected void toggleDarkMode() {
        setDarkMode(!_darkMode, new ColorInversor());
    }

    /**
     * Inverts the colours of the window when value differs from the current mode, and keeps it.
     */
    public void setDarkMode(boolean value, ColorInversor colorInversor) {
        // Colours are inverted only on a real change, so calling with the current mode leaves them
        // alone; the configuration is written in either case.
        if(value != _darkMode) {
            colorInversor.invertColors(getRootPane());
            if(_panel != null)
                colorInversor.invertColors(_panel);
            if(_popupMenus != null)
                _popupMenus.forEach(colorInversor::invertColors);
            _darkMode = value;
            FrameworkComponentFunctions.instance().setDarkMode(getRootPane(), value);
            repaint();
        }
        InternationalizedWindowConfiguration conf = getWindowConf();
        if(conf != null)
            conf.setDarkMode(value);
    }

    protected void setIconForMenuItem(JMenuItem item, String classpathResource) {
        // Resolved through this class's class loader; a missing icon is logged and the item keeps
        // no icon.
        URL url = getClass().getClassLoader().getResource(classpathResource);
        if(url != null)
            item.setIcon(new ImageIcon(url));
        else
            LOGGER.warn("Icon not found: {}", classpathResource);
    }

    // ---------------- help -------------------

    /**
     * Choosing item opens in the browser the URL registered under urlTextKey.
     */
    protected void addDemoMenuItem(JMenuItem item, String urlTextKey) {
        // The URL is looked up when the item is chosen, so it follows the language in force at
        // that moment.
        item.addActionListener(e -> openUrl(getInternationalString(urlTextKey)));
    }

    /**
     * Through java.awt.Desktop when it can browse, else through xdg-open.
     */
    protected void openUrl(String url) {
        try {
            // Uses the desktop browser when browsing is supported, else runs xdg-open; any
            // exception, including a malformed URI, is logged and shown.
            if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                Desktop.getDesktop().browse(new URI(url));
            else
                new ProcessBuilder("xdg-open", url).start();
        } catch(Exception ex) {
            LOGGER.error("Error opening {}", url, ex);
            showMessage(createCustomInternationalString(CONF_ERROR_OPENING_URL, url, ex.getMessage()), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reads the latest version (plain text) from the URL of the configuration and tells whether it
     * is newer than this one.
     */
    protected void checkForNewVersion() {
        InternationalizedWindowConfiguration conf = getWindowConf();
        try {
            URLConnection conn = new URL(conf.getNewVersionQueryUrl()).openConnection();
            // Connecting and reading are each limited to five seconds; the whole response,
            // trimmed, is taken as the version.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            String latest;
            try(InputStream is = conn.getInputStream()) {
                latest = new String(is.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            String current = conf.getApplicationVersion();
            // Only a strictly newer version is announced; an equal or older one gives the
            // latest-version message.
            if(compareVersions(latest, current) > 0)
                showMessage(createCustomInternationalString(CONF_NEW_VERSION_AVAILABLE, latest, current), JOptionPane.INFORMATION_MESSAGE);
            else
                showMessage(createCustomInternationalString(CONF_NO_NEW_VERSION, current), JOptionPane.INFORMATION_MESSAGE);
        } catch(Exception ex) {
            LOGGER.error("Error checking for a new version", ex);
            // toString adds the exception's class name to its message.
            showMessage(createCustomInternationalString(CONF_ERROR_CHECKING_VERSION, ex.toString()), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Compares dotted versions number by number: "1.10" is newer than "1.9".
     */
    protected int compareVersions(String v1, String v2) {
        // Splits on literal dots; missing parts count as 0, so "1.2" equals "1.2.0", and "1.10"
        // beats "1.9" because 10 > 9. A non-numeric part throws NumberFormatException.
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        for(int i = 0; i < Math.max(p1.length, p2.length); i++) {
            int cmp = Integer.compare((i < p1.length) ? Integer.parseInt(p1[i].trim()) : 0,
                    (i < p2.length) ? Integer.parseInt(p2[i].trim()) : 0);
            if(cmp != 0)
                return cmp;
        }
        return 0;
    }

    /**
     * Shows the text shipped beside the language files (pathInJar/WhatIsNew.txt).
     */
    protected void showWhatIsNew() {
        String text;
        try(InputStream is = getClass().getClassLoader().getResourceAsStream(_internationalPropertiesPathInJar + "/" + WHAT_IS_NEW_FILE)) {
            // The text is the same for every language and is never read from the configuration
            // folder.
            text = (is == null) ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } catch(IOException ex) {
            // A read failure is shown in the dialog in place of the text.
            text = ex.toString();
        }
        GenericFunctions.instance().getDialogsWrapper().showMessageDialog(this, text,
                getInternationalString(CONF_WHAT_IS_NEW), JOptionPane.INFORMATION_MESSAGE);
    }

    protected void showMessage(String message, int messageType) {
        GenericFunctions.instance().getDialogsWrapper().showMessageDialog(this, message, getTitle(), messageType);
    }

    // ---------------- window -------------------

    protected void restoreWindowBounds(InternationalizedWindowConfiguration conf) {
        // Stored as "x,y,width,height" under the configuration base file name, so each window kind
        // keeps its own bounds.
        String bounds = _keepWindowBounds ? conf.getWindowBounds(_configurationBaseFileName) : null;
        if(bounds != null) {
            try {
                String[] v = bounds.split(",");
                setBounds(ViewFunctions.instance().applyLimits(new Rectangle(Integer.parseInt(v[0].trim()),
                        Integer.parseInt(v[1].trim()), Integer.parseInt(v[2].trim()), Integer.parseInt(v[3].trim())),
                        ScreenFunctions.getScreenSize(this, true)));
            } catch(RuntimeException ex) {
                LOGGER.warn("Wrong window bounds in the configuration: {}", bounds);
            }
        }
    }

    protected void keepWindowBounds() {
        InternationalizedWindowConfiguration conf = getWindowConf();
        // Skipped while the window is hidden or iconified, so those states do not overwrite the
        // last normal position.
        if(_keepWindowBounds && (conf != null) && (_configurationBaseFileName != null) && isShowing()
                && ((getExtendedState() & ICONIFIED) == 0)) {
            Rectangle b = getBounds();
            conf.setWindowBounds(_configurationBaseFileName, b.x + "," + b.y + "," + b.width + "," + b.height);
        }
    }

    /**
     * Closes the window when closeWindow is true; the configuration already holds its state.
     */
    public void formWindowClosing(boolean closeWindow) {
        // With false nothing happens; the configuration was already updated as each setting
        // changed.
        if(closeWindow)
            dispose();
    }

    protected void onIconify() {
    }

    protected Exception safeMethodExecution(ExecutionFunctions.UnsafeMethod run) {
        return ExecutionFunctions.instance().safeMethodExecution(run);
    }

    @Override
    public synchronized void changeToWaitCursor() {
        // Only the first of nested calls switches the cursor: after two calls and one revert the
        // wait cursor stays.
        if(_waitCursorCount++ == 0)
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    @Override
    public synchronized void revertChangeToWaitCursor() {
        // The count is clamped at zero, so an unmatched revert still restores the default cursor
        // and does not leave a negative count.
        if(--_waitCursorCount <= 0) {
            _waitCursorCount = 0;
            setCursor(Cursor.getDefaultCursor());
        }
    }

    @Override
    public ViewComponent getParentViewComponent() {
        // The frame is the top of the view hierarchy.
        return null;
    }

    @Override
    public void releaseResources() {
        dispose();
    }
}
