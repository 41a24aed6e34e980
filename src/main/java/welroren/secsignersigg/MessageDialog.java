package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

/**
 * MessageDialog implementiert einen Nachrichtendialog. Es stehen zwei Varianten zur Verfügung, ein
 * einfacher Dialog mit einem OK-Button, sowie (per Parameter aktivierbar) ein Dialog mit Yes und No Buttons.
 *
 */
public class MessageDialog extends ModalDialog {
    
    private boolean disposeOwner;
    
    private JButton okButton;

    private JButton saveButton;

    private JButton cancelButton;

    private ImageLabel header;

    private JPanel separator;

    private JScrollPane scrollPane;
    private JEditorPane textPane;

    private JLabel hintLabel;

    private String messageText;

    private boolean yesNoMode;
    
    /** Checkboxen, die im Scrollpanel unter dem Text angezeigt werden */
    private JCheckBox[] checkBoxes;

    private boolean confirmed;

    /**
     * Wird gesetzt, sobald addNotify die Größe um die Insets erweitert und die
     * Komponenten verschoben hat.
     */
    protected boolean laidOut;

    /**
     * Zusätzliche Höhe des Dialogs in Pixeln.
     */
    private int extraHeight;

    /**
     * Creates a new MessageDialog with message, header and button label
     * respectively specified by the called.
     * @param parent Parent frame of the dialog.
     * @param title The title of the dialog.
     * @param message The message shown to the user.
     * @param header The header shown to the user.
     * @param yesNoMode If yes and no buttons are shown
     */
    public MessageDialog(Frame parent, String title, String message, String header, SignerContext signerContext, boolean yesNoMode)
    {
        super(parent, title, signerContext);
        this.yesNoMode = yesNoMode;
        // yesNoMode must be set before initComponents, because the button labels, mnemonics and
        // visibility are derived from it there.
        initComponents(title, message, header);
    }

    /**
     * Creates a new MessageDialog with message, header and button label
     * respectively specified by the called.
     * @param parent Parent dlg of the dialog.
     * @param title The title of the dialog.
     * @param message The message shown to the user.
     * @param header The header shown to the user.
     * @param yesNoMode If yes and no buttons are shown
     */
    public MessageDialog(Dialog parent, String title, String message,
            String header, SignerContext signerContext, boolean yesNoMode)
    {
        super(parent, title, signerContext);
        this.yesNoMode = yesNoMode;
        initComponents(title, message, header);
    }

    /**
     * Creates a new MessageDialog with message, header and check boxes below the text.
     * @param parent Parent frame of the dialog.
     * @param title The title of the dialog.
     * @param message The message shown to the user.
     * @param header The header shown to the user.
     * @param checkBoxes if not null the check boxes shown below the text.
     */
    public MessageDialog(Frame parent, String title, String message,
            String header, SignerContext signerContext, JCheckBox[] checkBoxes)
    {
        super(parent, title, signerContext);
        this.yesNoMode = false;
        this.checkBoxes = checkBoxes;
        initComponents(title, message, header);
    }

    /**
     * Creates a new MessageDialog with default header.
     * @param parent Parent frame of the dialog.
     * @param title The title show to the user.
     * @param message The message shown to the user.
     */
    public MessageDialog(Frame parent, String title, String message, SignerContext signerContext)
    {
        this(parent, title, message, null, signerContext, false);
    }


    /**
     * Creates a new MessageDialog with default header.
     *
     * @param parent Parent frame of the dialog.
     * @param message The message shown to the user.
     */
    public MessageDialog(Frame parent, String title, String message)
    {
        this(parent, title, message, null, null, false);
    }


    /**
     * Creates a new MessageDialog with default header.
     *
     * @param parent Parent frame of the dialog.
     * @param message The message shown to the user.
     */
    public MessageDialog(Dialog parent, String title, String message)
    {
        this(parent, title, message, null, null, false);
    }


    /**
     * Creates a new MessageDialog with default header and title.
     * @param parent Parent frame of the dialog.
     * @param message The message shown to the user.
     */
    public MessageDialog(Frame parent, String message)
    {
        this(parent, CertificateMessages.getMessage(91000067), message);
    }


