/*
 * A Swing panel gathers a file name, a password typed twice and a strength from 1 to 256. It sends
 * chooser, Open and Save clicks to the controller and shows the progress of a running operation.
 * Both password fields are compared on each key release and focus loss, and turn red when they
 * differ and black when they match. As the UpdatingProgress receiver, the panel needs
 * up_childStarts to record a start time before any progress update reads it. The Cancel button
 * only raises a flag on the OperationCancellation passed to setOperationCancellation.
 */
package com.daldavia.textcrypt.view;

import com.daldavia.applications.common.configuration.application.BaseApplicationConfigurationInterface;
import com.daldavia.general.StringFunctions;
import com.daldavia.general.progress.OperationCancellation;
import com.daldavia.general.progress.UpdatingProgress;
import com.daldavia.textcrypt.controller.TextcryptController;
import com.daldavia.applications.common.components.resizecomp.MapResizeRelocateComponentItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TextInfoJPanel extends JPanel implements UpdatingProgress {
    BaseApplicationConfigurationInterface _appliConf = null;
    protected MapResizeRelocateComponentItem _mapRRCI = null;
    /**
     * Stays null until setOperationCancellation is called. While it is null, Cancel does nothing
     * and up_getOperationCancellation returns null.
     */
    OperationCancellation _operationCancellation = null;
    /**
     * Set by up_childStarts and read by every M_setProgressValue call to compute the elapsed time.
     */
    Date a_beginningOfOperation = null;

    /**
     * Receives the chooser, Open and Save requests from the buttons.
     */
    TextcryptController _controller = null;

    /** Creates new form TextInfoJPanel */
    public TextInfoJPanel(BaseApplicationConfigurationInterface conf, TextcryptController controller) {
        _appliConf = conf;
        _controller = controller;
        initComponents();
        // Must run after initComponents, because it registers jtf_fileName and jButton1, which do
        // not exist before that call.
        _mapRRCI = createResizeRelocateInfo();
    }

    public String getFileName() {
        return(jtf_fileName.getText());
    }

    public void setFileName( String fileName ) {
        // A null name leaves the current text in place, so a null result from the controller's
        // chooser keeps the earlier file name.
        if( fileName != null )
            jtf_fileName.setText(fileName);
    }

    public void setOperationCancellation( OperationCancellation oc ) {
        _operationCancellation = oc;
    }

    public int getStrength() {
        // Lies between 1 and 256, the bounds set in initComponents.
        return( jSlider1.getValue() );
    }

    public void setStrength( int strength ) {
        // JSlider clamps values outside 1..256 to the nearer bound. A real change fires
        // stateChanged, which also refreshes the value label.
        jSlider1.setValue(strength);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        jtf_fileName = new JTextField();
        jLabel2 = new JLabel();
        jPasswordField1 = new JPasswordField();
        jLabel3 = new JLabel();
        jPasswordField2 = new JPasswordField();
        jButton1 = new JButton();
        jProgressBar1 = new JProgressBar();
        jb_cancel = new JButton();
        jB_open = new JButton();
        jB_save = new JButton();
        jl_elapsedTime = new JLabel();
        jSlider1 = new JSlider();
        jLabel4 = new JLabel();
        jL_strengthValue = new JLabel();

        setMinimumSize(new Dimension(685, 165));
        setPreferredSize(new Dimension(685, 165));
        // With no layout manager every child needs explicit bounds. Width changes are handled
        // through the resize map instead.
        setLayout(null);

        jLabel1.setText("File :");
        jLabel1.setName("jl_file");
        add(jLabel1);
        jLabel1.setBounds(10, 10, 80, 20);

        jtf_fileName.setName("");
        add(jtf_fileName);
        jtf_fileName.setBounds(90, 10, 560, 20);

        jLabel2.setText("Password :");
        jLabel2.setName("jf_password");
        add(jLabel2);
        jLabel2.setBounds(10, 40, 180, 20);

        jPasswordField1.setName("");
        // Focus loss and key release both rerun the comparison, so the colour follows each edit in
        // either field.
        jPasswordField1.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                jPasswordField1FocusLost(evt);
            }
        });
        jPasswordField1.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                jPasswordField1KeyReleased(evt);
            }
        });
        add(jPasswordField1);
        jPasswordField1.setBounds(190, 40, 460, 20);

        jLabel3.setText("Repeat Password :");
        jLabel3.setName("jl_repeatPassword");
        add(jLabel3);
        jLabel3.setBounds(10, 70, 180, 20);

        jPasswordField2.setName("");
        jPasswordField2.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent evt) {
                jPasswordField2FocusLost(evt);
            }
        });
        jPasswordField2.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                jPasswordField2KeyReleased(evt);
            }
        });
        add(jPasswordField2);
        jPasswordField2.setBounds(190, 70, 460, 20);

        jButton1.setText("...");
        jButton1.setMinimumSize(new Dimension(20, 20));
        jButton1.setName("jb_chooseFile");
        jButton1.setPreferredSize(new Dimension(20, 20));
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        add(jButton1);
        jButton1.setBounds(660, 10, 20, 20);

        // The red line border and painted percentage string make progress visible next to the
        // elapsed-time label.
        jProgressBar1.setBorder(BorderFactory.createLineBorder(new Color(255, 0, 0)));
        jProgressBar1.setName("jpb_progress");
        jProgressBar1.setStringPainted(true);
        add(jProgressBar1);
        jProgressBar1.setBounds(340, 130, 330, 20);

        jb_cancel.setText("Cancel");
        jb_cancel.setName("jb_cancel");
        jb_cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jb_cancelActionPerformed(evt);
            }
        });
        add(jb_cancel);
        jb_cancel.setBounds(100, 130, 150, 23);

        jB_open.setText("Open");
        jB_open.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jB_openActionPerformed(evt);
            }
        });
        add(jB_open);
        jB_open.setBounds(420, 100, 120, 23);

        jB_save.setText("Save");
        jB_save.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jB_saveActionPerformed(evt);
            }
        });
        add(jB_save);
        jB_save.setBounds(550, 100, 120, 23);

        jl_elapsedTime.setMinimumSize(new Dimension(100, 20));
        jl_elapsedTime.setName("");
        jl_elapsedTime.setPreferredSize(new Dimension(100, 20));
        add(jl_elapsedTime);
        jl_elapsedTime.setBounds(270, 130, 70, 20);

        // The maximum is set before the value, so the value 256 is accepted rather than clamped to
        // the default maximum of 100.
        jSlider1.setMaximum(256);
        jSlider1.setMinimum(1);
        jSlider1.setValue(256);
        // The listener is added after setValue(256), so it does not fire for the initial value.
        // The label text set further down must therefore match 256 by hand.
        jSlider1.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                jSlider1StateChanged(evt);
            }
        });
        add(jSlider1);
        jSlider1.setBounds(80, 100, 270, 26);

        jLabel4.setText("Strength :");
        add(jLabel4);
        jLabel4.setBounds(10, 100, 70, 14);

        // Same leading-space format that jSlider1StateChanged writes, so the initial text matches
        // later updates.
        jL_strengthValue.setText(" 256");
        jL_strengthValue.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
        add(jL_strengthValue);
        jL_strengthValue.setBounds(360, 100, 30, 16);
    }// </editor-fold>//GEN-END:initComponents

    private void jPasswordField1FocusLost(FocusEvent evt) {//GEN-FIRST:event_jPasswordField1FocusLost
        M_checkPasswords();
    }//GEN-LAST:event_jPasswordField1FocusLost

    private void jPasswordField1KeyReleased(KeyEvent evt) {//GEN-FIRST:event_jPasswordField1KeyReleased
        M_checkPasswords();
    }//GEN-LAST:event_jPasswordField1KeyReleased

    private void jPasswordField2FocusLost(FocusEvent evt) {//GEN-FIRST:event_jPasswordField2FocusLost
        M_checkPasswords();
    }//GEN-LAST:event_jPasswordField2FocusLost

    private void jPasswordField2KeyReleased(KeyEvent evt) {//GEN-FIRST:event_jPasswordField2KeyReleased
        M_checkPasswords();
    }//GEN-LAST:event_jPasswordField2KeyReleased

    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        String path = "";

        // Whatever the controller returns goes through setFileName, so a null leaves the field
        // unchanged.
        String fileName = _controller.textCrypt_chooseFile();
        setFileName(fileName);
    }//GEN-LAST:event_jButton1ActionPerformed

    private void jb_cancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jb_cancelActionPerformed
        // Only sets the flag on the shared object. Nothing in this panel stops work directly.
        if( _operationCancellation != null )
            _operationCancellation.M_setHasToCancel(true);
    }//GEN-LAST:event_jb_cancelActionPerformed

    private void jB_saveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jB_saveActionPerformed
        _controller.textCrypt_saveFile();
    }//GEN-LAST:event_jB_saveActionPerformed

    private void jB_openActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jB_openActionPerformed
        _controller.textCrypt_openFile();
    }//GEN-LAST:event_jB_openActionPerformed

    private void jSlider1StateChanged(ChangeEvent evt) {//GEN-FIRST:event_jSlider1StateChanged
        // For example, moving the slider to 128 shows " 128", in the same format as the initial "
        // 256".
        jL_strengthValue.setText( " " + jSlider1.getValue() );
    }//GEN-LAST:event_jSlider1StateChanged

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jB_open;
    private JButton jB_save;
    private JButton jButton1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jL_strengthValue;
    private JPasswordField jPasswordField1;
    private JPasswordField jPasswordField2;
    private JProgressBar jProgressBar1;
    private JSlider jSlider1;
    private JButton jb_cancel;
    private JLabel jl_elapsedTime;
    private JTextField jtf_fileName;
    // End of variables declaration//GEN-END:variables

    public boolean M_arePasswordsEqual()
    {
        // Compares the raw char arrays from both fields and treats a result of 0 from M_compare as
        // equal.
        return( StringFunctions.M_compare( jPasswordField1.getPassword(), jPasswordField2.getPassword() ) == 0);
    }

    protected void M_checkPasswords()
    {
        // Red marks a mismatch and black a match. Both fields are always coloured alike through
        // M_showColorPasswords.
        if( M_arePasswordsEqual() == false )
            M_showDifferentPasswords_RED();
        else
            M_showEqualPasswords_BLACK();
    }

    protected void M_showDifferentPasswords_RED()
    {
        M_showColorPasswords(Color.RED);
    }

    protected void M_showEqualPasswords_BLACK()
    {
        M_showColorPasswords(Color.BLACK);
    }

    protected void M_showColorPasswords( Color color )
    {
        jPasswordField1.setForeground(color);
        jPasswordField2.setForeground(color);
    }

    public MapResizeRelocateComponentItem getResizeRelocateInfo() {
	// Built lazily only if the constructor's map is missing. Otherwise the same map instance is
	// returned on every call.
	if( _mapRRCI == null ) {
            _mapRRCI = createResizeRelocateInfo();
	}

	return( _mapRRCI );
    }

    protected MapResizeRelocateComponentItem createResizeRelocateInfo() {
	MapResizeRelocateComponentItem mapRRCI = new MapResizeRelocateComponentItem();
        try {
            // The file-name field is registered with RESIZE_X and the chooser button with MOVE_X,
            // the only two components handed to the map.
            mapRRCI.putResizeRelocateComponentItem( jtf_fileName, MapResizeRelocateComponentItem.RESIZE_X );
            mapRRCI.putResizeRelocateComponentItem( jButton1, MapResizeRelocateComponentItem.MOVE_X );
	} catch( Throwable th ) {
            th.printStackTrace();
	}
	return( mapRRCI );
    }

    protected void M_setProgressValue(int progress) {
        jProgressBar1.setValue(progress);
        Date now = new Date();
        // Milliseconds since up_childStarts. For example, a start at 1000 ms and a current time of
        // 1450 ms show "450 ms".
        String textForElapsedTime = String.valueOf( now.getTime() - a_beginningOfOperation.getTime() ) + " ms";
        jl_elapsedTime.setText( textForElapsedTime );
    }

    @Override
    public void up_childStarts() {
        a_beginningOfOperation = new Date();
        // Resets the bar to 0 and the elapsed label to the time since this start, usually "0 ms".
        up_updateProgressFromChild(0.0);
    }

    @Override
    public void up_updateProgressFromChild(double completedFraction) {
        // The cast truncates, so 0.456 shows as 45 and 0.999 as 99.
        int completedPercentage = (int)( completedFraction * 100.0 );
        M_setProgressValue(completedPercentage);
    }

    @Override
    public void up_childEnds() {
        // Forces 100 at the end, since truncation can leave the last update at 99, as with 0.999.
        M_setProgressValue(100);
    }

    @Override
    public OperationCancellation up_getOperationCancellation() {
        // Lets the progress source reach the same object the Cancel button flags.
        return( _operationCancellation );
    }

    @Override
    public void up_setDebug(boolean debug) {
        // esto no se utiliza aqui
    }

    public char[] getPassword() {
        // Returns only the first field. Whether it matches the repeat field is checked separately
        // through M_arePasswordsEqual.
        return jPasswordField1.getPassword();
    }

    /**
     * Used while an operation runs: Open and Save are disabled and Cancel becomes the only active
     * action button.
     */
    public void blockOpenAndSave() {
        jB_open.setEnabled(false);
        jB_save.setEnabled(false);
        jb_cancel.setEnabled(true);
    }

    public void unblockOpenAndSave() {
        // Restores the idle state: Open and Save are enabled again and Cancel is disabled.
        jB_open.setEnabled(true);
        jB_save.setEnabled(true);
        jb_cancel.setEnabled(false);
    }
}
