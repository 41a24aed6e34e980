/*
 * Shows the selected files of a signing wizard in a table and lets the user step through each
 * file's signature records, view one document, then either return to the list or reject the file.
 * onOpen builds a fixed-coordinate Swing layout and wires the listeners. loadFiles must run
 * afterwards, because it creates the table model that the listeners and page methods read.
 * Selecting a row sets currentFile and refills the page combo; a chosen page goes to showDocument,
 * which hands the record to an external viewer step or displays it internally. While a document is
 * shown the table is disabled and the page controls hidden; returnToList restores them and
 * rejectDocument calls finishWithData.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DebugGraphics;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

public class SignedDocumentPanel extends TitledWizardPanel
{
/**
 * Rebuilt by every loadFiles call over the selected files only, and cleared in onNextClicked; the
 * selection listener and page methods dereference it, so they assume loadFiles has run.
 */
private BatchTableModel batchModel;
/**
 * File of the selected row, set by SelectionListener and focusInitialControl; it is null when no
 * row is selected and after onNextClicked, and showDocument and rejectDocument use it without a
 * null check.
 */
private SignedFile currentFile;
private JLabel pathValueLabel = new JLabel();
private JLabel pathLabel = new JLabel();
private JPanel filePanel = new JPanel();
private TitledBorder fileBorder;
private JLabel totalCountValueLabel = new JLabel();
private JLabel totalCountLabel = new JLabel();
private JLabel selectedCountValueLabel = new JLabel();
private JLabel selectedCountLabel = new JLabel();
private IconButton firstPageButton = new IconButton();
private JPanel listPanel = new JPanel();
private TitledBorder listBorder;
private JScrollPane scrollPane = new JScrollPane();
private JTable table = new JTable();
private JComboBox countCombo = new JComboBox();
private IconButton lastPageButton = new IconButton();
private IconButton noOverrideButton = new IconButton();
private IconButton overrideButton = new IconButton();
private JLabel countLabel = new JLabel();
/**
 * Copied from the options in loadFiles; when true, rejectDocument inserts the text of message
 * 24020028 into its dialog.
 */
private boolean errorMessageIncludesDeletion;


/** 
 * Datendialog initialisieren, Resourcen laden
 */
@Override
public void onOpen() 
{
  // All setup is delegated to initComponents, which calls super.onOpen() itself, so the base-class
  // open logic runs from there.
  initComponents();
}