    /**
     * Creates a new MessageDialog with default header and title.
     *
     * @param parent Parent frame of the dialog.
     * @param message The message shown to the user.
     */
    public MessageDialog(Dialog parent, String message)
    {
        this(parent, CertificateMessages.getMessage(91000067), message);
    }

    public MessageDialog(Frame parent, String title, String message, String header, SignerContext signerContext)
    {
        this(parent, title, message, header, signerContext, false);
    }

    public MessageDialog(Dialog parent, String title, String message, String header, SignerContext signerContext)
    {
        this(parent, title, message, header, signerContext, false);
    }

    /**
     * Initialize the control components.
     *
     * @param title The title of the dialog.
     * @param message The main message to show to the user.
     * @param header The header to show the user.
     */
    private final void initComponents(String title, String message, String header)
    {
        this.confirmed = false;
        this.messageText = message;
        Font font = new Font("Dialog", Font.PLAIN, 12);
        this.getContentPane().setLayout(null);
        this.getContentPane().setBackground(Color.white);
        this.getContentPane().setForeground(Color.black);
        this.getContentPane().setFont(font);
        
        SignerContext ctx = getContext();
        // Without a signer context, plain JButtons and GeneralOptions built from default
        // properties are used instead.
        ComponentFactory bf = null == ctx ? null : ctx.getHandler();
        GeneralOptions opt = null;
        ResourceJar resJar = null;
        if( null != ctx ) {
         	resJar = ctx.getResources();
         	opt = ctx.getOptions();
        }
        if( null == opt ) {
        	opt = new GeneralOptions(new PropertyUtil());
        }

        // This must be read before the first setSize call, because every button position subtracts
        // extraHeight.
        this.extraHeight = opt.getWarningDialogExtraHeight();

        if (null != bf) {
            this.okButton = yesNoMode ? bf.createYesButton(60) : bf.createOkButton(60);
            this.cancelButton = bf.createNoButton(60);
            this.saveButton = bf.createButtonWithFallback(
                    "gfx/b_speichern_off.gif",
                    "gfx/b_speichern_on.gif",
                    CertificateMessages.getMessage(91000009), 90);
        }
        else {
            this.okButton = new JButton(CertificateMessages.getMessage(yesNoMode ? 91000011 : 91000014));
            this.okButton.setSize(60, 16);
            this.cancelButton = new JButton(CertificateMessages.getMessage(91000012));
            this.cancelButton.setSize(60, 16);
            this.saveButton = new JButton(CertificateMessages.getMessage(91000009));
            this.saveButton.setSize(90, 16);
        }

        this.separator = new JPanel();
        this.separator.setLayout(null);
        this.separator.setBackground(Color.lightGray);
        
        Thread thread = Thread.currentThread();
        
        // ensure that a context class loader is set
        if (thread.getContextClassLoader() == null) {
            // Set before the HTML editor kit is created, so resources for it can be found on
            // threads that have no context class loader.
            thread.setContextClassLoader(ClassLoader.getSystemClassLoader());
        }   
        
        this.textPane = new JEditorPane();
        // set content-type for HTML-rendering
        this.textPane.setEditorKit(new HtmlEditorKit(false));

        this.textPane.setEditable(false);

        // ignore charset directives in the HTML text
        try {
            // Keeps a meta charset in the message from making the pane reload the document with
            // another encoding.
            this.textPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        }
        catch (Exception ex) {
         // ignored
        }

        String msg = "";
        if (this.messageText != null) {
            // Text not already in HTML is wrapped so that it renders as HTML as well; plain text
            // is therefore parsed as markup, and "<" in it is not shown literally.
            if (this.messageText.startsWith("<html>")) {
                this.textPane.setText(this.messageText);
                msg = StringUtil.unescapeHtmlEntities(this.messageText);
            }
            else {
                this.textPane.setText("<html>" + this.messageText + "</html>");
                msg = this.messageText;
            }

        }
        
        // Scroll the view back to the top of a long message.
        this.textPane.setCaretPosition(0);

        this.hintLabel = new JLabel();
        this.hintLabel.setText(msg + " " +  (yesNoMode ? CertificateMessages.getMessage(90000501)
                                                         : CertificateMessages.getMessage(90000500)));
        // the hint label shall be bound to the button
        this.hintLabel.setLabelFor(this.okButton);
        // The label has zero size, so it is never visible; it carries the full message for
        // accessibility and is bound to the OK button.
        this.hintLabel.setSize(0, 0);

        this.scrollPane = new JScrollPane();

        // wenn Checkboxen angezeigt werden sollen, muss das TextPane
        // in ein Panel mit BoxLayout eingebettet werden, damit das
        // ScrollPanel die linksbündige Ausrichtung von Checkboxen vornimmt.
        int nrCheckBoxes = null == this.checkBoxes ? 0 : this.checkBoxes.length;
        // Checkboxes need a BoxLayout wrapper so they align left under the text; plain text goes
        // straight into the viewport.
        if (nrCheckBoxes == 0) {
            this.scrollPane.setViewportView(textPane);
        }
        else {
            JPanel wrapPanel = new JPanel();
            wrapPanel.setLayout(new BoxLayout(wrapPanel, BoxLayout.Y_AXIS));
            wrapPanel.setBackground(Color.white);

            wrapPanel.add(textPane);

            // add CK boxes..
            for (int i = 0; i < nrCheckBoxes; i++) {
                this.checkBoxes[i].setBackground(Color.white);
                this.checkBoxes[i].setAlignmentX(Component.LEFT_ALIGNMENT);
                this.checkBoxes[i].setFont(font);
                wrapPanel.add(checkBoxes[i]);
            }

            this.scrollPane.setViewportView(wrapPanel);
        }

        okButton.setToolTipText(CertificateMessages.getMessage(91000014));
        okButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        okButton.setFont(font);
        okButton.setMnemonic(yesNoMode ? 'Y' : 'O');

        cancelButton.setToolTipText(CertificateMessages.getMessage(91000012));
        cancelButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        cancelButton.setFont(font);
        cancelButton.setMnemonic('N');

        saveButton.setToolTipText(CertificateMessages.getMessage(91000009));
        saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        saveButton.setFont(font);
        saveButton.setMnemonic('S');

        this.header = new ImageLabel();
        this.header.setFont(font);

        this.setTitle(title);
        this.header.setText(title);

        // if enabled, the save button is displayed.
        boolean saveShow = opt.isOkdialogSaveEnabled();
        this.saveButton.setVisible(saveShow);

        // the cancel button is only shown in yes/no mode
        this.cancelButton.setVisible(yesNoMode);

        // set the button background and foreground to the values of the global look and feel values.
        Color butcol = opt.getOkDialogButtonColor();
        Color butfcol = opt.getOkDialogButtonText();
        this.okButton.setBackground(butcol);
        this.okButton.setForeground(butfcol);
        this.cancelButton.setBackground(butcol);
        this.cancelButton.setForeground(butfcol);
        this.saveButton.setBackground(butcol);
        this.saveButton.setForeground(butfcol);

        // and same with the frame background
        Color bgcol = opt.getOkDialogDlgBgColor();
        this.getContentPane().setBackground(bgcol);

        // header
        Color lbgcol = opt.getOkDialogHeaderBgColor();
        Color lfcol = opt.getOkDialogHeaderHeaderText();
        this.header.setBackground(lbgcol);
        this.header.setForeground(lfcol);

        // text
        Color tbgcol = opt.getOkDialogTextBgColor(bgcol);
        Color tfcol = opt.getOkDialogTextColor(lfcol);
        this.textPane.setBackground(tbgcol);
        this.textPane.setForeground(tfcol);
        this.header.setBackground(tbgcol);
        // These overwrite the header colors set just above, so the header always uses the text
        // colors.
        this.header.setForeground(tfcol);

        // line 
        Color lcol = opt.getOkDialogLineColor();
        this.separator.setBackground(lcol);

        // the dialog is wider if check boxes are shown
        int nWidth = 540;
        if (nrCheckBoxes != 0) {
            nWidth = 700;
        }
        // The aspect ratio is about 1.6; for example 540 gives 337 and 700 gives 437, plus
        // extraHeight. This override also positions every component.
        this.setSize(nWidth, (int)(nWidth / 1.6 ) + this.extraHeight);

        // The separator bounds from setSize are replaced by the configured bounds until the next
        // setSize call.
        int separatorX = opt.getOkDialogLineX(separator.getX());
        int separatorY = opt.getOkDialogLineY(separator.getY());

        int separatorW = opt.getOkDialogLineWidth(separator.getWidth());
        int separatorH = opt.getOkDialogLineHeight();
        this.separator.setBounds(separatorX, separatorY, separatorW, separatorH);

        this.getContentPane().add(this.header);
        this.getContentPane().add(this.separator);
        this.getContentPane().add(this.scrollPane);
        this.getContentPane().add(this.okButton);
        this.getContentPane().add(this.cancelButton);
        this.getContentPane().add(this.saveButton);
        this.getContentPane().add(hintLabel);

        // associates default icons
        this.header.setIconResolver(resJar);

        // use the given header, else the default header if configured
        if (null != header) {
            this.header.setNormalIconPath(header);
            // Sets the title again after the icon, so the header text stays in sync; a null title
            // leaves both the bar and the header unchanged.
            this.setTitle(title);
        }
        else {
            String headerName = opt.getOkDialogDefaultHeader();
            if (null != headerName) {
                this.header.setNormalIconPath(headerName);
                this.setTitle(title);
            }
        }

        ButtonHandler handler = new ButtonHandler();
        okButton.addActionListener(handler);
        saveButton.addActionListener(handler);
        cancelButton.addActionListener(handler);

        KeyHandler keyHandler = new KeyHandler();
        okButton.addKeyListener(keyHandler);
        saveButton.addKeyListener(keyHandler);
        cancelButton.addKeyListener(keyHandler);
    }


