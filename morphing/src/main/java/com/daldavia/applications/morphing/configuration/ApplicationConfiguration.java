/*
 * Keeps the editor's settings in a Properties table, saved as a file named after the application.
 * The file sits in a folder built from the user's home, a main folder, the application name and a
 * group constant. Use starts with create, which installs the single shared instance;
 * M_openConfiguration then creates the folders and loads the file. Getters read keys through get
 * with a default for absent keys and setters write through set, but nothing reaches disk until
 * M_saveConfiguration. Numeric and boolean values are kept as text and parsed on every read.
 */
package com.daldavia.applications.morphing.configuration;

import com.daldavia.applications.libmorphing.configuration.MorphingApplicationConfiguration;
import com.daldavia.applications.libmorphing.constants.MorphingConstants;
import com.daldavia.general.desktop.files.FileFunctions;
import com.daldavia.general.exceptions.ConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The morphing editor's configuration, kept as a properties file in its own folder under the
 * user's home: ${user.home}/.sampleuser.apps/(application name)/v1.0.
 */
public class ApplicationConfiguration implements MorphingApplicationConfiguration
{
    protected static final String CONFIGURATION_MAIN_FOLDER = ".sampleuser.apps";
    protected static final String APPLICATION_GROUP = "v1.0";
    /**
     * The version reported by getApplicationVersion is separate from the group used in the folder
     * path, so changing it does not move the configuration folder.
     */
    protected static final String APPLICATION_VERSION = "1.1";
    protected static final String INTERNATIONAL_PROPERTIES_PATH_IN_JAR = "com/daldavia/applications/morphing/resources/languages";

    protected static final String CONF_TABLE_COLUMNS = "TABLE_COLUMNS";
    protected static final String CONF_FACE_DETECTION_URL = "FACE_DETECTION_URL";
    protected static final String CONF_NEW_VERSION_QUERY_URL = "NEW_VERSION_QUERY_URL";
    protected static final String CONF_LANGUAGE = "LANGUAGE";
    protected static final String CONF_ZOOM_FACTOR = "ZOOM_FACTOR";
    protected static final String CONF_DARK_MODE = "DARK_MODE";
    protected static final String CONF_WINDOW_BOUNDS_PREFIX = "WINDOW_BOUNDS.";

    // the stand-ins of stubs/ on this machine; both are settings
    protected static final String DEFAULT_FACE_DETECTION_URL = "http://localhost:8765/detect";
    protected static final String DEFAULT_NEW_VERSION_QUERY_URL = "http://localhost:8766/version";
    protected static final String DEFAULT_LANGUAGE = "EN";

    /**
     * Set only by create. Calling create again replaces the instance and drops any properties
     * loaded into the old one.
     */
    protected static ApplicationConfiguration _instance = null;

    protected String _applicationName;
    /**
     * Empty until M_openConfiguration, so every getter returns its default before then.
     */
    protected Properties _properties = new Properties();

    protected ApplicationConfiguration(String applicationName) {
        _applicationName = applicationName;
    }

    public static void create(String applicationName) {
        _instance = new ApplicationConfiguration(applicationName);
    }

    /**
     * Null until create (the start calls it with MorphingConstants.EDITOR_APPLICATION_NAME).
     */
    public static ApplicationConfiguration instance() {
        return _instance;
    }

    public String getConfigurationMainFolder() {
        return FileFunctions.convertFolderSeparator(System.getProperty("user.home") + "/" + CONFIGURATION_MAIN_FOLDER);
    }

    public String getApplicationNameFolder() {
        return _applicationName;
    }

    public String getApplicationGroup() {
        return APPLICATION_GROUP;
    }

    /** The program's own configuration folder. */
    public String getConfigurationFolder() {
        // With home H and application name A this joins H, the main folder, A and v1.0 with
        // separators. The file A.properties lies in that folder.
        return FileFunctions.convertFolderSeparator(getConfigurationMainFolder() + "/" + getApplicationNameFolder() + "/" + getApplicationGroup());
    }

    protected File getConfigurationFile() {
        return new File(getConfigurationFolder(), _applicationName + ".properties");
    }

    public String getInternationalPropertiesPathInJar() {
        return INTERNATIONAL_PROPERTIES_PATH_IN_JAR;
    }