private final void initComponents()
{
  ComponentFactory bf = getProcessMgr().getSignerContext().getHandler();
  super.onOpen();
  fileBorder = new TitledBorder(
    BorderFactory.createLineBorder(Color.lightGray, 1),
    message(24100000)
    );
  fileBorder.setTitleFont(new Font("Dialog", 0, 14));
  listBorder = new TitledBorder(
    BorderFactory.createLineBorder(Color.lightGray, 1),
    message(24100001)
    );
  listBorder.setTitleFont(new Font("Dialog", 0, 14));
  // Null layouts here, on listPanel and on the panel itself mean every child needs explicit
  // bounds; a child added without setBounds or setLocation keeps a zero size.
  filePanel.setLayout(null);
  filePanel.setBounds(26, 70, 782, 151);
  filePanel.setBackground(Color.white);
  filePanel.setBorder(fileBorder);
  filePanel.setDebugGraphicsOptions(DebugGraphics.NONE_OPTION);
  pathLabel.setBounds(new Rectangle(21, 34, 174, 20));
  pathLabel.setText(message(24070003) + ":");
  pathLabel.setIconTextGap(4);
  pathLabel.setRequestFocusEnabled(true);
  pathLabel.setOpaque(false);
  pathLabel.setBorder(null);
  pathLabel.setForeground(Color.black);
  pathLabel.setFont(new java.awt.Font("Dialog", 0, 14));
  pathValueLabel.setForeground(Color.black);
  pathValueLabel.setBorder(null);
  pathValueLabel.setOpaque(false);
  pathValueLabel.setRequestFocusEnabled(true);
  pathValueLabel.setIconTextGap(4);
  pathValueLabel.setText("...");
  pathValueLabel.setBounds(new Rectangle(212, 34, 565, 20));
  pathValueLabel.setFont(new Font("Dialog", 0, 14));
  setLayout(null);
  setBackground(Color.white);
  setSize(838, 768);
  totalCountValueLabel.setForeground(Color.black);
  totalCountValueLabel.setBorder(null);
  totalCountValueLabel.setOpaque(false);
  totalCountValueLabel.setRequestFocusEnabled(true);
  totalCountValueLabel.setIconTextGap(4);
  totalCountValueLabel.setText("...");
  totalCountValueLabel.setBounds(new Rectangle(212, 61, 200, 20));
  totalCountValueLabel.setFont(new Font("Dialog", 0, 14));
  totalCountLabel.setBounds(new Rectangle(21, 64, 174, 20));
  totalCountLabel.setText(message(24080005) + ":");
  totalCountLabel.setIconTextGap(4);
  totalCountLabel.setRequestFocusEnabled(true);
  totalCountLabel.setOpaque(false);
  totalCountLabel.setBorder(null);
  totalCountLabel.setForeground(Color.black);
  totalCountLabel.setFont(new java.awt.Font("Dialog", 0, 14));
  selectedCountValueLabel.setForeground(Color.black);
  selectedCountValueLabel.setBorder(null);
  selectedCountValueLabel.setOpaque(false);
  selectedCountValueLabel.setRequestFocusEnabled(true);
  selectedCountValueLabel.setIconTextGap(4);
  selectedCountValueLabel.setText("...");
  selectedCountValueLabel.setBounds(new Rectangle(212, 95, 200, 20));
  selectedCountValueLabel.setFont(new Font("Dialog", 0, 14));
  selectedCountLabel.setBounds(new Rectangle(21, 94, 174, 20));
  selectedCountLabel.setText(message(24100002) + ":");
  selectedCountLabel.setIconTextGap(4);
  selectedCountLabel.setRequestFocusEnabled(true);
  selectedCountLabel.setOpaque(false);
  selectedCountLabel.setBorder(null);
  selectedCountLabel.setForeground(Color.black);
  selectedCountLabel.setFont(new java.awt.Font("Dialog", 0, 14));
  // The IconButton from the field initializer is replaced here; ButtonListener compares event
  // sources with these fields, so its registration must come after all four reassignments, as it
  // does below.
  firstPageButton = bf.createButton(
    "gfx/b_erste_seite_off.gif",
    "gfx/b_erste_seite_on.gif",
    getWizard().getText(4),
    200
    );
  firstPageButton.setLocation(22, 311);
  firstPageButton.setActionCommand(getWizard().getText(4));
  listPanel.setBorder(listBorder);
  listPanel.setBackground(Color.white);
  listPanel.setBounds(26, 245, 782, 404);
  listPanel.setLayout(null);
  scrollPane.setBounds(22, 32, 737, 265);
  countCombo.setBounds(563, 309, 105, 23);
  lastPageButton = bf.createButton(
    "gfx/b_letzte_seite_off.gif",
    "gfx/b_letzte_seite_on.gif",
    getWizard().getText(5),
    200
    );
  lastPageButton.setActionCommand(getWizard().getText(5));
  lastPageButton.setLocation(256, 312);
  noOverrideButton = bf.createButtonWithFallback(
    "gfx/b_keine_ueber_einst_off.gif",
    "gfx/b_keine_ueber_einst_on.gif",
    CertificateMessages.getMessage(91000104),
    200
    );
  noOverrideButton.setActionCommand(CertificateMessages.getMessage(91000104));
  noOverrideButton.setLocation(256, 359);
  noOverrideButton.setVerifyInputWhenFocusTarget(true);
  overrideButton = bf.createButtonWithFallback(
    "gfx/b_ueber_einst_off.gif",
    "gfx/b_ueber_einst_on.gif",
    CertificateMessages.getMessage(91000105),
    200
    );
  overrideButton.setActionCommand(CertificateMessages.getMessage(91000105));
  overrideButton.setLocation(21, 359);
  countLabel.setFont(new java.awt.Font("Dialog", 0, 14));
  countLabel.setForeground(Color.black);
  countLabel.setBorder(null);
  countLabel.setOpaque(false);
  countLabel.setRequestFocusEnabled(true);
  countLabel.setHorizontalAlignment(SwingConstants.TRAILING);
  countLabel.setHorizontalTextPosition(SwingConstants.LEADING);
  countLabel.setIconTextGap(4);
  countLabel.setText(getWizard().getText(7) + ":");
  countLabel.setBounds(new Rectangle(461, 310, 92, 20));
  filePanel.add(pathLabel, null);
  filePanel.add(pathValueLabel, null);
  filePanel.add(totalCountLabel, null);
  filePanel.add(totalCountValueLabel, null);
  filePanel.add(selectedCountLabel, null);
  filePanel.add(selectedCountValueLabel, null);
  add(listPanel, null);
  add(filePanel, null);
  listPanel.add(scrollPane, null);
  listPanel.add(firstPageButton, null);
  listPanel.add(overrideButton, null);
  listPanel.add(lastPageButton, null);
  listPanel.add(noOverrideButton, null);
  listPanel.add(countCombo, null);
  listPanel.add(countLabel, null);
  scrollPane.getViewport().add(table, null);
  // Single selection keeps getSelectedRow equal to the one row whose file becomes currentFile.
  table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  table.getSelectionModel().addListSelectionListener(new SelectionListener());
  ButtonListener bl = new ButtonListener();
  firstPageButton.addActionListener(bl);
  lastPageButton.addActionListener(bl);
  noOverrideButton.addActionListener(bl);
  overrideButton.addActionListener(bl);
  // Only one trigger is installed: in keyboard mode a page opens only on Enter, so arrow keys move
  // through items without opening anything; otherwise every change to an Integer item opens that
  // page at once.
  if (((SecArchiveOptions)getProcessMgr().getSignerContext().getOptions()).useKeyboardPageSelect())
    countCombo.addKeyListener(new KeyListener2());
  else
    countCombo.addItemListener(new ComboListener());
}


