/*
 * Opens the program's configuration at startup and offers helpers for importing and erasing it.
 * The constructor creates and loads the ApplicationConfiguration singleton, registers English as
 * the only basic and bundled language, and builds the desktop helper instance from that
 * configuration. It then caches whether an import is needed. StartApplication reads that flag and
 * later calls importConfigurationIfNecessary or eraseConfiguration on the same instance. Path
 * helpers resolve folders under the user's home directory and copy an older configuration folder
 * into a new one.
 */
package com.daldavia.textcrypt.startapp;

import com.daldavia.general.GenericFileFunctions;
import com.daldavia.general.desktop.dialogs.implementation.StaticDesktopDialogsWrapper;
import com.daldavia.general.desktop.files.FileFunctions;
import com.daldavia.general.desktop.generic.DesktopGenericFunctions;
import com.daldavia.general.exceptions.ConfigurationException;
import com.daldavia.generic.languages.ObtainAvailableLanguages_base;
import com.daldavia.textcrypt.application.Main;
import com.daldavia.textcrypt.application.configuration.ApplicationConfiguration;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

public class OpenConfiguration {
	/**
	 * Relative to the user's home folder, with its separators converted to the platform's;
	 * getFolderName turns such a relative path into a full one.
	 */
	protected static final String MAIN_APP_CONF_FOLDER = FileFunctions.convertFolderSeparator(".sampleuser.apps/ChessPDFBrowser/v1.0");
	protected static final String HOME_FOLDER = System.getProperty("user.home");

	protected Component _parent = null;

	protected boolean _createdEncryptingConfigurations = false;

	protected boolean _hasToImport = false;
	
	/**
	 * A configuration error thrown by openBasicConfiguration leaves the constructor, so no
	 * instance exists and the import flag is never computed.
	 */
	public OpenConfiguration() throws ConfigurationException
	{
		openBasicConfiguration();
		_hasToImport = hasToImport();
	}

	public void setParent( Component parent )
	{
		_parent = parent;
	}
	
	public boolean getHasToImport()
	{
		return( _hasToImport );
	}
	
	/**
	 * Evaluated once by the constructor and cached in _hasToImport; it returns false, so
	 * getHasToImport reports false.
	 */
	protected final boolean hasToImport()
	{
		boolean out = false;
		
		return( out );
	}
		
	/**
	 * Runs the openOtherConfiguration hook and reports false, so
	 * StartApplication.importConfiguration does not count an extra step.
	 */
	public boolean importConfigurationIfNecessary() throws ConfigurationException, IOException
	{
		boolean out = false;
		
		openOtherConfiguration();
		
		return( out );
	}
	
	public void eraseConfiguration() throws IOException
	{
		// Removes this program's own configuration folder (the one ApplicationConfiguration uses), so
		// every saved setting goes with it.
		GenericFileFunctions.eraseDirCompletely( ApplicationConfiguration.instance().getConfigurationFolder() );
	}
	
	/**
	 * With a home of "/home/u" and "a/b" this yields "/home/u", the separator, then "a/b".
	 */
	protected String getFolderName( String folderNameFromHome )
	{
		return( HOME_FOLDER + FileFunctions.DIR_SEPARATOR + folderNameFromHome );
	}

	/**
	 * Acts only when newDir is not yet a directory: it copies an existing oldDir, calls
	 * eraseRecursive on the copy with the license file's name and returns true, or else creates
	 * newDir with its parents. It returns false whenever nothing was copied.
	 */
	protected boolean createOrCopyMainFolder( String oldDir, String newDir ) throws IOException
	{
		boolean imported = false;
		
		if( !FileFunctions.isDirectory( newDir ) ) {
			if( FileFunctions.isDirectory( oldDir ) ) {
				FileFunctions.copyDirectoryRecursive( oldDir, newDir );
				imported = true;
				FileFunctions.eraseRecursive( newDir, "Application.License.rtf" );
			} else {
				new File( newDir ).mkdirs();
			}
		}

		return( imported );
	}
	
	public final void openBasicConfiguration() throws ConfigurationException
	{
		try {
			// The singleton must be created here before any instance() call, because every line
			// below reads it.
			ApplicationConfiguration.create( Main.getApplicationName() );
			ApplicationConfiguration.instance().M_openConfiguration();

			String[] basicLanguages = new String[] { "EN" };
			String[] availableLanguagesInJar = new String[] { "EN" };
			// English is both the basic language and the only one packaged with the application;
			// the folder comes from the configuration's default language folder for an empty name.
			ObtainAvailableLanguages_base.create( basicLanguages, availableLanguagesInJar, ApplicationConfiguration.instance().getDefaultLanguageConfigurationFolder( "" ) );

			DesktopGenericFunctions.createInstance( ApplicationConfiguration.instance() );
		} catch( ConfigurationException ce ) {
			ce.printStackTrace();
			StaticDesktopDialogsWrapper.showMessageDialog( null, ce.getMessage() + " Exiting from application", "Configuration error", JOptionPane.ERROR_MESSAGE, null );
			throw( ce );
		}
	}

	/**
	 * An empty hook that importConfigurationIfNecessary calls; it is public and not final, so a
	 * subclass can override it.
	 */
	public void openOtherConfiguration()
			throws ConfigurationException {
	}

}