    /**
     * Creates the folders if they are missing (the default language folder too, against which
     * faceDetections.xml is found) and reads the file if there is one.
     */
    public void M_openConfiguration() throws ConfigurationException {
        // The default language folder lies under the configuration folder, so mkdirs on it creates
        // the whole chain at once. An existing folder skips creation.
        File folder = new File(getDefaultLanguageBaseConfigurationFolder());
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new ConfigurationException("Could not create the configuration folder " + folder + ".");

        File file = getConfigurationFile();
        // Reads into a fresh table that is assigned only after a successful read, so a read
        // failure keeps the earlier values. A missing file gives an empty table and all defaults.
        Properties properties = new Properties();
        if (file.isFile()) {
            try (InputStream is = new FileInputStream(file)) {
                properties.load(is);
            } catch (IOException ex) {
                throw new ConfigurationException("Could not read the configuration file " + file + ".", ex);
            }
        }
        _properties = properties;
    }

    public void M_saveConfiguration() throws ConfigurationException {
        File file = getConfigurationFile();
        // If the folder cannot be made, the FileOutputStream call fails and is reported as a
        // ConfigurationException.
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            _properties.store(os, _applicationName + " configuration");
        } catch (IOException ex) {
            throw new ConfigurationException("Could not write the configuration file " + file + ".", ex);
        }
    }

    public String getDefaultLanguageConfigurationFolder(String language) {
        // For example, language ES gives the configuration folder followed by language/ES.
        return FileFunctions.convertFolderSeparator(getConfigurationFolder() + "/language/" + language);
    }

    @Override
    public String getDefaultLanguageBaseConfigurationFolder() {
        return getDefaultLanguageConfigurationFolder(DEFAULT_LANGUAGE);
    }

    protected String get(String key, String defaultValue) {
        return _properties.getProperty(key, defaultValue);
    }

    /**
     * A null value removes the key, so the getter falls back to its default. Other values are
     * stored as String.valueOf, e.g. 1.25 as "1.25" and true as "true".
     */
    protected void set(String key, Object value) {
        if (value == null)
            _properties.remove(key);
        else
            _properties.setProperty(key, String.valueOf(value));
    }

    @Override
    public String getTableColumnsString() {
        // No default: null means no column layout is stored.
        return get(CONF_TABLE_COLUMNS, null);
    }

    @Override
    public void setTableColumnsString(String tableColumnsString) {
        set(CONF_TABLE_COLUMNS, tableColumnsString);
    }

    @Override
    public String getUrlForFaceDetectionQuery() {
        return get(CONF_FACE_DETECTION_URL, DEFAULT_FACE_DETECTION_URL);
    }

    public void setUrlForFaceDetectionQuery(String url) {
        set(CONF_FACE_DETECTION_URL, url);
    }

    @Override
    public int getNumThreads() {
        // With no stored value the default is the processor count, e.g. 8 on an eight-core
        // machine. A stored value that is not an integer makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(get(MorphingConstants.CONF_NUM_THREADS, String.valueOf(Runtime.getRuntime().availableProcessors())));
    }

    @Override
    public void setNumThreads(int value) {
        set(MorphingConstants.CONF_NUM_THREADS, value);
    }

    @Override
    public String getLanguage() {
        return get(CONF_LANGUAGE, DEFAULT_LANGUAGE);
    }

    @Override
    public void setLanguage(String language) {
        set(CONF_LANGUAGE, language);
    }

    @Override
    public double getZoomFactor() {
        // A missing key gives 1.0. A stored value that is not a number makes parseDouble throw
        // NumberFormatException.
        return Double.parseDouble(get(CONF_ZOOM_FACTOR, "1.0"));
    }

    @Override
    public void setZoomFactor(double zoomFactor) {
        set(CONF_ZOOM_FACTOR, zoomFactor);
    }

    @Override
    public boolean getDarkMode() {
        // parseBoolean is true only for "true" in any letter case, so any other stored text reads
        // as false.
        return Boolean.parseBoolean(get(CONF_DARK_MODE, "false"));
    }

    @Override
    public void setDarkMode(boolean darkMode) {
        set(CONF_DARK_MODE, darkMode);
    }

    @Override
    public String getWindowBounds(String windowName) {
        // Each window has its own key, the prefix plus the window name, e.g. WINDOW_BOUNDS.main.
        // The result is null when no bounds are stored for that window.
        return get(CONF_WINDOW_BOUNDS_PREFIX + windowName, null);
    }

    @Override
    public void setWindowBounds(String windowName, String bounds) {
        set(CONF_WINDOW_BOUNDS_PREFIX + windowName, bounds);
    }

    @Override
    public String getApplicationVersion() {
        return APPLICATION_VERSION;
    }

    @Override
    public String getNewVersionQueryUrl() {
        return get(CONF_NEW_VERSION_QUERY_URL, DEFAULT_NEW_VERSION_QUERY_URL);
    }
}
