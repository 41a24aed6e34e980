/*
 * Shows the data access rights in a table and lets the admin import, create or delete them. Every
 * show or resize starts a LoadRightsThread, which asks the controller for the record list and
 * fills the table through showRights. The three buttons share one listener that dispatches by
 * source object. New, delete and the wizard's next step each leave a DataItemHolder in the
 * controller's import model, which later steps read. Loading, importing and the delete
 * confirmation run on worker threads, and each shows a wait cursor until it finishes.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JLabel;

import welroren.bo.Org;
import welroren.workflow.bo.DataItem;

public class DataItemRightsPanel extends WizardPanel {

  private int selectedRow = -1;

  IconButton importButton = new IconButton();
  JLabel statusLabel = new JLabel();
  IconButton newRightButton = new IconButton();
  ImageLabel arrowLabel = new ImageLabel();
  JLabel overviewLabel = new JLabel();
  JLabel inUseLabel = new JLabel();
  JLabel unusedLabel = new JLabel();
  IconButton deleteButton = new IconButton();
  StyledLabel rightsTable = new StyledLabel("listOfDataItems");
  BooleanIcons legend = new BooleanIcons(Color.white);
  JLabel inUseIcon = new JLabel(legend.getCheckIcon());
  JLabel unusedIcon = new JLabel(legend.getCrossIcon());

  @Override
  public void onOpen() {
    super.onOpen();

    // Absolute layout: every component below is placed with setBounds, so moving one means
    // changing its coordinates by hand within the 630 by 507 panel.
    setLayout(null);

    setBackground(new Color(241, 245, 245));
    setSize(630, 507);

    importButton.setText("Import");
    importButton.setActionCommand("Datenzugriffsrechte importieren");
    importButton.setOpaque(true);
    importButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    add(importButton);
    importButton.setBackground(new Color(32, 40, 96));
    importButton.setForeground(Color.black);
    importButton.setFont(new Font("Dialog", 1, 12));
    importButton.setBounds(330, 467, 80, 20);

    statusLabel.setText("Die Datenzugriffsrechte werden gesucht ...");
    add(statusLabel);
    statusLabel.setBackground(new Color(204, 204, 204));
    statusLabel.setForeground(Color.black);
    statusLabel.setFont(new Font("Dialog", 0, 12));
    statusLabel.setBounds(15, 432, 300, 24);

    newRightButton.setText("Neues Datenzugriffsrecht");
    newRightButton.setActionCommand("Datenzugriffsrechte importieren");
    newRightButton.setOpaque(true);
    newRightButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    add(newRightButton);
    newRightButton.setBackground(new Color(32, 40, 96));
    newRightButton.setForeground(Color.black);
    newRightButton.setFont(new Font("Dialog", 1, 12));
    newRightButton.setBounds(240, 467, 80, 20);

    arrowLabel.setText("jsecIconLabel");
    add(arrowLabel);
    arrowLabel.setBounds(0, 36, 13, 11);

    overviewLabel.setText("Übersicht aller Datenzugriffsrechte:");
    add(overviewLabel);
    overviewLabel.setForeground(Color.black);
    overviewLabel.setFont(new Font("Dialog", 1, 12));
    overviewLabel.setBounds(15, 30, 320, 24);

    inUseLabel.setText("in Verwendung");
    add(inUseLabel);
    inUseLabel.setBackground(new Color(204, 204, 204));
    inUseLabel.setForeground(Color.black);
    inUseLabel.setFont(new Font("Dialog", 0, 12));
    inUseLabel.setBounds(355, 432, 100, 24);

    unusedLabel.setText("nicht in Verwendung");
    add(unusedLabel);
    unusedLabel.setBackground(new Color(204, 204, 204));
    unusedLabel.setForeground(Color.black);
    unusedLabel.setFont(new Font("Dialog", 0, 12));
    unusedLabel.setBounds(500, 432, 130, 24);

    inUseIcon.setBounds(324, 435, 22, 18);
    add(inUseIcon);

    unusedIcon.setBounds(470, 435, 22, 18);
    add(unusedIcon);

    deleteButton.setText("Löschen");
    deleteButton.setActionCommand("Datenzugriffrechte importieren");
    deleteButton.setOpaque(true);
    deleteButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    add(deleteButton);
    deleteButton.setBackground(new Color(32, 40, 96));
    deleteButton.setForeground(Color.black);
    deleteButton.setFont(new Font("Dialog", 1, 12));
    deleteButton.setBounds(440, 467, 80, 20);

    rightsTable.setBounds(15, 96, 595, 336);
    // The table must load its column setup before it is sorted and added. If loading throws, the
    // error is logged and the method returns, so the table is never added and the icon keys and
    // button listeners below are never set.
    try {
      rightsTable.load(getProcessMgr().getSecPkiClient().getOptions(), DataItemHolder.class, (Frame) getWindow(), true);
    } catch (SecSignerException ex) {
      Logger.logException(ex);
      Logger.logInfo("SelectableTable init: " + ex.getMessage());
      return;
    }

    // Rows are ordered by the first column and cannot be edited in place.
    rightsTable.sortByColumn(0);
    rightsTable.setEditable(false);
    add(rightsTable);

    importButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
    importButton.setIconKey("gfx/b_import_off.gif");
    importButton.setRolloverKey("gfx/b_import_on.gif");
    newRightButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
    newRightButton.setIconKey("gfx/b_anlegen_off.gif");
    newRightButton.setRolloverKey("gfx/b_anlegen_on.gif");
    deleteButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
    deleteButton.setIconKey("gfx/b_loeschen_off.gif");
    deleteButton.setRolloverKey("gfx/b_loeschen_on.gif");
    arrowLabel.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
    arrowLabel.setNormalIconPath("gfx/pfeil.gif");

    // One listener instance serves all three buttons and tells them apart by comparing the event
    // source against the component fields.
    RightsButtonListener rbl = new RightsButtonListener();
    importButton.addActionListener(rbl);
    newRightButton.addActionListener(rbl);
    deleteButton.addActionListener(rbl);
  }

  @Override
  public void onShow() {
    // Showing the panel goes through onResize, so the rights list is fetched again each time the
    // panel becomes visible.
    onResize();
  }

  /**
   * Each resize starts a fresh LoadRightsThread instead of loading on the event thread, so the
   * interface stays responsive while the request runs.
   */
  @Override
  public void onResize() {
    (new DataItemRightsPanel.LoadRightsThread()).start();
  }

  private final void showRights(List<DataItemHolder> items) {
    // The table is cleared first, so a null or empty list leaves it empty. With, for example, 3
    // items the status reads that 3 rights were found and the view scrolls to the top row.
    rightsTable.clear();

    if (items != null) {
      rightsTable.addObjects(items);
      if (!items.isEmpty()) {
        rightsTable.scrollToRow(0);
        statusLabel.setText("Es wurden " + items.size() + " Datenzugriffsrechte gefunden.");
      } else {
        statusLabel.setText("Es wurden keine Datenzugriffsrechte gefunden.");
      }
    } else {
      statusLabel.setText("Es wurden keine Datenzugriffsrechte gefunden.");
    }
  }

  @Override
  public boolean isNextEnabled() {
    // onDelete reuses this check. With no row selected it shows a hint dialog and returns false;
    // otherwise it stores the selected holder as the controller's import model for the following
    // step.
    if (rightsTable.getSelectedCount() < 1) {
      (new MessageDialog((Frame) getWindow(),
          "Bitte wählen Sie ein Datenzugriffsrecht aus. Danke.")).setVisible(true);
      return false;
    }

    // Prepare model for import
    DataItemHolder model = (DataItemHolder) rightsTable.getSelectedObject();

    getController().setImportModel(model);

    return true;
  }

  /**
   * Narrows the generic process manager to SecPKIAdminPages; the cast throws ClassCastException if
   * the panel runs under another manager type.
   */
  public SecPKIAdminPages getController() {
    return (SecPKIAdminPages) super.getProcessMgr();
  }

  final void onImport(ActionEvent event) {
    // The chosen file is read and sent off the event thread, so the wait cursor can show while
    // this runs.
    ImportRightsThread thread = new ImportRightsThread();
    thread.setPriority(Thread.NORM_PRIORITY);
    thread.start();
  }

  final void onNew(ActionEvent event) {
    DataItemHolder model = new DataItemHolder();
    DataItem item = new DataItem();

    item.setUsageCount(0L);
    item.setRevision(0L);

    model.setDataItem(item);
    model.setFlag(false); // neue DataItems können nie in Verwendung sein

    // The fresh holder becomes the import model before the switch to EditDataItem, so that step
    // works on this new item and not on a previously selected one.
    getController().setImportModel(model);

    // Jump to edit dialog
    selectProcess("EditDataItem");
  }

  final void onDelete(ActionEvent event) {
    // isNextEnabled both checks the selection and stores it as import model, so the flag read next
    // belongs to the selected row. A true flag blocks deletion with a message.
    if (this.isNextEnabled()) {
      if (getController().getImportModel().getFlag()) {
        MessageDialog d = new MessageDialog((Frame) getWindow(),
            "Dieses Datenzugriffsrecht ist in Verwendung und kann nicht gelöscht werden.");
        d.setVisible(true);
        return;
      }

      // The delete confirmation runs on its own thread, which reloads the list once the delete
      // request is sent.
      DeleteRightThread thread = new DeleteRightThread();
      thread.start();

      // This runs on the calling thread right after start(), so the organisation is cleared
      // without waiting for the user's answer in the confirmation dialog.
      this.getController().setOrg((Org) null);
    }
  }

  class DeleteRightThread extends Thread {

    @Override
    public void run() {
      DataItemRightsPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      MessageDialog d = new MessageDialog((Frame) DataItemRightsPanel.this.getWindow(),
          "Datenzugriffsrecht löschen", "Wollen Sie dieses Datenzugriffsrecht wirklich löschen?", null, null, true);

      d.setVisible(true);
      // Only on confirmation is the id of the import model, stored by isNextEnabled, sent as an
      // int. The list is reloaded in either case.
      if (d.isConfirmed()) {
        getController().sendIntRequest(getController().getImportModel().getDataItem().getId().intValue());
      }
      (new DataItemRightsPanel.LoadRightsThread()).start();

      DataItemRightsPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  class LoadRightsThread extends Thread {

    @Override
    public void run() {
      DataItemRightsPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // Only a response with status code 0 updates the table. A null response or any other status
      // leaves the current rows and status text as they were, and the cursor is still reset.
      RecordListResponse rslt = getController().sendRequestEmpty();
      if (rslt != null) {
        if (0 == rslt.getStatusCode()) {
          List records;

          // The raw list is passed to showRights, which takes its elements as DataItemHolder
          // objects.
          records = rslt.getRecords();
          showRights(records);
        }
      }

      DataItemRightsPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  class ImportRightsThread extends Thread {

    @Override
    public void run() {
      DataItemRightsPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      FileInputStream fis = null;

      try {
        JFileChooser chooser = new JFileChooser();
        String fileName = null;

        // If the chooser is cancelled, fileName stays null, so nothing is read or sent and only
        // the cursor is reset.
        if (chooser.showOpenDialog(DataItemRightsPanel.this.getWindow()) == JFileChooser.APPROVE_OPTION) {
          if (chooser.getSelectedFile() != null)
            fileName = chooser.getSelectedFile().getAbsolutePath();
        }

        if (null != fileName) {
          // The file is opened through the client's openInputStream. The InputStreamReader is
          // built without a charset, so the text is decoded with the platform default.
          fis = DataItemRightsPanel.this.getProcessMgr().getSecPkiClient().openInputStream(fileName);
          BufferedReader br = new BufferedReader(new InputStreamReader(fis));
          List<String> lst = new ArrayList<String>();
          String next = null;
          while ((next = br.readLine()) != null) {
            // Only lines starting with '#' are dropped; blank lines are kept and sent. For a file
            // holding '# header', 'A' and 'B', the array sent is {A, B}.
            if (!next.startsWith("#")) // skip Comments
            {
              lst.add(next);
            }
          }

          String[] rights = new String[lst.size()];
          for (int i = 0; i < lst.size(); i++) {
            rights[i] = lst.get(i);
          }
          CountsResponse xml = getController().sendStringArray(rights);

          String mandanten = DataItemRightsPanel.this.getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName();

          // The response's offset is reported as the number of newly added rights, and its total
          // as the count now held for the organisation short name.
          String msg = "Das Importieren von Datenzufriffsrechten war erfolgreich. Es sind für den Mandanten " + mandanten + " " + xml.getOffset().toString()
              + " neue Datenzufriffsrechte hinzugefügt worden. " + "Es gibt jetzt für den Mandanten " + mandanten + " " + xml.getTotal().toString()
              + " Datenzufriffsrechte im System.";

          (new MessageDialog((Frame) DataItemRightsPanel.this.getWindow(), msg)).setVisible(true);

          (new DataItemRightsPanel.LoadRightsThread()).start();
        }
      } catch (Exception ex) {
        (new MessageDialog((Frame) DataItemRightsPanel.this.getWindow(),
            "Fehler beim Einlesen der Importdatei " + ex)).setVisible(true);
      } finally {
        // Closing happens in finally, so the stream is released after a read or send failure too.
        // Any error from close itself is ignored.
        try {
          if (null != fis) {
            fis.close();
          }
        } catch (Exception e) {
        }
      }

      DataItemRightsPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  class RightsButtonListener implements ActionListener {

    public void actionPerformed(ActionEvent event) {
      // Dispatch goes by the source component, so the action command strings set in onOpen play no
      // part here.
      Object source = event.getSource();

      if (source == importButton)
        onImport(event);
      else if (source == newRightButton)
        onNew(event);
      else if (source == deleteButton)
        onDelete(event);
    }
  }
}