private final String message(int code)
{
  return AbstractScreen.lookupMessage(code);
}


/** 
 * Dateiliste laden und Batch-Tabelle aufbauen
 */
@Override
public void loadFiles()
{
  // Both control groups start hidden; selecting the stored row below runs SelectionListener, which
  // shows the page controls again.
  setPageControlsVisible(false);
  setOverrideControlsVisible(false);
  enableComponents();
    // Anzahl gesamt und ausgewählt
  SignedFile[] allFiles = getWizard().getFiles();
  // Only files flagged as selected become table rows, so row indexes refer to this reduced list;
  // with 5 files of which 2 are selected, the labels read 5 and 2 and the table has two rows.
  List l = new ArrayList();
  for (int i=0; i<allFiles.length; i++)
    if (allFiles[i].isSelected())
      l.add(allFiles[i]);
  pathValueLabel.setText(getWizard().getDirectory().getAbsolutePath());
  totalCountValueLabel.setText(Integer.toString(allFiles.length));
  selectedCountValueLabel.setText(Integer.toString(l.size()));
    // Konfiguration holen
  SecArchiveOptions opt = (SecArchiveOptions)getProcessMgr().
    getSignerContext().getOptions();
  int pagesPerSample = opt.getPagesPerSample();
  errorMessageIncludesDeletion = opt.isErrorMessageIncludesDeletion();
    // Batch-Tabelle initialisieren
  batchModel = new BatchTableModel(
    pagesPerSample,
    (SignedFile[])l.toArray(new SignedFile[0]),
    getWizard().getText(7),
    getWizard().getText(0),
    getWizard().getText(10)
    );
  // Replacing the model clears the previous selection, so the selection set below counts as a
  // change and reaches SelectionListener.
  table.setModel(batchModel);
  table.getTableHeader().setCursor(
    Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    );
    // allgemeine Darstellung
  TableCellLabelRenderer r = new TableCellLabelRenderer(
    false,
    NumericFieldAccessors.getSize()
    );
  // Preferred widths are set for columns 0 to 5 only, adding up to 630 pixels inside a 737-pixel
  // scroll pane; further columns would keep the JTable default.
  for (int col=0; col<batchModel.getColumnCount(); col++)
  {
    TableColumn tc = table.getColumnModel().getColumn(col);
    tc.setCellRenderer(r);
    tc.setHeaderRenderer(r);
    switch (col)
    {
      case 0:
        tc.setPreferredWidth(30);
        break;
      case 1:
        tc.setPreferredWidth(100);
        break;
      case 2:
        tc.setPreferredWidth(280);
        break;
      case 3:
        tc.setPreferredWidth(60);
        break;
      case 4:
        tc.setPreferredWidth(120);
        break;
      case 5:
        tc.setPreferredWidth(40);
        break;
    }
  }
    // gespeicherten Eintrag selektieren
  int sel = getWizard().getSelectedIndex();
  table.setRowSelectionInterval(sel, sel);
  setNextVisible(batchModel.allComplete());
  focusInitialControl();
}


