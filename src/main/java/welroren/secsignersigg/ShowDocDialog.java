/*
 * Shows one or more DocumentContent items in a DocumentViewer, with an OK button that closes the
 * dialog and a save button, shown when bit 2 of buttonFlags is set, that writes the selected
 * document to a file. Every constructor passes through setDocuments, which builds the absolute
 * layout and then hands the documents to the viewer later on the Swing event queue. Every
 * setBounds call and the dialog's own resize events rerun componentResized, which fits the viewer
 * to the dialog and places the buttons under it. As a ThumbnailListener it keeps the index from
 * onSelect, and saveDocument writes the document at that index.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import welroren.common.GeneralOptions;
import welroren.common.PropertyUtil;

/** Dialog that shows one or more documents and can offer to save the selected one. */
public class ShowDocDialog extends ModalDialog implements ThumbnailListener
, ComponentListener
{

  /**
   * A single document is wrapped in a one-element array, and with no factory given, buildLayout
   * picks one.
   */
  public ShowDocDialog(java.awt.Dialog parent, String title, DocumentContent document, int buttonFlags)
  {
    this(null, parent, title, new DocumentContent[] {document}, buttonFlags);
  }

  public ShowDocDialog(java.awt.Frame parent, String title, DocumentContent document, int buttonFlags)
  {
    this(null, parent, title, new DocumentContent[] {document}, buttonFlags);
  }

  public ShowDocDialog(ComponentFactory extFactory, java.awt.Dialog parent, String title, DocumentContent[] documents, int buttonFlags)
  {
    super(parent, title, null);
    componentFactory = extFactory;
    setDocuments(documents, buttonFlags);
  }


  public ShowDocDialog(ComponentFactory extFactory, java.awt.Frame parent, String title, DocumentContent[] documents, int buttonFlags)
  {
    super(parent, title, null);
    componentFactory = extFactory;
    setDocuments(documents, buttonFlags);
  }

  private final void setDocuments(DocumentContent[] documents, int buttonFlags)
  {
    // A null array is rejected here; its elements are not checked.
    if (null == documents)
      throw new RuntimeException("No data provided in JShowDocDialog.");
    this.documents = documents;
    this.buttonFlags = buttonFlags;
    buildLayout();
    validate();
    // The layout is painted now, while showDocuments runs later on the event dispatch thread; an
    // exception from it is logged, not rethrown.
    update(getGraphics());
    SwingUtilities.invokeLater(
      () -> {
        try
        {
          docView.showDocuments(documents);
        }
        catch (Exception e)
        {
          Logger.logException(e);
        }
      }
    );
  }


  private final void buildLayout()
  {
    getContentPane().setLayout(null);
    getContentPane().setBackground(java.awt.Color.white);
    getContentPane().setForeground(java.awt.Color.black);
    setVisible(false);

    SignerContext signerContext = getContext();
    // Without a context, options come from an empty PropertyUtil; the factory is the caller's,
    // else the context handler, else a default factory.
    GeneralOptions options = (signerContext != null) ? signerContext.getOptions() : new GeneralOptions(new PropertyUtil());

    if (null == componentFactory)
      componentFactory = (signerContext != null) ? signerContext.getHandler() : new DefaultComponentFactory(null, null);

    okButton = componentFactory.createOkButton(60);
    cancelButton = componentFactory.createNoButton(60);
    saveButton = componentFactory.createSaveButton(71);
    okButton.setToolTipText("OK");
    okButton.setMnemonic('O');

    // The cancel button is hidden here and no code below shows it, yet it is wired to close the
    // dialog like OK.
    cancelButton.setVisible(false);

    saveButton.setToolTipText(CertificateMessages.getMessage(91000009));
    saveButton.setMnemonic('S');
    saveButton.setVisible(false);

    getContentPane().add(okButton);
    getContentPane().add(saveButton);
    getContentPane().add(cancelButton);

    docView = new DocumentViewer(componentFactory);
    getContentPane().add(docView);

    // Width and height are at least 300. Height is then capped by screen height minus the top and
    // bottom insets, and by the maximum window bounds minus 50. Requested 1200, screen 1080,
    // insets 40 and bounds 1040 give min(1040,990)=990.
    int width = Math.max(300, options.getShowDocDialogWidth());
    int height = Math.max(300, options.getShowDocDialogHeight());

    Dimension desktopDimension = Toolkit.getDefaultToolkit().getScreenSize();
    GraphicsEnvironment local = GraphicsEnvironment.getLocalGraphicsEnvironment();
    Rectangle desktopBounds = local.getMaximumWindowBounds();
    Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());
    int taskbarHeight = insets.bottom + insets.top;
    int d = Math.min(desktopDimension.height - taskbarHeight, height);
    setSize(width,  Math.min(desktopBounds.height - 50,  d));

    Color dialogColor = options.getOkDialogDlgBgColor();
    getContentPane().setBackground(dialogColor);
    docView.setBackground(dialogColor);

    buttonHandler = new ButtonHandler();
    okButton.addActionListener(buttonHandler);
    saveButton.addActionListener(buttonHandler);
    cancelButton.addActionListener(buttonHandler);
    okButton.addKeyListener(buttonHandler);
    // Listens to its own resize events so the viewer and buttons follow the dialog size.
    addComponentListener(this);
  }

  public void addNotify()
  {
    Dimension size = getSize();
    super.addNotify();
    if (positioned)
       return;
    // The same inset correction as the list dialog: size and child positions are grown and shifted
    // once, guarded by positioned.
    setSize(getInsets().left+getInsets().right+size.width,getInsets().top+getInsets().bottom+size.height);
    Component[] items = getComponents();
    for(int xi=0;xi < items.length;xi++)
    {
      Point p = items[xi].getLocation();
      p.translate(getInsets().left,getInsets().top);
      items[xi].setLocation(p);
    }
    positioned = true;
    Dimension dlgSize = getSize();
    Dimension frmSize = getToolkit().getScreenSize();
    setLocation((int)Math.round((frmSize.width-dlgSize.width)/2.0),(int)Math.round((frmSize.height-dlgSize.height)/2.0));
    docView.requestFocus();
  }


  public void dispose()
  {
    // buttonHandler is set to null, so a second dispose skips the listener removal.
    if (buttonHandler != null)
    {
      okButton.removeActionListener(buttonHandler);
      saveButton.removeActionListener(buttonHandler);
      cancelButton.removeActionListener(buttonHandler);
      buttonHandler = null;
    }
    removeComponentListener(this);
    super.dispose();
  }

  public void setBounds(int x, int y, int width, int height)
  {
    super.setBounds(x, y, width, height);
    // Runs the layout synchronously for programmatic resizes as well; the event argument is
    // unused, and the null checks there cover calls made before buildLayout has created the
    // viewer.
    componentResized(null);
  }


  public void setViewerEnabled(boolean enabled)
  {
    docView.setDocumentInfoVisible(enabled);
  }

  private final void saveDocument()
  {
    String mimeType = docView.getCurrentMimeType();
    String name = documents[selectedIndex].getName();
    // Extension comes from the name, or ".txt" without one, and the MIME type then overrides it:
    // "report.txt" with application/pdf becomes ".pdf"; other types keep the name's extension.
    String ext = null !=  name ? EnvPathUtils.getExtensionWithDot(name) : ".txt";
    switch (mimeType)
    {
      case "text/html": ext = ".html"; break;
      case "text/rtf": ;
      case "application/rtf": ext = ".rtf"; break;
      case "application/pdf": ext = ".pdf"; break;
      default: break;
    }
    // For ".pdf" this gives the chooser filter "*.pdf;".
    String filter = "*"+ext+";";
    welroren.secsignersigg.SecFileChooser fileChooser = new welroren.secsignersigg.SecFileChooser((java.awt.Window)getParent(), CertificateMessages.getMessage(91000009), FileDialog.SAVE, filter);
    if (null != name)
      fileChooser.setSelectedFile(name);

    fileChooser.show();
    // Returns without writing on cancel, no selected file or no path.
    if (fileChooser.getResult() != JFileChooser.APPROVE_OPTION)
      return;
    File selectedFile = fileChooser.getSelectedFile();
    if (selectedFile == null)
      return;
    // Get file name
    String fileName = selectedFile.getAbsolutePath();
    if (fileName == null)
      return;
    // A missing extension is appended: "out" becomes "out.pdf", while "out.pdf" stays as is.
    if (!fileName.endsWith(ext))
      fileName = fileName.concat(ext);
    try
    {
      // Write document to file
      FileUtils.writeFile(fileName, documents[selectedIndex].getContent());
    }
    catch (Exception e)
    {
      // A write failure is logged and reported to the user.
      Logger.logException(e);
      Logger.logInfo("Could not write the document to file "+fileName+" : "+e.getMessage());
      JOptionPane.showMessageDialog(this, "Could not write the document to file "+fileName+" : "+e.getMessage(),
          CertificateMessages.getMessage(91000009), JOptionPane.ERROR_MESSAGE);
    }
  }

  @Override
  public void onResize(int oldSize, int newSize)
  {
  }

  @Override
  public void onSelect(int number)
  {
    // selectedIndex starts at 0, so the first document is saved until the viewer reports a
    // selection.
    selectedIndex = number;
  }

  @Override
  public void onToggle(int number)
  {
  }

  @Override
  public void componentResized(ComponentEvent e)
  {
    if ((docView != null) && (okButton != null))
    {
      int ins = getInsets().top + getInsets().bottom;
      int m = 20;
      // Margin 20: the viewer sits at (20,20), W-40 wide and H-60-2*(top+bottom insets) high. A
      // 600x500 dialog with 30 pixels of insets gives 560x380, buttons at y=420. docView.getX()
      // stands in for the top as both are 20.
      docView.setBounds(m, m, getWidth() - 2*m, getHeight() - 3*m - 2*ins);
      okButton.setLocation(docView.getX()+docView.getWidth()-okButton.getWidth(), docView.getX()+docView.getHeight()+m);
      Point p = new Point(docView.getX(),docView.getX()+docView.getHeight()+m);
      // Flag 2 shows the save button
      if ((buttonFlags & 2) == 2)
      {
        saveButton.setLocation(p);
        saveButton.setVisible(true);
      }
    }
  }



  @Override
  public void componentMoved(ComponentEvent e)
  {
  }


  @Override
  public void componentShown(ComponentEvent e)
  {
  }


  @Override
  public void componentHidden(ComponentEvent e)
  {
  }


  private DocumentContent[] documents;
  private int selectedIndex;
  private boolean positioned;
  private int buttonFlags;
  private IconButton okButton;
  private IconButton saveButton;
  private IconButton cancelButton;
  private DocumentViewer docView;
  private ButtonHandler buttonHandler;
  private ComponentFactory componentFactory;

  private class ButtonHandler extends KeyAdapter implements java.awt.event.ActionListener
  {
    @Override
    public void actionPerformed(java.awt.event.ActionEvent evt)
    {
      // OK and cancel close the dialog; save keeps it open so more documents can be saved.
      Object source = evt.getSource();
      if (source == okButton || source == cancelButton)
        dispose();
      else if (source == saveButton)
        saveDocument();
    }

    public void keyPressed(KeyEvent evt)
    {
      // Enter pressed while the OK button has focus closes the dialog.
      if (evt.getKeyCode() == KeyEvent.VK_ENTER)
        dispose();
    }

  }


  /**
   * The documents are shown read-only: DocumentViewer makes each text view non-editable, so
   * there is nothing to switch here.
   */
  public void setEditable(boolean editable)
  {
    Logger.logTrace("ShowDocDialog shows its documents read-only (setEditable " + editable + ").");
  }
}
