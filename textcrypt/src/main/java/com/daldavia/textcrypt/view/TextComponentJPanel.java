/*
 * Shows editable text in a text pane inside a scroll pane and reports every edit to the
 * controller. Each insert, remove or attribute change in the pane's document calls the
 * controller's text-modified method. The panel uses absolute positioning, and it provides a resize
 * map marking the scroll pane to grow in width and height. It also offers text access and
 * printing.
 */
package com.daldavia.textcrypt.view;

import com.daldavia.textcrypt.controller.TextcryptController;
import com.daldavia.applications.common.components.resizecomp.MapResizeRelocateComponentItem;

import java.awt.print.PrinterException;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextComponentJPanel extends JPanel {
        protected MapResizeRelocateComponentItem _mapRRCI = null;
	
	private JScrollPane jScrollPane1;
        private JTextPane jTextPane1;

        TextcryptController _controller = null;

	/**
	 * initComponents must run first, because createResizeRelocateInfo and the listener both use
	 * components it creates.
	 */
	public TextComponentJPanel( TextcryptController controller ) {
                _controller = controller;

		initComponents();

                _mapRRCI = createResizeRelocateInfo();

                // setText also replaces the document's content and so fires these events, which
                // means loading text programmatically also marks the text as modified.
                jTextPane1.getDocument().addDocumentListener( new DocumentListener() {

                    @Override
                    public void removeUpdate(DocumentEvent e) {
                        _controller.textCrypt_setTextModified();
                    }

                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        _controller.textCrypt_setTextModified();
                    }

                    @Override
                    public void changedUpdate(DocumentEvent e) {
                        _controller.textCrypt_setTextModified();
                    }
                });
	}

    public void setText( String text )
    {
        jTextPane1.setText( text );
    }

    public String getText() {
        return( jTextPane1.getText() );
    }

        private void initComponents() {

            jScrollPane1 = new javax.swing.JScrollPane();
            jTextPane1 = new javax.swing.JTextPane();

            setMinimumSize(new java.awt.Dimension(665, 170));
            setPreferredSize(new java.awt.Dimension(685, 180));
            // With no layout manager, the scroll pane gets its size only from the setBounds call
            // below.
            setLayout(null);

            jScrollPane1.setPreferredSize(new java.awt.Dimension(685, 180));
            jScrollPane1.setViewportView(jTextPane1);

            add(jScrollPane1);
            jScrollPane1.setBounds(0, 0, 685, 180);
        }

    public MapResizeRelocateComponentItem getResizeRelocateInfo()
    {
		// The constructor already fills the map, so this usually returns the cached one; building
		// it here covers a null field.
		if( _mapRRCI == null )
			_mapRRCI = createResizeRelocateInfo();

		return( _mapRRCI );
	}

	protected MapResizeRelocateComponentItem createResizeRelocateInfo()
    {
		MapResizeRelocateComponentItem mapRRCI = new MapResizeRelocateComponentItem();

		try {
			// NO MODE TOCAR NADA!!
			mapRRCI.putResizeRelocateComponentItem(jScrollPane1, MapResizeRelocateComponentItem.RESIZE_X | MapResizeRelocateComponentItem.RESIZE_Y);
		}
		catch( Throwable th ) { th.printStackTrace(); }

		return( mapRRCI );
	}

    public void print() throws PrinterException
    {
        // Delegates to the text pane's own printing and lets a PrinterException propagate to the
        // caller.
        jTextPane1.print();
    }
}
