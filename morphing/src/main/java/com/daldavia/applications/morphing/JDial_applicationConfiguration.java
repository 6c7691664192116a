/*
 * Lets the user edit four configuration values in a grid of labels and fields: language, zoom
 * factor, thread count and face-detection service URL. The constructor lays out the fields and
 * buttons, loads the current values through initValues, packs, and then signals that
 * initialisation has ended. OK writes the values through M_applyChanges and sets the OK flag only
 * if that succeeds. Cancel and a failed apply both leave the flag false, and callers read it
 * through M_getUserHasPressedOK.
 */
package com.daldavia.applications.morphing;

import com.daldavia.applications.common.components.internationalization.window.InternationalizationInitializationEndCallback;
import com.daldavia.applications.common.components.internationalization.window.InternationalizedJDialog;
import com.daldavia.applications.common.components.internationalization.window.InternationalizedJFrame;
import com.daldavia.applications.morphing.configuration.ApplicationConfiguration;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Edits what the configuration holds that a user sets: language, zoom, number of threads and the
 * face-detection service URL. OK applies the changes (language and zoom at once to the owner window).
 */
public class JDial_applicationConfiguration extends InternationalizedJDialog
{
  /**
   * The combo boxes offer only these values. A stored language or zoom outside them cannot be
   * selected: setSelectedItem on a non-editable combo then leaves the first entry (EN, 0.75)
   * selected.
   */
  protected static final String[] LANGUAGES = { "EN", "ES", "CAT" };
  protected static final Double[] ZOOM_FACTORS = { 0.75, 1.0, 1.25, 1.5, 2.0 };

  protected JComboBox<String> jCB_language = new JComboBox<>(LANGUAGES);
  protected JComboBox<Double> jCB_zoom = new JComboBox<>(ZOOM_FACTORS);
  /**
   * The spinner starts at 1 and steps by 1 between 1 and 256. Its values are Integers, which the
   * cast in M_applyChanges relies on.
   */
  protected JSpinner jS_numThreads = new JSpinner(new SpinnerNumberModel(1, 1, 256, 1));
  protected JTextField jTF_faceDetectionUrl = new JTextField(30);

  protected boolean _userHasPressedOK = false;

  public JDial_applicationConfiguration(JFrame parent, boolean modal,
                                        Consumer<InternationalizationInitializationEndCallback> initializationEndCallback)
  {
    super(parent, modal, initializationEndCallback);
    setTitle("Application configuration");

    // Zero rows with two columns makes the grid grow by one row per addField call, with the label
    // on the left and the field on the right.
    JPanel fields = new JPanel(new GridLayout(0, 2, 8, 8));
    fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    addField(fields, "Language", jCB_language);
    addField(fields, "Zoom", jCB_zoom);
    addField(fields, "Number of threads", jS_numThreads);
    addField(fields, "Face detection service URL", jTF_faceDetectionUrl);

    JButton ok = new JButton("OK");
    ok.addActionListener(e -> okPressed());
    JButton cancel = new JButton("Cancel");
    cancel.addActionListener(e -> setVisible(false));
    JPanel buttons = new JPanel();
    buttons.add(ok);
    buttons.add(cancel);

    getContentPane().add(fields, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    initValues();
    pack();
    setLocationRelativeTo(parent);
    initializationEnded();
  }

  protected void addField(JPanel panel, String label, java.awt.Component field)
  {
    panel.add(new JLabel(label));
    panel.add(field);
  }

  protected ApplicationConfiguration getAppliConf()
  {
    return ApplicationConfiguration.instance();
  }

  protected void initValues()
  {
    jCB_language.setSelectedItem(getAppliConf().getLanguage());
    jCB_zoom.setSelectedItem(getAppliConf().getZoomFactor());
    jS_numThreads.setValue(getAppliConf().getNumThreads());
    jTF_faceDetectionUrl.setText(getAppliConf().getUrlForFaceDetectionQuery());
  }

  protected void okPressed()
  {
    try {
      // If this throws, the dialog stays open with the message shown and the OK flag stays false.
      // The thread count and URL written before the failing step stay written.
      M_applyChanges();
      _userHasPressedOK = true;
      setVisible(false);
    }
    catch (Exception ex) {
      JOptionPane.showMessageDialog(this, ex.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Writes the values into the configuration; the owner window takes the language and the zoom.
   */
  protected void M_applyChanges() throws Exception
  {
    String language = (String) jCB_language.getSelectedItem();
    double zoom = (Double) jCB_zoom.getSelectedItem();
    getAppliConf().setNumThreads((Integer) jS_numThreads.getValue());
    getAppliConf().setUrlForFaceDetectionQuery(jTF_faceDetectionUrl.getText().trim());
    if (getOwner() instanceof InternationalizedJFrame) {
      InternationalizedJFrame<?> owner = (InternationalizedJFrame<?>) getOwner();
      // Both checks compare with the stored value before any change, so the owner is asked to
      // switch only when the choice really differs.
      if (!language.equals(getAppliConf().getLanguage()))
        owner.changeLanguage(language);
      if (zoom != getAppliConf().getZoomFactor())
        owner.changeZoomFactor(zoom);
    }
    else {
      // Without an internationalized owner window the values are only stored, and no window is
      // updated.
      getAppliConf().setLanguage(language);
      getAppliConf().setZoomFactor(zoom);
    }
  }

  public boolean M_getUserHasPressedOK()
  {
    return _userHasPressedOK;
  }
}
