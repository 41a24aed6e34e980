/*
 * Lists the external SecSign ID servers available for user logins in an editable, sortable table
 * and writes each cell edit back through the controller. The table model's listener turns a
 * single-row update into an updateExtServer call followed by a reload. The new and delete buttons
 * insert a placeholder server or remove the selected one after confirmation, then reload. Every
 * reload goes through loadServers, which fetches the server array from the AppController that owns
 * the controller and replaces the model's rows unless a cell is being edited.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import welroren.user.bo.ExtSecSignIdServ;

public class ExtSecSignIdServerPanel extends WizardPanel {

  private ServerTableModel tableModel = new ServerTableModel();

  private ImageLabel arrowIcon = new ImageLabel();
  private JLabel jljLabel1 = new JLabel();
  private JLabel jlLabel2 = new JLabel();
  private IconButton newButton = new IconButton();
  private IconButton delButton = new IconButton();
  private JTable serverTable = new JTable();
  private JScrollPane serverScrollPane = new JScrollPane();

  @Override
  public void onOpen() {
    super.onOpen();

    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(630, 507);

    // One resource jar resolves the icons of both buttons and the arrow label.
    ResourceJar r = getProcessMgr().getSecPkiClient().getResources();

    // Fonts
    Font headerFont = new Font("Dialog", Font.BOLD, 12);
    Font normalFont = new Font("Dialog", Font.PLAIN, 12);

    arrowIcon.setBounds(0, 35, 13, 11);
    add(arrowIcon);

    jljLabel1.setText("Verwaltung der externen SecSign ID Server, die für Benutzer-Logins zur Verfügung stehen");
    jljLabel1.setBounds(15, 30, 775, 20);
    jljLabel1.setFont(headerFont);
    add(jljLabel1);

    jlLabel2.setText("Der Tabelleninhalt ist editierbar.");
    jlLabel2.setBounds(15, 55, 775, 20);
    jlLabel2.setFont(normalFont);
    add(jlLabel2);

    // Tabelle
    serverTable.setModel(tableModel);
    // With the auto row sorter, view rows and model rows can differ once the user sorts, which is
    // why deleteServer converts the selected index.
    serverTable.setAutoCreateRowSorter(true);
    serverScrollPane.setBounds(15, 90, 775, 300);
    serverScrollPane.setViewportView(serverTable);
    serverTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    add(serverScrollPane);

    // Only the first three columns get a preferred width; any further column keeps the default.
    for (int colIdx = 0; colIdx < tableModel.getColumnCount(); colIdx++) {
      TableColumn col = serverTable.getColumnModel().getColumn(colIdx);

      switch (colIdx) {
      case 0:
        col.setPreferredWidth(250);
        break;
      case 1:
        col.setPreferredWidth(40);
        break;
      case 2:
        col.setPreferredWidth(385);
        break;
      }
    }

    ServerTableListener tableListener = new ServerTableListener();
    // The listener is registered on the model, so every change the model reports, cell edits
    // included, reaches ServerTableListener.
    tableModel.addTableModelListener(tableListener);

    // Buttons
    Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    delButton.setCursor(cursor);
    delButton.setBounds(600, 400, 62, 18);
    add(delButton);
    newButton.setCursor(cursor);
    newButton.setBounds(681, 400, 109, 18);
    add(newButton);

    delButton.setResolver(r);
    delButton.setIconKey("gfx/b_loeschen_off.gif");
    delButton.setRolloverKey("gfx/b_loeschen_on.gif");
    newButton.setResolver(r);
    newButton.setIconKey("gfx/b_newfield_off.gif");
    newButton.setRolloverKey("gfx/b_newfield_on.gif");

    arrowIcon.setIconResolver(r);
    arrowIcon.setNormalIconPath("gfx/pfeil.gif");

    ServerButtonListener bl = new ServerButtonListener();
    newButton.addActionListener(bl);
    delButton.addActionListener(bl);
  }

  @Override
  public void onShow() {
    // loadServers runs synchronously on the calling thread here, so the wait cursor shows while
    // the fetch is in progress.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    onResize();
  }

  @Override
  public void onResize() {
    loadServers();
  }

  class ServerTableListener implements TableModelListener {

    public void tableChanged(TableModelEvent e) {
      int firstRow = e.getFirstRow();
      int lastRow = e.getLastRow();
      int type = e.getType();

      ExtSecSignIdServerPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      switch (type) {
      case TableModelEvent.INSERT:
        Logger.logWarning("ext SecSign ID server TableModelEvent INSERT ignored");
        break;

      case TableModelEvent.DELETE:
        Logger.logWarning("ext SecSign ID server TableModelEvent DELETE ignored");
        break;

      case TableModelEvent.UPDATE:
        // Only single-row updates are written back. A whole-table change, which Swing's
        // TableModelEvent reports as rows 0 to Integer.MAX_VALUE, is logged here and skipped.
        if (firstRow != lastRow) {
          Logger.logWarning(
              "ext SecSign ID server TableModelEvent UPDATE from row " + firstRow + " to " + lastRow + " ignored");
          break;
        }

        // Because firstRow equals lastRow here, the loop runs once. The row comes from the model
        // event, so it is already a model index and needs no view conversion.
        for (int i = firstRow; i <= lastRow; i++) {
          ExtSecSignIdServ serv = tableModel.getServerAt(i);

          if (null != serv) {
            String msg = "Updating the external SecSign ID server " + serv + " because the user edited a cell in the table.";
            Logger.logInfo(msg);

            setMessageLabelText(msg);

            // The server's current id, host, port and description are sent. loadServers then
            // fetches the list again, so the table shows the stored state.
            getController().updateExtServer(serv.getId(), serv.getHostName(), serv.getPort(), serv.getDescription());
          }
        }

        loadServers();
        break;

      default:
        Logger.logWarning("unknown ext SecSign ID server TableModelEvent type " + type);
        break;
      }

      ExtSecSignIdServerPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

  } // class ServerTableListener

  private final boolean loadServers() {
    // A null result makes the method return false and leaves the table rows unchanged.
    ExtSecSignIdServ servers[] = ((AppController) getController().getOwner()).fetchExtSecSignIdServers();

    if (null == servers) {
      return false;
    }

    // Do not reset the table model while a cell is being edited
    if (serverTable.getEditingRow() >= 0 || serverTable.getEditingColumn() >= 0) {
      // Replacing the model during an edit would discard the value in the open editor, so the
      // fetched array is dropped in that case.
      return true;
    }

    tableModel.setServers(servers);

    return true;
  }

  public SecPKIAdminPages getController() {
    return (SecPKIAdminPages) super.getProcessMgr();
  }

  private final void addServer() {

    // A server with a placeholder host, port 25100 and a placeholder description is inserted and
    // the list reloaded, so the new row appears for the user to edit in place.
    getController().insertExtServer("enter host name here", 25100L, "enter description here");

    loadServers();
  }

  private final void deleteServer() {

    int selcetedRow = serverTable.getSelectedRow();

    // getSelectedRow returns -1 when nothing is selected; in that case only a hint dialog is
    // shown.
    if (selcetedRow < 0) {
      MessageDialog dialog = new MessageDialog((Frame) getWindow(),
          "Kein SecSign ID Server markiert", "Bitte markieren Sie den zu löschenden SecSign ID Server!");

      dialog.setVisible(true);
    } else {
      // transform the selected row index of the ListSelectionModel
      int selectedRowInModel = serverTable.convertRowIndexToModel(selcetedRow);
      // Example: after sorting by host, view row 0 may be model row 2, and reading the model with
      // the unconverted index would pick the wrong server.
      ExtSecSignIdServ serv = tableModel.getServerAt(selectedRowInModel);

      MessageDialog hp1 = new MessageDialog((Frame) getWindow(),
          "Externen SecSign ID Server löschen", "Soll der markierte externe SecSign ID Server gelöscht werden?", null,
          null, true);
      hp1.setVisible(true);
      // Deletion uses the server id and is followed by a reload; a cancelled dialog changes
      // nothing.
      if (hp1.isConfirmed()) {
        getController().deleteExtServer(serv.getId());
        loadServers();
      }

    }

  }

  class ServerButtonListener implements ActionListener {

    public void actionPerformed(ActionEvent ae) {
      Object source = ae.getSource();

      // Dispatch goes by source component, as no action commands are set on these buttons.
      if (source == newButton)
        addServer();
      else if (source == delButton)
        deleteServer();
    }

  } // class ServerButtonListener

}