    /**
     * Enlarges the dialog by its insets, moves the components accordingly and
     * centers the dialog on the screen.
     */
    @Override
    public void addNotify()
    {
        Dimension size = this.getSize();
        // The size is captured before the peer exists, so the insets are known only after
        // super.addNotify.
        super.addNotify();
        // Insets are added only once; a second addNotify, for example after dispose and show,
        // would otherwise grow the dialog again and shift its components twice.
        if (laidOut) return;

        // Calls super.setSize, skipping this class's override, so the component positions are not
        // recomputed without the insets; they are shifted by hand below.
        super.setSize(
            this.getInsets().left + this.getInsets().right + size.width,
            this.getInsets().top + this.getInsets().bottom + size.height);

        Component[] components = this.getComponents();

        for (int i = 0; i < components.length; i++)
        {
            Point point = components[i].getLocation();
            point.translate(this.getInsets().left, this.getInsets().top);
            components[i].setLocation(point);
        }

        laidOut = true;

        // Localize this dialog.
        size = this.getSize();
        Dimension screensize = this.getToolkit().getScreenSize();
        // Centers on the screen rather than on the owner; with a 1920x1080 screen and a 550x380
        // dialog the location is (685, 350).
        this.setLocation(
            (int) Math.round((screensize.width - size.width) / 2.0),
            (int) Math.round((screensize.height - size.height) / 2.0));

        this.repaint();
        this.getToolkit().sync();
        this.okButton.requestFocus();
    }


