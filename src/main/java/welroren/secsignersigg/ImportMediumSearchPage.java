/*
 * Lets the user search imported media by date range and pick one for the contract list page.
 * onOpen builds the fixed layout and hooks up the search button and the table selection. onShow
 * and onResize fill the date pickers from the controller's stored range or a default, install a
 * fresh table model and show the controller's last result. The search button starts a
 * SearchThread: it reads the inputs, stores them in the controller, calls searchMediums off the
 * event thread and posts the results back. isNextEnabled stores the selected row's medium in the
 * controller before moving on.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import welroren.secpki.bo.ImportMedium;

public class ImportMediumSearchPage extends BottomButtonsLayout {
  
  private JTextField idFromField = new JTextField();

  private JLabel searchLabel = new JLabel();

  private JLabel statusLabel = new JLabel();

  private JLabel idFromLabel = new JLabel();

  private ImageLabel arrowIcon = new ImageLabel();

  private JLabel dateFromLabel = new JLabel();

  private JLabel dateToLabel = new JLabel();

  private IconButton searchButton = new IconButton();

  private JLabel idToLabel = new JLabel();

  private JTextField idToField = new JTextField();

  private JScrollPane resultScroll = new JScrollPane();

  private JTable resultTable = new JTable();;

  /**
   * Replaced on every onResize; the search thread and isNextEnabled use whichever model is current
   * at that moment.
   */
  private ImportMediumTableModel tableModel;

  private DatePicker dateToField = new DatePicker();

  private DatePicker dateFromField = new DatePicker();

  public void onOpen() {
    super.onOpen();
    buildLayout();
  }

  private final void buildLayout() {
    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(630, 507);
    searchLabel.setToolTipText("");
    searchLabel.setVerifyInputWhenFocusTarget(true);
    idFromField.setFont(new Font("Dialog", Font.BOLD, 12));
    idFromField.setBounds(new Rectangle(110, 86, 120, 21));
    searchLabel.setText("Importierte Medien suchen:");
    idToLabel.setBounds(new Rectangle(256, 84, 40, 24));
    idToLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    idToLabel.setForeground(Color.black);
    idToLabel.setBackground(Color.black);
    idToLabel.setText("bis:");
    idToField.setBounds(new Rectangle(294, 84, 120, 21));
    idToField.setFont(new Font("Dialog", Font.BOLD, 12));
    dateFromField.setAutoscrolls(false);
    resultScroll.setBounds(new Rectangle(15, 84, 595, 365));
    this.add(searchLabel);
    searchLabel.setForeground(Color.black);
    searchLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    searchLabel.setBounds(15, 30, 400, 24);
    statusLabel.setText("..");
    statusLabel.setForeground(Color.black);
    statusLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    statusLabel.setBounds(new Rectangle(15, 463, 400, 24));
    idFromLabel.setText("Medien-ID von:");
    idFromLabel.setBackground(Color.black);
    idFromLabel.setForeground(Color.black);
    idFromLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    idFromLabel.setBounds(new Rectangle(15, 84, 95, 21));
    this.add(arrowIcon);
    arrowIcon.setBounds(0, 36, 13, 11);
    dateFromLabel.setText("Datum von:");
    dateFromLabel.setBackground(Color.black);
    dateFromLabel.setForeground(Color.black);
    dateFromLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    dateFromLabel.setBounds(new Rectangle(15, 57, 80, 21));
    dateToLabel.setText("bis:");
    dateToLabel.setBackground(Color.black);
    dateToLabel.setForeground(Color.black);
    dateToLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    dateToLabel.setBounds(new Rectangle(256, 57, 40, 24));
    searchButton.setText("Suchen");
    searchButton.setActionCommand("Neuer Algorithmus");
    searchButton.setContentAreaFilled(true);
    searchButton.setOpaque(true);
    searchButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    searchButton.setBackground(Color.lightGray);
    searchButton.setBounds(new Rectangle(552, 57, 57, 18));
    dateFromField.setBounds(new Rectangle(110, 57, 120, 21));    
    this.add(dateFromLabel);
    this.add(dateToField);
    this.add(dateToLabel);
    this.add(dateFromField);
    this.add(idFromLabel);
    this.add(idFromField);
    this.add(idToLabel);
    this.add(idToField);
    this.add(searchButton);
    this.add(resultScroll);
    this.add(statusLabel);
    resultScroll.getViewport().add(resultTable);    
    dateToField.setBounds(new Rectangle(294, 57, 120, 21));
    resultTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    resultTable.getSelectionModel().addListSelectionListener(new SelectionListener());
    // The medium ID fields and labels are hidden, but they still exist, and the search thread
    // reads their text.
    idFromLabel.setVisible(false);
    idToLabel.setVisible(false);
    idToField.setVisible(false);
    idFromField.setVisible(false);
    // getProcessMgr must already be set, as the controller does before it calls onOpen.
    ResourceJar resJar = getProcessMgr().getSecPkiClient().getResources();    
    searchButton.setResolver(resJar);
    searchButton.setIconKey("gfx/b_suchen_off.gif");
    searchButton.setRolloverKey("gfx/b_suchen_on.gif");    
    arrowIcon.setIconResolver(resJar);
    arrowIcon.setNormalIconPath("gfx/pfeil.gif");
    
    SearchActionListener listener = new SearchActionListener();
    searchButton.addActionListener(listener);
  }

  public void onShow() {
    this.onResize();
  }

  public void onResize() {

    setMessageLabelText("");

    Date from = getSearchData().getDateFrom();
    Date to = getSearchData().getDateTo();

    // A single calendar is shifted step by step. Without a stored start it moves back one day, and
    // without a stored end it moves forward two days from there. With now at 10:00 on day D, the
    // defaults are D-1 10:00 to D+1 10:00. If only the start is stored, the end becomes now plus
    // two days.
    Calendar cal = new GregorianCalendar();
    Date now = new Date();
    cal.setTime(now);

    if (null != from) {
      dateFromField.setDate(from);
    }
    else {
      // default Verteilen: letzte 24 Stunden

      cal.add(Calendar.DATE, -1);

      Date yesterday = cal.getTime();

      dateFromField.setDate(yesterday);
    }
    if (null != to) {
      dateToField.setDate(to);
    }
    else {
      cal.add(Calendar.DATE, 2);

      Date tmorrow = cal.getTime();

      dateToField.setDate(tmorrow);
    }

    tableModel = new ImportMediumTableModel();
    resultTable.setModel(tableModel);

    // Shows the last stored search result; null means no search has succeeded and gives the "not
    // yet searched" text, while an empty array reports 0 media.
    ImportMedium mediums[] = getSearchData().getMediums();
    tableModel.setMediums(mediums);

    String statusMsg = null;
    if (null != mediums) {
      statusMsg = "Es wurden " + mediums.length + " importierte Medien in der Datenbank gefunden.";
    }
    else {
      statusMsg = "Es wurden noch keine Dokumente gesucht.";
    }

    statusLabel.setText(statusMsg);
  }

  @Override
  public boolean isNextEnabled() {
    // Blocks moving on until a row is selected; getWindow must return a Frame for the cast to the
    // dialog owner to work.
    if (resultTable.getSelectedRowCount() < 1) {

      MessageDialog dlg = new MessageDialog((Frame) getWindow(), "Bitte wählen Sie per Mausklick ein importiertes Medium aus.");
      dlg.setVisible(true);

      return false;
    }

    // This is the view row index; no sorter is installed here, so it matches the model row.
    ImportMedium med = tableModel.getMediumAt(resultTable.getSelectedRow());
    getSearchData().setSelectedMedium(med);

    return true;
  }
  
  /**
   * The process manager must be an ImportMediumController, or this cast throws ClassCastException.
   */
  public ImportMediumController getSearchData() {
    return (ImportMediumController) super.getProcessMgr();
  }

  class SelectionListener implements ListSelectionListener {
    public void valueChanged(ListSelectionEvent e) {
      int rowsSelected = resultTable.getSelectedRowCount();
      getNextButton().setEnabled(rowsSelected >= 0);
    }
  }

  final void onSearchClicked(ActionEvent e) {
    // The search runs off the event thread so the window stays responsive during the remote call.
    // The cursor, button, label and table are updated on the event thread.
    SearchThread t = new SearchThread();
    t.start();
  }

  class SearchThread extends Thread {
    /**
     * Each click creates a new thread; the button is disabled only once the first event-thread
     * task below runs.
     */
    public void run() {

      SwingUtilities.invokeLater(() -> {
        ImportMediumSearchPage.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        searchButton.setEnabled(false);
        statusLabel.setText("Es werden die Information über importierte Medien gelesen.");
      });

      // Blank ID text means no bound; if parseIntField returns null, the run ends before any
      // search is made.
      Integer idFrom = null;
      String fromInput = idFromField.getText();
      if (fromInput != null && !fromInput.trim().isEmpty()) {
        idFrom = parseIntField(fromInput, "'ImportMediumID von'", idFromField);
        if (null == idFrom) {
          return;
        }
      }

      Integer idTo = null;
      String toInput = idToField.getText();
      if (toInput != null && !toInput.trim().isEmpty()) {
        idTo = parseIntField(toInput, "'ImportMediumID bis'", idToField);
        if (null == idTo) {
          return;
        }
      }

      // If reading a picker throws, the error is only logged and any date not yet read stays null;
      // a failure on the end date leaves both dates null.
      Date dateTo = null;
      Date dateFrom = null;
      try {
        dateTo = dateToField.getDate();
        dateFrom = dateFromField.getDate();
      }
      catch (Exception ex) {
        Logger.logException(ex);
      }

      ImportMediumController ctrl = getSearchData();

      ctrl.setIdTo(idFrom);
      ctrl.setIdFrom(idTo);
      // The dates are stored so that the next onResize shows the same range instead of the
      // default.
      ctrl.setDateFrom(dateFrom);
      ctrl.setDateTo(dateTo);

      // The remote call runs on this worker thread; on failure the controller reports the error
      // and returns its previous list.
      ImportMedium[] mediums = ctrl.searchMediums(dateFrom, dateTo, idFrom, idTo);

      SwingUtilities.invokeLater(() -> {
        // mediums is null only if no search has ever succeeded; exactly one medium gets the
        // singular message.
        if (null != mediums) {
          tableModel.setMediums(mediums);
          String statusMsg = null;
          if (mediums.length == 1) {
            statusMsg = "Es wurde ein importiertes Medium in der Datenbank gefunden.";
          }
          else {
            statusMsg = "Es wurden " + mediums.length + " importierte Medien in der Datenbank gefunden.";
          }
          statusLabel.setText(statusMsg);
        }
        else {
          statusLabel.setText("Es wurden keine importierten Medien in der Datenbank gefunden.");
        }

        // The button is re-enabled in the same event-thread task that shows the result, so it
        // stays disabled while the search result is pending.
        searchButton.setEnabled(true);
        ImportMediumSearchPage.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      });
    }
  }

  class SearchActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Only events from the search button start a search; events from any other source are
      // ignored.
      if (e.getSource() == searchButton) {
        onSearchClicked(e);
        return;
      }
    }
  }

}
