/*
 * Keeps the program's settings in a Properties object backed by one file, (application
 * name).properties, in the program's configuration folder, behind a single shared instance. create
 * must run before instance returns anything but null; M_openConfiguration then makes the folder
 * and loads the file, setters change only the in-memory properties, and M_saveConfiguration writes
 * them all back. The language folder and zoom factor answer the base configuration interface.
 */
package com.daldavia.textcrypt.application.configuration;

import com.daldavia.applications.common.configuration.application.BaseApplicationConfigurationInterface;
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
 * The program's configuration, kept as a properties file in its own folder under the user's home:
 * ${user.home}/.sampleuser.apps/(application name)/v1.0.
 */
public class ApplicationConfiguration implements BaseApplicationConfigurationInterface {
    protected static final String CONFIGURATION_MAIN_FOLDER = ".sampleuser.apps";
    protected static final String APPLICATION_GROUP = "v1.0";
    protected static final String LANGUAGE = "EN";
    protected static final String CONF_LICENSES_HAVE_BEEN_ACCEPTED = "licensesHaveBeenAccepted";

    /**
     * Set by create; a later call to create replaces it, and changes made on the old instance are
     * lost unless they were saved.
     */
    protected static ApplicationConfiguration _instance = null;

    protected String _applicationName = null;
    protected Properties _properties = new Properties();

    protected ApplicationConfiguration(String applicationName) {
        _applicationName = applicationName;
    }

    public static void create(String applicationName) {
        _instance = new ApplicationConfiguration(applicationName);
    }

    public static ApplicationConfiguration instance() {
        return( _instance );
    }

    /** The program's own configuration folder. */
    public String getConfigurationFolder() {
        // For a home of /home/u and the name TextCrypt this gives
        // /home/u/.sampleuser.apps/TextCrypt/v1.0, passed through
        // FileFunctions.convertFolderSeparator.
        return( FileFunctions.convertFolderSeparator( System.getProperty("user.home") + "/" +
                    CONFIGURATION_MAIN_FOLDER + "/" + _applicationName + "/" + APPLICATION_GROUP ) );
    }

    protected File getConfigurationFile() {
        return( new File( getConfigurationFolder(), _applicationName + ".properties" ) );
    }

    /**
     * Creates the folder if it is missing and reads the file if there is one.
     */
    public void M_openConfiguration() throws ConfigurationException {
        File folder = new File( getConfigurationFolder() );
        if( !folder.isDirectory() && !folder.mkdirs() )
            throw( new ConfigurationException( "Could not create the configuration folder " + folder + "." ) );

        File file = getConfigurationFile();
        // Starts from empty properties on each open, so a missing file yields defaults, such as an
        // unaccepted licence, and nothing from an earlier load stays.
        _properties = new Properties();
        if( file.isFile() ) {
            try( InputStream is = new FileInputStream( file ) ) {
                _properties.load( is );
            } catch( IOException ex ) {
                throw( new ConfigurationException( "Could not read the configuration file " + file + ".", ex ) );
            }
        }
    }

    public void M_saveConfiguration() throws ConfigurationException {
        File file = getConfigurationFile();
        // If the folder still cannot be made, opening the stream below fails with an IOException,
        // which is reported as a ConfigurationException.
        file.getParentFile().mkdirs();
        try( OutputStream os = new FileOutputStream( file ) ) {
            // store rewrites the whole file with every property, with the application name in its
            // header comment.
            _properties.store( os, _applicationName + " configuration" );
        } catch( IOException ex ) {
            throw( new ConfigurationException( "Could not write the configuration file " + file + ".", ex ) );
        }
    }

    public String getDefaultLanguageConfigurationFolder(String language) {
        // For example (configuration folder)/language/EN for the default language.
        return( FileFunctions.convertFolderSeparator( getConfigurationFolder() + "/language/" + language ) );
    }

    @Override
    public String getDefaultLanguageBaseConfigurationFolder() {
        return( getDefaultLanguageConfigurationFolder( LANGUAGE ) );
    }

    @Override
    public double getZoomFactor() {
        // TextCrypt has no zoom.
        return( 1.0 );
    }

    public boolean getLicensesHaveBeenAccepted() {
        // parseBoolean gives true only for the text true in any letter case; a missing or other
        // value counts as not accepted.
        return( Boolean.parseBoolean( _properties.getProperty( CONF_LICENSES_HAVE_BEEN_ACCEPTED, "false" ) ) );
    }

    public void setLicensesHaveBeenAccepted(boolean accepted) {
        _properties.setProperty( CONF_LICENSES_HAVE_BEEN_ACCEPTED, String.valueOf( accepted ) );
    }
}