    /**
     * Called when the user presses the OK Button or ENTER on it.
     * @param e Ignored.
     */
    final void confirm(ActionEvent e)
    {
        this.confirmed = true;
        
        closeDialog();

        // The owner is disposed only when the dialog was opened through showDialog with dispOwner
        // set to true.
        if( disposeOwner ) {
            Window owner = this.getOwner();
            if( null != owner ) owner.dispose();
        }
    }


    /**
     * Called when the user presses the Cancel Button or ENTER on it.
     * @param e Ignored.
     */
    final void cancel(ActionEvent e)
    {
        // Dispose leaves confirmed false, so isConfirmed treats cancel the same as closing the
        // window.
        this.dispose();
    }


    /**
     * Called when the user presses the Save Button.
     * @param event A ignored action event.
     */
    final void saveMessage(ActionEvent event)
    {
        SecFileChooser chooser = new SecFileChooser(
                this, "Meldung speichern", FileDialog.SAVE, "html");
        chooser.setSelectedFile("message.html");
        chooser.show();
        File selectedFile = chooser.getSelectedFile();
        if (null != selectedFile) {
            try {
                // Saves the original message text, not the rendered text, using the platform
                // default charset.
                FileUtils.writeFile(selectedFile, this.messageText.getBytes());
            }
            catch (Exception ex) {
                Logger.logException(ex);
                Logger.logInfo("Could not write the message to file " + selectedFile + ": " + ex.getMessage());
            }
        }
    }


