package com.daldavia.textcrypt.application;

import com.daldavia.textcrypt.startapp.StartApplication;

import javax.swing.SwingUtilities;

/**
 * Entry point of TextCrypt: the start-up chain runs on the event thread.
 */
public class Main {
    protected static final String APPLICATION_NAME = "TextCrypt";

    public static String getApplicationName() {
        return( APPLICATION_NAME );
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new StartApplication().startApplication());
    }
}
