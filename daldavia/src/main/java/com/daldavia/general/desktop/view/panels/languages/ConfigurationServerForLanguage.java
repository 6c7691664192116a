/*
 * Declares two callbacks, each receiving a language string from its caller.
 */
package com.daldavia.general.desktop.view.panels.languages;

public interface ConfigurationServerForLanguage {
    void localChangeLanguage( String lang );
    void addLanguageActionPerformed( String lang );
}