    /**
     * Gives the information, if the user confirmed the dialog.
     *
     * @return true, if user clicked confirm button
     * false in case of other ways to leave dialog.
     */
    public boolean isConfirmed()
    {
        return this.confirmed;
    }


    /**
     * Sets the text of both title bar and header label of the dialog.
     * @param title The new title of the dialog.
     */
    @Override
    public void setTitle(String title)
    {
        if (title != null) {
        	super.setTitle(title);
        	if (this.header != null) {
        		this.header.setText(title);
        	}
        }
    }

    /**
     * Called when the size of dialog changes.
     */
    @Override
    public void setSize(int width, int height)
    {
        super.setSize(width, height);
        // A fixed 15 px margin on all sides; for example a width of 540 gives elemWidth 510.
        int depth = 15;

        int borderSize = 2 * depth;
        int elemWidth = width - borderSize;

        // The primary button sits at the right edge and its partner to its left; this assumes both
        // buttons have the same width.
        if (yesNoMode) {
            cancelButton.setLocation(
                    width - depth - cancelButton.getWidth(),
                    height - cancelButton.getHeight() - depth - this.extraHeight);
            okButton.setLocation(
                    width - 2 * (depth + cancelButton.getWidth()),
                    height - okButton.getHeight() - depth - this.extraHeight);
        }
        else {
        	okButton.setLocation(
                width - depth - okButton.getWidth(),
                height - okButton.getHeight() - depth - this.extraHeight);
        	cancelButton.setLocation(
                width - 2 * (depth + okButton.getWidth()),
                height - cancelButton.getHeight() - depth - this.extraHeight);
        }
        saveButton.setLocation(
            depth,
            height - saveButton.getHeight() - depth - this.extraHeight);

        this.header.setBounds(depth, depth, elemWidth, 24);

        this.separator.setBounds(depth, this.header.getY() + this.header.getHeight() + 5, elemWidth, 1);
        int scrollY = this.separator.getY() + depth;
        // The scroll pane fills the space down to the buttons, so the buttons must already be
        // placed above.
        this.scrollPane.setBounds(depth, scrollY, elemWidth, this.okButton.getY() - depth - scrollY);
        this.validate();
    }

    /**
     * Shows or hides the dialog without disposing the owner.
     */
    @Override
    public void setVisible(boolean visible)
    {
        // Every plain setVisible call resets disposeOwner to false.
        showDialog(visible, false);
    }
	
	/**
     * shows or hide the dialog and, if dispOwner is true, the owner is disposed
     * on confirmation
     * 
     * @param bValue
     * @param dispOwner
     */
    public void showDialog(boolean bValue, boolean dispOwner )
    {
    	this.disposeOwner = dispOwner; 
    	super.setVisible(bValue);
    }


    /**
     * Handler für Key-Events.
     */
    private class KeyHandler extends KeyAdapter {
        /**
         * Behandelt ein KeyEvent, das aufgetreten ist.
         *
         * @param event
         *            KeyEvent.
         */
        @Override
        public void keyPressed(KeyEvent event)
        {

            // Nur ENTER-Taste.
            if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                Object source = event.getSource();
                if (source == okButton) {
                    confirm(null);
                }
                else if (source == cancelButton) {
                    // ENTER triggers the same actions as clicking, because buttons do not
                    // necessarily fire on ENTER under every look-and-feel.
                    cancel(null);
                }
                else if (source == saveButton) {
                    saveMessage(null);
                }
            }

        }
    }

    /**
     * Handler für Button-Klicks.
     */
    private class ButtonHandler implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent event)
        {
            Object source = event.getSource();
            if (source == okButton) {
                confirm(event);
            }
            else if (source == cancelButton) {
                cancel(event);
            }
            else if (source == saveButton) {
                saveMessage(event);
            }
        }
    }

}
