/*
 * Shows the license text in a modal, read-only, word-wrapped text area with a Close button. The
 * constructor reads the text once from a classpath resource through readLicense, which turns a
 * missing resource or a read error into the text shown instead of failing.
 */
package com.daldavia.applications.morphing;

import com.daldavia.applications.common.components.internationalization.window.InternationalizationInitializationEndCallback;
import com.daldavia.applications.common.components.internationalization.window.InternationalizedJDialog;
import com.daldavia.applications.morphing.configuration.ApplicationConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal dialog showing the licence text shipped with the program (LICENSE_RESOURCE).
 */
public class LicenseJDialog extends InternationalizedJDialog
{
  public static final String LICENSE_RESOURCE = "com/daldavia/applications/morphing/resources/license/License.txt";

  /**
   * @param acceptanceAsked true when the licence is shown to be accepted at start; this program
   *                        only shows it (Help > License), so no answer is kept.
   */
  public LicenseJDialog(JFrame parent, ApplicationConfiguration conf,
                        Consumer<InternationalizationInitializationEndCallback> initializationEndCallback,
                        boolean acceptanceAsked)
  {
    super(parent, true, initializationEndCallback);
    setTitle("License");
    // readLicense never throws, so the dialog is built even when the resource cannot be read.
    JTextArea text = new JTextArea(readLicense());
    text.setEditable(false);
    text.setLineWrap(true);
    text.setWrapStyleWord(true);
    JScrollPane scroll = new JScrollPane(text);
    // The fixed preferred size stops a long license from sizing the dialog to its full text; pack
    // then uses this size.
    scroll.setPreferredSize(new Dimension(520, 360));
    JButton close = new JButton("Close");
    close.addActionListener(e -> setVisible(false));
    JPanel buttons = new JPanel();
    buttons.add(close);
    getContentPane().add(scroll, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    pack();
    setLocationRelativeTo(parent);
    initializationEnded();
  }

  protected String readLicense()
  {
    // The class loader resolves the path from the classpath root, so the name has no leading
    // slash. Try-with-resources closes the stream.
    try (InputStream is = getClass().getClassLoader().getResourceAsStream(LICENSE_RESOURCE)) {
      // The bytes are decoded as UTF-8. A null stream means the resource is absent and yields a
      // message naming the path.
      return (is == null) ? "License text not found: " + LICENSE_RESOURCE :
                            new String(is.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException ex) {
      return ex.toString();
    }
  }
}
