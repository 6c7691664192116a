/*
 * Builds an about dialog with an optional animation component in the centre, an HTML description
 * label under it and a single close button at the bottom. The constructor lays everything out,
 * sizes the window and places it over its owner, and only then reports that initialization has
 * ended.
 */
package com.daldavia.general.desktop.view.about;

import com.daldavia.applications.common.components.internationalization.window.InternationalizationInitializationEndCallback;
import com.daldavia.applications.common.components.internationalization.window.InternationalizedJDialog;

import java.awt.BorderLayout;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * About box: the animation made by the factory above the program's description and a close button.
 */
public class GenericAboutJDialog extends InternationalizedJDialog {

    public GenericAboutJDialog(JFrame owner, boolean modal,
                               Consumer<InternationalizationInitializationEndCallback> initializationEndCallback,
                               Supplier<? extends JComponent> animationFactory, String title, String htmlDescription) {
        super(owner, modal, initializationEndCallback);
        setTitle(title);
        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // The factory may be null or return null; either way the dialog shows only the
        // description.
        JComponent animation = (animationFactory == null) ? null : animationFactory.get();
        if(animation != null)
            content.add(animation, BorderLayout.CENTER);
        // JLabel renders the text as HTML when it starts with <html>, centred in the label.
        content.add(new JLabel(htmlDescription, SwingConstants.CENTER), BorderLayout.SOUTH);
        JButton close = new JButton("Close");
        // The close button hands over to the inherited formWindowClosing with true, so closing
        // follows the base dialog's handling.
        close.addActionListener(e -> formWindowClosing(true));
        JPanel buttons = new JPanel();
        buttons.add(close);
        getContentPane().add(content, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // pack sizes the window to its content before setLocationRelativeTo centres it over owner,
        // so the centring uses the final size.
        pack();
        setLocationRelativeTo(owner);
        // Reported last, once the content and placement are complete.
        initializationEnded();
    }
}
