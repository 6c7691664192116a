/*
 * Builds the editor's About box by handing the generic About dialog its title, an HTML body with
 * the program name and the configured version, and the factory of the component shown with it.
 */
package com.daldavia.applications.morphing;

import com.daldavia.applications.common.components.internationalization.window.InternationalizationInitializationEndCallback;
import com.daldavia.applications.morphing.configuration.ApplicationConfiguration;
import com.daldavia.general.desktop.view.about.GenericAboutJDialog;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * About box of the morphing project editor.
 */
public class AboutJDialog extends GenericAboutJDialog
{
  public AboutJDialog(JFrame parent, boolean modal,
                      Consumer<InternationalizationInitializationEndCallback> initializationEndCallback,
                      Supplier<? extends JComponent> animationFactory)
  {
    // Reads the version when the dialog is built, so ApplicationConfiguration.create must have run
    // first, or instance() is still null here.
    super(parent, modal, initializationEndCallback, animationFactory, "About",
          "<html><center><b>Morphing effect project editor</b><br>version " +
          ApplicationConfiguration.instance().getApplicationVersion() + "</center></html>");
  }
}