/**
 * Chooses where focus goes after loading. If the selected row is complete, Next gets focus when
 * every batch is complete; otherwise the selection moves one row down, wrapping to row 0, without
 * checking that row. With three rows, row 2 complete and others not, row 0 becomes selected. A
 * started file then focuses the combo if pages are selectable, else the last-page button; an
 * unstarted file focuses the first-page button. With no selection, the first-page button is
 * focused if visible, else Back.
 */
private final void focusInitialControl()
{
  int rows = table.getRowCount();
  int sel = table.getSelectedRow();
  if (sel >= 0)
  {
    if (batchModel.isBatchComplete(sel))
      if (batchModel.allComplete())
      {
        nextButton.requestFocus();
        return;
      }
      else
      {
        if (sel < rows-1)
          ++sel;
        else
          sel = 0;
        // This selection change also runs SelectionListener, which refills the combo for the new
        // row.
        table.getSelectionModel().setSelectionInterval(sel, sel);
      }
    currentFile = batchModel.getBatch(sel);
    if (currentFile.isStarted())
      if (currentFile.isPageSelectable())
      {
        countCombo.requestFocus();
          // Fokus machen, dann erzwungen aufklappen, sonst geht Focus nicht
          // auf die Combo-Box über!
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            countCombo.showPopup();
          }
        });
      }
      else
        lastPageButton.requestFocus();
    else
      firstPageButton.requestFocus();
  }
  else
    if (firstPageButton.isVisible())
      firstPageButton.requestFocus();
    else
      backButton.requestFocus();
}


private final void setPageControlsVisible(boolean vis)
{
  countCombo.setVisible(vis);
  firstPageButton.setVisible(vis);
  lastPageButton.setVisible(vis);
}


/**
 * Shown only after a successful internal display in showDocument; returnToList, loadFiles and the
 * selection listener hide them.
 */
private final void setOverrideControlsVisible(boolean vis)
{
  overrideButton.setVisible(vis);
  noOverrideButton.setVisible(vis);;
}


final void onCountComboSelected()
{
  // The combo holds a blank String at index 0 and Integers from 1 upward; the blank is ignored
  // here, and choosing 3 opens record index 2 because combo entries are 1-based and records
  // 0-based.
  Object cnt = countCombo.getSelectedItem();
  if (cnt instanceof Integer)
    showDocument(((Integer)cnt).intValue()-1);
}


final void showLastDocument()
{
  // A file with 4 records opens index 3.
  showDocument(currentFile.getRecords().length-1);
}


final void showFirstDocument()
{
  showDocument(0);
}

/**
 * Anzeige der aktuellen Seite vorbereiten.
 */
private final void showDocument(int page)
{
  // Hiding the page controls and disabling the table keep the file and page fixed while a document
  // is open; returnToList or the error branch below turn them back on.
  setPageControlsVisible(false);
  table.setEnabled(false);
  SignatureRecord sr = currentFile.getRecord(page);
  // With an external viewer the record is handed to the wizard and the ViewDoc step is shown; the
  // decision buttons stay hidden in this branch.
  if (getWizard().isExternalViewer())
  { // Verarbeitung durch externen Viewer 
    getWizard().setSignatureRecord(sr);
    getWizard().showStep("ViewDoc");    
  }
  else
  { // Verarbeitung durch interne Anwendung
    try
    {
      getWizard().displayDocument(sr.getDocumentUrl(), sr.getDocument());
      setOverrideControlsVisible(true);
    }
    catch (SecSignerException ex)
    {
      // On failure the error is logged and shown with the exception text appended, then the list
      // controls are restored so another page or file can be chosen; the decision buttons stay
      // hidden.
      Logger.logException(ex);
      getProcessMgr().getContentView().getDialogFactory().
        createMessageDialog(
          getWindow(),
          message(24100004) + ": "
        + ex
          ).
        setVisible(true);
      setPageControlsVisible(true);
      table.setEnabled(true);
    }
  }
}


/**
 * Runs for the override button: page controls and table come back, the decision buttons go, and
 * Next is recomputed from the model's current completion state.
 */
final void returnToList()
{
  setPageControlsVisible(true);
  table.setEnabled(true);
  setOverrideControlsVisible(false);
  setNextVisible(batchModel.allComplete());
}


