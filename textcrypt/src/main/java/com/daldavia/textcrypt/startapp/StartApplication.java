/*
 * Drives the program's startup as a chain of steps. Each step is scheduled by a GenericWaitWorker,
 * which sleeps for a set number of milliseconds and then, in done(), calls the step named by its
 * step constant. The order is: set the look and feel, open the configuration, import, check
 * licenses, accept licenses (only when they were not yet accepted), create the main window, then
 * show it. The steps share the OpenConfiguration held in _oc and the frame in _mainWindow. Any
 * Throwable in a step, or a set _exceptionThrown flag, ends the process with status 1.
 */
package com.daldavia.textcrypt.startapp;

import com.daldavia.general.desktop.dialogs.implementation.DesktopDialogsWrapper;
import com.daldavia.general.desktop.view.ToolTipLookAndFeel;
import com.daldavia.general.desktop.workers.GenericSwingWorker;
import com.daldavia.generic.workers.GenericWorkerResult;
import com.daldavia.textcrypt.application.LicenseJDialog;
import com.daldavia.textcrypt.application.TextCryptJFrame;
import com.daldavia.textcrypt.application.configuration.ApplicationConfiguration;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class StartApplication {
	/**
	 * Consecutive values 1 to 5, each naming the step a GenericWaitWorker runs after its wait;
	 * done() switches on them, so they must stay distinct.
	 */
	protected static final int WATING_FOR_IMPORT_CONFIGURATION = 1;
	protected static final int WATING_FOR_CHECK_LICENSES = WATING_FOR_IMPORT_CONFIGURATION + 1;
	protected static final int WATING_FOR_ACCEPT_LICENSES = WATING_FOR_CHECK_LICENSES + 1;
	protected static final int WATING_FOR_CREATE_MAIN_WINDOW = WATING_FOR_ACCEPT_LICENSES + 1;
	protected static final int WATING_FOR_SHOW_MAIN_WINDOW = WATING_FOR_CREATE_MAIN_WINDOW + 1;

	/**
	 * Checked first by every step method, which exits with status 1 when it is true.
	 */
	protected boolean _exceptionThrown = false;
	protected OpenConfiguration _oc = null;

	/**
	 * Divisor used by getProgress; it starts at -1.
	 */
	protected int _totalNumberOfStepsToStart = -1;
	protected int _numberOfStepsCompleted = 0;
	protected TextCryptJFrame _mainWindow = null;

	public StartApplication() {
	}

	public void startApplication()
	{
		try {
			// Set before any window or dialog is created, so every later component uses it; a
			// failure is only logged and startup continues.
			UIManager.setLookAndFeel( new ToolTipLookAndFeel() );
		} catch (UnsupportedLookAndFeelException ex) {
			Logger.getLogger(TextCryptJFrame.class.getName()).log(Level.SEVERE, null, ex);
		}

        openConfigurationAndShowSplash();
	}

	protected void openConfigurationAndShowSplash()
	{
		try {
			// Opening the configuration happens here; if it fails, the process exits before any
			// worker is scheduled.
			_oc = new OpenConfiguration();

			GenericWaitWorker gww = new GenericWaitWorker( 500, WATING_FOR_IMPORT_CONFIGURATION );
			gww.execute();
		} catch( Throwable th ) {
			th.printStackTrace();
			System.exit( 1 );
		}
	}

	protected void importConfiguration()
	{
		if( _exceptionThrown )
			System.exit( 1 );

		try {
			// A step is counted only when the import reports that it did something.
			if( _oc.importConfigurationIfNecessary() )
				incrementStepsCompleted();
			
			GenericWaitWorker gww = new GenericWaitWorker( 150, WATING_FOR_CHECK_LICENSES );
			gww.execute();
		} catch( Throwable th ) {
			th.printStackTrace();
			System.exit( 1 );
		}
	}
	
	protected void checkLicenses()
	{
		if( _exceptionThrown )
			System.exit( 1 );

		try {
			// When the licenses are not yet accepted, the chain goes through acceptLicenses;
			// otherwise it skips straight to creating the main window.
			if( !ApplicationConfiguration.instance().getLicensesHaveBeenAccepted() ) {
				/* wait here until he accepts the licenses. Meanwhile, don't append anything to the queue */
				GenericWaitWorker gww = new GenericWaitWorker( 100, WATING_FOR_ACCEPT_LICENSES );
				gww.execute();
			} else {
				GenericWaitWorker gww = new GenericWaitWorker( 100, WATING_FOR_CREATE_MAIN_WINDOW );
				gww.execute();
			}
		} catch( Throwable th ) {
			th.printStackTrace();
			System.exit( 1 );
		}
	}
	
	protected void acceptLicenses()
	{
		if( _exceptionThrown )
			System.exit( 1 );

		try {
			LicenseJDialog licenseJDialog = new LicenseJDialog( (JDialog) null, ApplicationConfiguration.instance() );
			// The dialog's answer is read as soon as setVisible returns.
			licenseJDialog.setVisible( true );

			// Declining erases the whole configuration folder before exiting, so no settings from
			// this run remain.
			if( !licenseJDialog.getLicensesHaveBeenAcceptedAndWeHaveToStart() ) {
				_oc.eraseConfiguration();
				System.exit( 1 );
			}
			
			// The configuration is saved only after acceptance, and before the dialog is released.
			ApplicationConfiguration.instance().M_saveConfiguration();

			licenseJDialog.closeAndReleaseWindow();

			incrementStepsCompleted();

			GenericWaitWorker gww = new GenericWaitWorker( 100, WATING_FOR_CREATE_MAIN_WINDOW );
			gww.execute();
		} catch( Throwable th ) {
			th.printStackTrace();
			System.exit( 1 );
		}
	}

	protected void createMainWindow() {
		if( _exceptionThrown )
			System.exit( 1 );

		try {
			// The frame is built here but shown in a separate step 500 ms later, so showMainWindow
			// depends on this step having stored it.
			_mainWindow = new TextCryptJFrame();
			incrementStepsCompleted();

			GenericWaitWorker gww = new GenericWaitWorker( 500, WATING_FOR_SHOW_MAIN_WINDOW );
			gww.execute();
		} catch( Throwable th ) {
			th.printStackTrace();
			// Only this step shows an error dialog before exiting; the other steps just print the
			// stack trace.
			DesktopDialogsWrapper.instance().showMessageDialog( null, "Problem launching the application", "ERROR", JOptionPane.ERROR_MESSAGE );
			System.exit( 1 );
		}
	}

	protected void showMainWindow() {
		if( _exceptionThrown )
			System.exit( 1 );

		try {
			_mainWindow.setVisible( true );
		} catch( Throwable th ) {
			th.printStackTrace();
			System.exit( 1 );
		}
	}

	protected int getTotalNumberOfSteps()
	{
		// Starts at 2 and adds one for a pending import and one for unaccepted licenses; for
		// example, with no import and unaccepted licenses the total is 3.
		int totalNumberOfSteps = 2;

		if( _oc.getHasToImport() )
			totalNumberOfSteps++;

		if( !ApplicationConfiguration.instance().getLicensesHaveBeenAccepted() )
			totalNumberOfSteps++;

		return( totalNumberOfSteps );
	}

	protected int getProgress( int numberOfCompletedSteps )
	{
		// Multiplying before dividing keeps integer precision: 2 of 3 steps gives 200 / 3 = 66,
		// whereas 2 / 3 * 100 would give 0.
		return( 100 * numberOfCompletedSteps / _totalNumberOfStepsToStart );
	}

	protected void incrementStepsCompleted()
	{
	}

	/**
	 * Listens to its own property changes. A step-completed event fired by newStepCompleted
	 * reaches the outer incrementStepsCompleted, while label and activity events are received and
	 * ignored.
	 */
	protected abstract class StartAppBaseWorker
									extends GenericSwingWorker
									implements PropertyChangeListener
	{
		public static final String NEW_ACTION_LABEL_PROPERTY_NAME = "newactionlabel";
		public static final String NEW_ACTION_STRING_PROPERTY_NAME = "newactionstring";
		public static final String NEW_STEP_COMPLETED_PROPERTY_NAME = "newstepcompleted";

		protected StartAppBaseWorker(Component parent) {
			super(parent);
			addPropertyChangeListener( this );
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if( NEW_ACTION_LABEL_PROPERTY_NAME.equals( evt.getPropertyName() ) ) {
			} else if( NEW_ACTION_STRING_PROPERTY_NAME.equals( evt.getPropertyName() ) ) {
			} else if( NEW_STEP_COMPLETED_PROPERTY_NAME.equals( evt.getPropertyName() ) ) {
				incrementStepsCompleted();
			}
		}

		public void newStepCompleted()
		{
			firePropertyChange( NEW_STEP_COMPLETED_PROPERTY_NAME, null, null );
		}

		public void setCurrentActivityFromLabel( String label )
		{
			firePropertyChange( NEW_ACTION_LABEL_PROPERTY_NAME, null, label );
		}
		
		public void setCurrentActivity( String currentActivityString )
		{
			firePropertyChange( NEW_ACTION_STRING_PROPERTY_NAME, null, currentActivityString );
		}
	}

	/**
	 * A worker that only waits and then continues the startup chain; it is created with no parent
	 * component.
	 */
	protected class GenericWaitWorker
									extends StartAppBaseWorker
	{
		int _millisecondsToWait = -1;
		int _nextStep = -1;

		protected GenericWaitWorker( int millisecondsToWait, int nextStep ) {
			super(null);
			_millisecondsToWait = millisecondsToWait;
			_nextStep = nextStep;
		}

		@Override
		protected GenericWorkerResult doInBackground() throws Exception
		{
			try {
				// The wait runs in doInBackground rather than in done(); an interrupted sleep is
				// printed, and the chain still continues.
				Thread.sleep( _millisecondsToWait );
			} catch( Throwable th ) {
				th.printStackTrace();
			}

			return( null );
		}

		@Override
		protected void done()
		{
			// A value that matches no case runs nothing, which ends the startup chain.
			switch( _nextStep ) {
			case WATING_FOR_IMPORT_CONFIGURATION:
				importConfiguration();
				break;

			case WATING_FOR_CHECK_LICENSES:
				checkLicenses();
				break;

			case WATING_FOR_ACCEPT_LICENSES:
				acceptLicenses();
				break;

			case WATING_FOR_CREATE_MAIN_WINDOW:
				createMainWindow();
				break;

			case WATING_FOR_SHOW_MAIN_WINDOW:
				showMainWindow();
				break;
			}
		}
	}
}