/**
 * Runs for the no-override button. The text is message 24020027 filled with the deletion text
 * (empty unless the option is set), then message 24020015, then message 24010001 filled with the
 * current file's name. After the dialog, finishWithData receives -11, the same text and the
 * archive process result.
 */
final void rejectDocument()
{
  String fileName = AbstractScreen.formatMessage(
    24010001, currentFile.getFile().getName()
    );
  String deletion = errorMessageIncludesDeletion ?
    message(24020028) : "";
  String msg =
    AbstractScreen.formatMessage(24020027, deletion) +
    message(24020015) +
    fileName;
  getProcessMgr().getContentView().getDialogFactory().createMessageDialog(getWindow(), msg).setVisible(true);
  finishWithData(-11, msg, ((ArchiveProcess)getProcessMgr()).getResult());
}


/** Nächster Dialog */
@Override
public void onNextClicked(ActionEvent evt)
{
    // Tabelle löschen, gleiches fuer aktuelle Batch, um Garbage Collection
    // zu unterstuetzen
  batchModel.clear();
  currentFile = null;
    // Garbage Collector ansprechen
  System.gc();
  super.onNextClicked(evt);
}


// nested classes --------------------------------------------------------------

class ComboListener implements ItemListener
{
  @Override
  public void itemStateChanged(ItemEvent e)
  {
    // JComboBox reports a change as DESELECTED for the old item and SELECTED for the new one, so
    // filtering on SELECTED opens each chosen page once. Adding the blank to the emptied combo
    // also selects it and fires here, which onCountComboSelected ignores because it is not an
    // Integer.
    if (e.getStateChange() == ItemEvent.SELECTED)
      onCountComboSelected();
  }
}


class KeyListener2 implements KeyListener
{
  @Override
  public void keyPressed(KeyEvent evt)
  {
    // The page opens on key press; release and typed events need no handling.
    if (evt.getKeyCode() == KeyEvent.VK_ENTER)
    {
      onCountComboSelected();
    }
  }

  @Override
  public void keyReleased(KeyEvent e)
  {}

  @Override
  public void keyTyped(KeyEvent e)
  {}
}


class CursorMouseAdapter extends MouseAdapter
{
  /**
   * Never assigned in this class, so it must be set before the adapter gets events; entry shows a
   * hand cursor on it and exit restores the default.
   */
  SignedDocumentPanel owner;

  @Override
  public void mouseEntered(MouseEvent evt)
  {
    owner.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }

  @Override
  public void mouseExited(MouseEvent evt)
  {
    owner.setCursor(Cursor.getDefaultCursor());
  }
}


class SelectionListener implements ListSelectionListener
{
  @Override
  public void valueChanged(ListSelectionEvent evt)
  {
    // sel is -1 when the selection is cleared, for example when setModel replaces the model.
    int sel = table.getSelectedRow();
    if (sel >= 0)
    {
      currentFile = batchModel.getBatch(sel);
      // Stored so the next loadFiles reselects the same row.
      getWizard().setSelectedIndex(sel);
      int ac = currentFile.getRecords().length;
        // leere Zeile am Anfang, um den Listener für den Fall
        // des ersten Eintrags zu aktivieren
      countCombo.removeAllItems();
      countCombo.addItem(" ");
      // A file with 3 records yields the items blank, 1, 2, 3.
      for (int i=1; i<=ac; ++i)
        countCombo.addItem(i);
      setPageControlsVisible(true);
      // Decision buttons from a previously shown document are hidden when the row changes.
      setOverrideControlsVisible(false);
    }
    else
    {
      // With no row, the page controls are hidden, so none of them can reach showDocument while
      // currentFile is null.
      currentFile = null;
      setPageControlsVisible(false);
      setOverrideControlsVisible(false);
    }
  }
}


class ButtonListener implements ActionListener
{
  @Override
  public void actionPerformed(ActionEvent evt)
  {
    // Identity comparison works because the fields hold the factory-made buttons the listener was
    // added to; events from any other source are ignored.
    Object src = evt.getSource();
    if (src == firstPageButton)
      showFirstDocument();
    else
      if (src == lastPageButton)
        showLastDocument();
      else
        if (src == overrideButton)
          returnToList();
        else
          if (src == noOverrideButton)
            rejectDocument();
  }
}

}
