/*
 * Builds and drives an admin wizard page for a hash-tree archive: row and hash counts, archive
 * timestamp range and last checked tree IDs, plus actions to search and create over-signatures,
 * reset the tree check, export or import trees via a directory, and delete old data. buildLayout
 * places every component with absolute bounds. One ButtonListener routes clicks by comparing the
 * event source with the button fields. Counting, export, import and deletion run on their own
 * Thread subclasses, which set a wait cursor, call the AdminPageProvider, report through
 * MessageDialog and re-show the controls they hid.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JLabel;
import javax.swing.JTextField;

import welroren.secpki.bo.IncrHashTree;

/**
 * Relies on getProcessMgr() being an AdminPageProvider, since getAdminPageProvider casts it. The
 * page keeps no state of its own beyond its Swing components, whose visibility encodes which
 * sub-form (export, import, delete date) is open.
 */
public class HashArchivePanel extends WizardPanel {

   /**
    * Set in buildLayout from the signer context handler. Every IconButton field below is
    * reassigned from this factory there, so the instances made by the field initializers are
    * replaced before any listener is attached.
    */
   private ComponentFactory buttonFactory;

   private IconButton searchButton = new IconButton();
   private JLabel titleLabel = new JLabel();
   private JLabel totalRowsLabel = new JLabel();
   private JLabel totalRowsValue = new JLabel();
   private JLabel unsignedRowsLabel = new JLabel();
   private JLabel unsignedRowsValue = new JLabel();
   private JLabel overHashValue = new JLabel();
   private JLabel overHashLabel = new JLabel();
   private JLabel rootHashUnsignedValue = new JLabel();
   private JLabel rootHashUnsignedLabel = new JLabel();
   private JLabel unsignedOverSigsValue = new JLabel();
   private JLabel unsignedOverSigsLabel = new JLabel();
   private JLabel oldestTimestampValue = new JLabel();
   private JLabel oldestTimestampLabel = new JLabel();
   private IconButton overSigButton = new IconButton();
   private IconButton signButton = new IconButton();
   private JLabel newestTimestampValue = new JLabel();
   private JLabel newestTimestampLabel = new JLabel();
   private JLabel refreshWarningLabel = new JLabel();
   private IconButton refreshButton = new IconButton();
   private JLabel searchOverSigLabel = new JLabel();
   private JLabel completeLabel = new JLabel();
   private JLabel checkLabel = new JLabel();
   private JLabel lastOverHashIdLabel = new JLabel();
   private JLabel lastRootHashIdLabel = new JLabel();
   private IconButton resetButton = new IconButton();
   private JLabel exportWarningLabel = new JLabel();
   private IconButton exportButton = new IconButton();
   private JLabel exportDirLabel = new JLabel();
   private JTextField exportDirField = new JTextField();
   private IconButton exportStartButton = new IconButton();
   private JLabel importWarningLabel = new JLabel();
   private IconButton importButton = new IconButton();
   private JLabel importDirLabel = new JLabel();
   private JTextField importDirField = new JTextField();
   private IconButton importStartButton = new IconButton();
   private JLabel exportFromLabel = new JLabel();
   /**
    * Shown only with the export form; showExportOptions resets its date each time that form opens.
    */
   private DatePicker exportFromPicker = new DatePicker();
   private JLabel exportToLabel = new JLabel();
   private DatePicker exportToPicker = new DatePicker();

   private JLabel deleteLabel = new JLabel();
   /**
    * Hidden until the first delete click; its date becomes the upper bound passed to
    * deleteEntriesUntil.
    */
   private DatePicker deleteDatePicker = new DatePicker();
   private IconButton deleteButton = new IconButton();

   @Override
   public void onOpen() {
      // Superclass open handling runs first, then the components are created and added.
      super.onOpen();
      this.buildLayout();
   }

   private final void buildLayout() {
      // Used only for the delete-permission flag further down; the cast expects the client's
      // options object to be an AppOptions.
      AppOptions aopt = (AppOptions) getProcessMgr().getSecPkiClient().getOptions();

      // With a null layout nothing is placed automatically, so each component gets explicit pixel
      // bounds below.
      this.setLayout(null);
      this.setBackground(new Color(241, 245, 245));
      this.setSize(630, 507);
      this.buttonFactory = getProcessMgr().getSignerContext().getHandler();

      // Predefined cursor 12 is Cursor.HAND_CURSOR, set on each button.
      Cursor cursor = Cursor.getPredefinedCursor(12);
      // Style 0 is Font.PLAIN and 1 is Font.BOLD; font2 is used only for the title and font3 only
      // for the import button.
      Font font1 = new Font("Dialog", 0, 12);
      Font font2 = new Font("Dialog", 1, 12);
      Font font3 = new Font("Dialog", 0, 11);
      // One listener instance is shared by all buttons and tells them apart by event source.
      ButtonListener buttonListener = new ButtonListener();

      titleLabel.setText("Hashwertarchiv: Statsistik, Im-/Export");
      titleLabel.setBounds(41, 10, 325, 20);
      titleLabel.setFont(font2);
      this.add(titleLabel);

      // msg is reused as tooltip text for successive rows, so each tooltip is set right after msg
      // is reassigned.
      String msg = "Wenn Signatur und Dokument gleichzeitig in den Hashbaum eingetragen wurden, stehen sie in der selben Datenbank-Tabellenzeile. Dann steht eine Zeile für zwei Hashwerte. Siehe Lizenz-Dialog.";
      totalRowsLabel.setText("Zeilen in Signatur-Hashwert-Tabelle insgesamt:");
      totalRowsLabel.setBounds(41, 38, 325, 20);
      totalRowsLabel.setFont(font1);
      totalRowsLabel.setToolTipText(msg);
      add(totalRowsLabel);

      totalRowsValue.setBounds(378, 38, 181, 20);
      // 4 and 11 are SwingConstants.RIGHT and TRAILING; like the other value labels and the
      // buttons, this one ends at x 559 (378 + 181), so all numbers line up on one right edge.
      totalRowsValue.setHorizontalAlignment(4);
      totalRowsValue.setHorizontalTextPosition(11);
      // Until the first refresh, the four value labels read top to bottom as one prompt telling
      // the user to click refresh to query the values; CountThread overwrites them.
      totalRowsValue.setText("Aktualisieren");
      totalRowsValue.setFont(font1);
      totalRowsValue.setToolTipText(msg);
      this.add(totalRowsValue);

      msg = "Diese Zeilen werden bei der nächsten Zeitstempel-Übersignatur Teil eines aussagekräftigen Beweisdokuments.";
      unsignedRowsLabel.setText("Zeilen in Signatur-Hashwert-Tabelle noch ohne Über-Hashwert:");
      unsignedRowsLabel.setBounds(new Rectangle(41, 65, 378, 20));
      unsignedRowsLabel.setFont(font1);
      unsignedRowsLabel.setToolTipText(msg);
      this.add(unsignedRowsLabel);

      unsignedRowsValue.setBounds(420, 65, 139, 20);
      unsignedRowsValue.setHorizontalAlignment(4);
      unsignedRowsValue.setHorizontalTextPosition(11);
      unsignedRowsValue.setText("klicken,");
      unsignedRowsValue.setFont(font1);
      this.add(unsignedRowsValue);

      overHashValue.setText("um Werte");
      overHashValue.setFont(font1);
      overHashValue.setHorizontalAlignment(4);
      overHashValue.setHorizontalTextPosition(11);

      overHashValue.setBounds(378, 92, 181, 20);
      this.add(overHashValue);

      msg = "Hashwerte werden im Baum zusammengefasst und durch Über-Hashwerte referenziert.";
      overHashLabel.setText("Über-Hashwerte im Hash-Baum:");
      overHashLabel.setBounds(41, 92, 325, 20);
      overHashLabel.setFont(font1);
      overHashLabel.setToolTipText(msg);
      this.add(overHashLabel);

      rootHashUnsignedValue.setText("abzufragen.");
      rootHashUnsignedValue.setFont(font1);
      rootHashUnsignedValue.setRequestFocusEnabled(true);
      rootHashUnsignedValue.setHorizontalAlignment(4);
      rootHashUnsignedValue.setHorizontalTextPosition(11);
      rootHashUnsignedValue.setBounds(378, 119, 181, 20);
      this.add(rootHashUnsignedValue);

      msg = "Über-Hashwerte werden im Baum zusammengefasst und durch Wurzel-Hashwerte referenziert. Beim der nächsten Zeitstempel-Übersignatur werden die unsignierten Wurzel-Hashwerte mit einem Zeitstempel versehen.";
      rootHashUnsignedLabel.setText("Unsignierte Wurzel-Hashwerte im Hash-Baum:");
      rootHashUnsignedLabel.setFont(font1);
      rootHashUnsignedLabel.setBounds(41, 119, 325, 20);
      rootHashUnsignedLabel.setToolTipText(msg);
      this.add(rootHashUnsignedLabel);

      unsignedOverSigsValue.setText("-");
      unsignedOverSigsValue.setHorizontalAlignment(4);
      unsignedOverSigsValue.setHorizontalTextPosition(11);
      unsignedOverSigsValue.setBounds(403, 146, 156, 20);
      unsignedOverSigsValue.setFont(font1);
      this.add(unsignedOverSigsValue);

      msg = "Zeitstempel-Übersignaturen werden vor Ablauf der Algorithmeneignung durch höherwertige Zeitstempel übersigniert.";
      unsignedOverSigsLabel.setText("Übersignaturen, die selbst noch nicht übersigniert wurden:");
      unsignedOverSigsLabel.setFont(font1);
      unsignedOverSigsLabel.setBounds(41, 146, 358, 20);
      unsignedOverSigsLabel.setToolTipText(msg);

      this.add(unsignedOverSigsLabel);

      oldestTimestampValue.setText("-");
      oldestTimestampValue.setFont(font1);
      oldestTimestampValue.setHorizontalAlignment(4);
      oldestTimestampValue.setHorizontalTextPosition(11);
      oldestTimestampValue.setBounds(369, 173, 190, 20);
      this.add(oldestTimestampValue);

      oldestTimestampLabel.setBounds(41, 173, 323, 20);
      oldestTimestampLabel.setFont(font1);
      oldestTimestampLabel.setText("Datum des ältesten nicht-übersignierter Archivzeitstempels:");
      this.add(oldestTimestampLabel);

      newestTimestampValue.setHorizontalAlignment(4);
      newestTimestampValue.setFont(font1);
      newestTimestampValue.setText("-");
      newestTimestampValue.setBounds(369, 199, 190, 20);
      add(newestTimestampValue);

      newestTimestampLabel.setBounds(41, 199, 325, 20);
      newestTimestampLabel.setText("Datum des neuesten Archivzeitstempels:");
      newestTimestampLabel.setFont(font1);
      add(newestTimestampLabel);

      // Stays hidden until CountThread finds a newest archive timestamp. The factory call passes
      // the same 111 used as the button width in setBounds.
      this.overSigButton = this.buttonFactory.createButtonWithFallback((String) null, (String) null, "Übersignaturen", 111);
      this.overSigButton.setCursor(cursor);
      this.overSigButton.setBounds(448, 226, 111, 18);
      this.overSigButton.addActionListener(buttonListener);
      this.overSigButton.setVisible(false);
      this.add(this.overSigButton);

      refreshWarningLabel.setBounds(41, 257, 405, 60);
      refreshWarningLabel.setText(
            "<html>Die Aktualisierung der Anzeige kann je nach Anzahl der Hashwerte einige Minuten dauern und in dieser Zeit auf dem Datenbanksystem hohe Last verursachen.</html>:");
      refreshWarningLabel.setFont(font1);
      add(refreshWarningLabel);

      refreshButton = this.buttonFactory.createButtonWithFallback((String) null, (String) null, "Aktualisieren", 111);
      refreshButton.setCursor(cursor);
      refreshButton.setBounds(448, 267, 111, 18);
      refreshButton.addActionListener(buttonListener);
      refreshButton.requestFocus();

      this.add(refreshButton);

      this.searchButton = this.buttonFactory.createButtonWithFallback((String) null, (String) null, "Suchen", 111);
      this.searchButton.setCursor(cursor);
      this.searchButton.setBounds(448, 318, 111, 18);
      this.searchButton.addActionListener(buttonListener);
      this.add(this.searchButton);

      searchOverSigLabel.setText("Übersignatur zu einer Dokumentsignatur suchen:");
      searchOverSigLabel.setFont(font1);
      searchOverSigLabel.setBounds(41, 317, 325, 20);
      add(searchOverSigLabel);

      completeLabel.setBounds(41, 360, 325, 20);
      completeLabel.setFont(font1);
      completeLabel.setText("Hashbäume vervollständigen und übersignieren:");
      add(completeLabel);

      this.signButton = this.buttonFactory.createButtonWithFallback((String) null, (String) null, "Übersignieren", 111);
      this.signButton.setCursor(cursor);
      this.signButton.addActionListener(buttonListener);
      this.signButton.setBounds(448, 361, 111, 18);
      this.add(this.signButton);

      checkLabel.setBounds(41, 460, 325, 20);
      checkLabel.setFont(font1);
      checkLabel.setText("Hashbaum-Prüfung:");
      add(checkLabel);

      lastOverHashIdLabel.setBounds(41, 500, 325, 20);
      lastOverHashIdLabel.setFont(font1);
      lastOverHashIdLabel.setText("Zuletzt geprüfte Über-Hash ID: ");
      add(lastOverHashIdLabel);

      lastRootHashIdLabel.setBounds(41, 520, 325, 20);
      lastRootHashIdLabel.setFont(font1);
      lastRootHashIdLabel.setText("Zuletzt geprüfte Wurzel-Hash ID: ");
      add(lastRootHashIdLabel);

      resetButton = buttonFactory.createButtonWithFallback((String) null, (String) null, "Zurücksetzen", 111);
      resetButton.setCursor(cursor);
      resetButton.addActionListener(buttonListener);
      resetButton.setBounds(448, 521, 111, 18);
      add(resetButton);

      exportWarningLabel.setBounds(41, 550, 405, 60);
      exportWarningLabel.setText(
            "<html>Der Export aller Hashb&auml;ume kann sehr zeitintensiv sein und auf dem Datenbanksystem hohe Last verursachen.</html>");
      exportWarningLabel.setFont(font1);
      this.add(exportWarningLabel);

      // This button only opens the export form; exportStartButton starts the actual export.
      this.exportButton = this.buttonFactory.createButtonWithFallback((String) null, (String) null, "Hashtree-Export", 111);
      this.exportButton.setCursor(cursor);
      this.exportButton.setBounds(448, 570, 111, 18);
      this.exportButton.addActionListener(buttonListener);
      this.add(this.exportButton);

      exportDirLabel.setBounds(41, 600, 190, 18);
      exportDirLabel.setText("Exportverzeichnis eingeben:");
      exportDirLabel.setFont(font1);
      // Directory label, field, start button and both date rows stay hidden until
      // showExportOptions.
      exportDirLabel.setVisible(false);
      add(exportDirLabel);

      exportDirField.setBounds(240, 600, 200, 18);
      exportDirField.setFont(font1);
      exportDirField.setVisible(false);
      add(exportDirField);

      exportStartButton = this.buttonFactory.createButtonWithFallback((String) null, (String) null, "Export", 111);
      exportStartButton.setCursor(cursor);
      exportStartButton.setBounds(448, 600, 111, 18);
      exportStartButton.setVisible(false);
      exportStartButton.addActionListener(buttonListener);
      add(exportStartButton);

      exportFromLabel.setBounds(41, 625, 199, 18);
      exportFromLabel.setText("Hashbäume mit Zeitstempeln seit:");
      exportFromLabel.setFont(font1);
      exportFromLabel.setVisible(false);
      add(exportFromLabel);

      // default start of the export period
      exportFromPicker.setDate(new Date(870386400000L));
      exportFromPicker.setBounds(240, 625, 120, 18);
      exportFromPicker.setFont(font1);
      exportFromPicker.setVisible(false);
      add(exportFromPicker);

      exportToLabel.setBounds(41, 650, 199, 18);
      exportToLabel.setText("Hashbäume mit Zeitstempeln bis:");
      exportToLabel.setFont(font1);
      exportToLabel.setVisible(false);
      add(exportToLabel);

      // The upper bound defaults to the current moment. showExportOptions resets it on every
      // opening, and ExportThread adds one day before use.
      exportToPicker.setDate(new Date());
      exportToPicker.setBounds(240, 650, 120, 18);
      exportToPicker.setFont(font1);
      exportToPicker.setVisible(false);
      add(exportToPicker);

      // The import row overlaps the export date rows (y 625 to 675). That is why showExportOptions
      // hides the import warning and button while the export form is open, and ExportThread shows
      // them again.
      importWarningLabel.setBounds(41, 630, 405, 60);
      importWarningLabel.setText(
            "<html>Der Import mehrerer Hashb&auml;ume kann sehr zeitintensiv sein und auf dem Datenbanksystem hohe Last verursachen.</html>");
      importWarningLabel.setFont(font1);
      add(importWarningLabel);

      importButton = this.buttonFactory.createButtonWithFallback((String) null, (String) null, "Hashtree-Import", 111);
      importButton.setCursor(cursor);
      importButton.setBounds(448, 650, 111, 18);
      importButton.setFont(font3);
      importButton.addActionListener(buttonListener);
      add(importButton);

      importDirLabel.setBounds(41, 680, 190, 18);
      importDirLabel.setText("Importverzeichnis eingeben:");
      importDirLabel.setFont(font1);
      importDirLabel.setVisible(false);
      add(importDirLabel);

      importDirField.setBounds(240, 680, 200, 18);
      importDirField.setFont(font1);
      importDirField.setVisible(false);
      add(importDirField);

      importStartButton = this.buttonFactory.createButtonWithFallback((String) null, (String) null, "Import", 111);
      importStartButton.setCursor(cursor);
      importStartButton.setBounds(448, 680, 111, 18);
      importStartButton.setVisible(false);
      importStartButton.addActionListener(buttonListener);
      add(importStartButton);

      // Without the delete option, the delete label and button start hidden, so onDeleteClicked
      // cannot be reached from this page.
      boolean isDelAllowed = aopt.isDeleteDataOption();
      deleteLabel.setBounds(41, 704, 300, 36);
      deleteLabel.setText("<html>Logmessages und Hashwerte l&ouml;schen:</html>");
      deleteLabel.setFont(font1);
      deleteLabel.setVisible(isDelAllowed);
      add(deleteLabel);

      deleteDatePicker.setBounds(341, 714, 100, 18);
      deleteDatePicker.setFont(font1);
      // The picker becomes visible only on the first delete click.
      deleteDatePicker.setVisible(false);
      add(deleteDatePicker);

      deleteButton = this.buttonFactory.createButtonWithFallback((String) null, (String) null, "Löschen", 111);
      deleteButton.setCursor(cursor);
      deleteButton.setBounds(448, 714, 111, 18);
      deleteButton.addActionListener(buttonListener);
      deleteButton.setVisible(isDelAllowed);
      this.add(deleteButton);

      // messageLabel is inherited; moving it places it below the delete row.
      messageLabel.setLocation(15, 744);
   }

   @Override
   public void onShow() {
      // Reloads the tree-check IDs each time the page is shown, through the same path as a resize.
      this.onResize();
   }

   @Override
   public void onResize() {
      // Calls hashTreeCheckStatus with null, the same call resetHashTree uses to read the status
      // back after storing one. A null result would throw NullPointerException in showTreeStatus.
      IncrHashTree tree = this.getAdminPageProvider().hashTreeCheckStatus((IncrHashTree) null);
      this.showTreeStatus(tree);
   }

   private final void showTreeStatus(IncrHashTree treeStatus) {
      // Each call sets the whole label text, so repeated calls replace rather than append; the IDs
      // are concatenated as returned.
      this.lastOverHashIdLabel.setText("Zuletzt geprüfte Über-Hash ID: " + treeStatus.getLastOverHashId());
      this.lastRootHashIdLabel.setText("Zuletzt geprüfte Wurzel-Hash ID: " + treeStatus.getLastRootHashId());
   }

   public AdminPageProvider getAdminPageProvider() {
      // The cast throws ClassCastException if the process manager is not an AdminPageProvider.
      return (AdminPageProvider) super.getProcessMgr();
   }

   final void openSearchOverSig() {
      // Leaves this page by handing a fixed process name to the inherited selectProcess;
      // openOverSign and openViewOverSigs differ only in the name.
      this.selectProcess("SearchOverSig");
   }

   final void openOverSign() {
      this.selectProcess("OverSign");
   }

   final void openViewOverSigs() {
      this.selectProcess("ViewOverSigs");
   }

   final void refreshCounts() {
      // Closes any open export or import form, then counts on a new thread, so the click handler
      // returns immediately while the query runs.
      this.hideExportImportFields();

      CountThread countThread = new CountThread();
      countThread.start();
   }

   /**
    * Opens the export form with its range reset to the fixed default start through now. The import
    * warning and button are hidden because they overlap the date rows; ExportThread makes them
    * visible again when it finishes.
    */
   final void showExportOptions() {
      this.exportDirLabel.setVisible(true);
      this.exportDirField.setVisible(true);
      this.exportStartButton.setVisible(true);

      this.exportFromLabel.setVisible(true);
      this.exportFromPicker.setVisible(true);
      this.exportFromPicker.setDate(new Date(870386400000L));

      this.exportToLabel.setVisible(true);
      this.exportToPicker.setVisible(true);
      this.exportToPicker.setDate(new Date());

      this.importWarningLabel.setVisible(false);
      this.importButton.setVisible(false);

   }

   /**
    * Re-shows the directory controls; ExportThread hides them again as it starts, reading the
    * field's text after hiding it.
    */
   final void startExport() {
      this.exportDirLabel.setVisible(true);
      this.exportDirField.setVisible(true);
      this.exportStartButton.setVisible(true);

      ExportThread exportThread = new ExportThread();
      exportThread.start();
   }

   /**
    * Shows only the import directory form; the import button and warning keep their current
    * visibility.
    */
   final void showImportOptions() {
      this.importDirLabel.setVisible(true);
      this.importDirField.setVisible(true);
      this.importStartButton.setVisible(true);
   }

   /**
    * Works like startExport: ImportThread hides the field and start button again once it runs.
    */
   final void startImport() {
      this.importDirLabel.setVisible(true);
      this.importDirField.setVisible(true);
      this.importStartButton.setVisible(true);

      ImportThread importThread = new ImportThread();
      importThread.start();
   }

   /**
    * Stores a new IncrHashTree built with true, then reads the status back with null and displays
    * that. The labels therefore show what the provider returns after the reset, not the object
    * just passed in.
    */
   final void resetHashTree() {
      IncrHashTree treeStatus = new IncrHashTree(true);
      this.getAdminPageProvider().hashTreeCheckStatus(treeStatus);
      this.showTreeStatus(this.getAdminPageProvider().hashTreeCheckStatus((IncrHashTree) null));
   }

   /**
    * Hides the directory, start and date controls of both forms, but leaves the export and import
    * buttons and warnings untouched.
    */
   final void hideExportImportFields() {
      this.exportDirLabel.setVisible(false);
      this.exportDirField.setVisible(false);
      this.exportStartButton.setVisible(false);
      this.exportFromLabel.setVisible(false);
      this.exportFromPicker.setVisible(false);
      this.exportToLabel.setVisible(false);
      this.exportToPicker.setVisible(false);
      this.importDirLabel.setVisible(false);
      this.importDirField.setVisible(false);
      this.importStartButton.setVisible(false);
   }

   /**
    * Deletion takes two clicks, told apart by the picker's visibility. On the first click the
    * picker is hidden, so the label asks for a cut-off date, the button reads Start and the picker
    * opens at today minus ten years. On the second click the picker is visible, so the row is
    * hidden, its texts are restored for next time and DeleteThread is started.
    */
   final void onDeleteClicked() {
      if (this.deleteDatePicker.isVisible()) {
         // Hiding the row first means the button cannot be clicked again while the deletion runs.
         // DeleteThread re-shows the label and button, but not the picker.
         this.deleteLabel.setVisible(false);
         this.deleteDatePicker.setVisible(false);
         this.deleteButton.setVisible(false);

         this.deleteLabel.setText("<html>Logmessages und Hashwerte l&ouml;schen:</html>");
         this.deleteButton.setText("Löschen");

         DeleteThread deleteThread = new DeleteThread();
         deleteThread.start();

      } else {

         this.deleteLabel.setText("<html>Logmessages und Hashwerte bis zu diesem Datum l&ouml;schen:</html>");
         this.deleteButton.setText("Start");

         // preselect a date ten years back
         GregorianCalendar cal = new GregorianCalendar();
         // Field 1 is Calendar.YEAR, so only the year moves back by ten; day, month and time of
         // day stay as they are now.
         cal.add(1, -10);
         this.deleteDatePicker.setDate(cal.getTime());
         this.deleteDatePicker.setVisible(true);
      }
   }

   /**
    * Dispatches by reference equality between the event source and the button fields, so those
    * fields must hold the very buttons this listener was added to. Every branch except the two
    * start buttons and overSigButton first hides any open export or import form.
    */
   class ButtonListener implements ActionListener {
      ButtonListener() {
      }

      public void actionPerformed(ActionEvent e) {
         Object source = e.getSource();
         if (source == HashArchivePanel.this.searchButton) {
            HashArchivePanel.this.hideExportImportFields();
            HashArchivePanel.this.openSearchOverSig();
         } else if (source == HashArchivePanel.this.signButton) {
            HashArchivePanel.this.hideExportImportFields();
            HashArchivePanel.this.openOverSign();
         } else if (source == HashArchivePanel.this.exportButton) {
            HashArchivePanel.this.hideExportImportFields();
            HashArchivePanel.this.showExportOptions();
         } else if (source == HashArchivePanel.this.exportStartButton) {
            // No hiding here: startExport needs the form it reads from to stay on screen.
            HashArchivePanel.this.startExport();
         } else if (source == HashArchivePanel.this.importButton) {
            HashArchivePanel.this.hideExportImportFields();
            HashArchivePanel.this.showImportOptions();
         } else if (source == HashArchivePanel.this.deleteButton) {
            HashArchivePanel.this.hideExportImportFields();
            HashArchivePanel.this.onDeleteClicked();
         } else if (source == HashArchivePanel.this.importStartButton) {
            HashArchivePanel.this.startImport();
         } else if (source == HashArchivePanel.this.refreshButton) {
            HashArchivePanel.this.hideExportImportFields();
            HashArchivePanel.this.refreshCounts();
         } else if (source == HashArchivePanel.this.resetButton) {
            HashArchivePanel.this.hideExportImportFields();
            HashArchivePanel.this.resetHashTree();
         } else if (source == HashArchivePanel.this.overSigButton) {
            // Reachable only after CountThread has made this button visible.
            HashArchivePanel.this.openViewOverSigs();
         }
      }
   }

   /**
    * Runs the deletion off the click handler's thread. The wait cursor (predefined cursor 3,
    * Cursor.WAIT_CURSOR) is set first, and the previous cursor is restored at the end on both the
    * normal and the ParseException path.
    */
   class DeleteThread extends Thread {

      public void run() {
         Cursor oldCursor = HashArchivePanel.this.getCursor();
         HashArchivePanel.this.setCursor(Cursor.getPredefinedCursor(3));
         try {
            // The date is read once, before the confirmation, so the dialog shows exactly the
            // cut-off that is later passed to deleteEntriesUntil.
            Date dt = HashArchivePanel.this.deleteDatePicker.getDate();

            String msgTxt = "<html>Daten l&ouml;schen bis " + dt
                  + "?<br>Dieser Vorgang kann sehr zeitintensiv sein und auf dem Datenbanksystem hohe Last verursachen.</html>";

            MessageDialog md = new MessageDialog((Frame) HashArchivePanel.this.getWindow(),
                  "Daten löschen?", msgTxt, (String) null, (SignerContext) null, true);
            md.setVisible(true);

            // Deletion happens only if the dialog reports confirmation. A count of zero or less
            // gives no success message.
            boolean isDelete = md.isConfirmed();
            if (isDelete) {
               AdminPageProvider provider = HashArchivePanel.this.getAdminPageProvider();
               // The picked date is passed unchanged, unlike export, which adds a day to its upper
               // bound.
               int delCount = provider.deleteEntriesUntil(dt);
               if (delCount > 0) {
                  md = new MessageDialog((Frame) HashArchivePanel.this.getWindow(),
                        delCount + " Datenbank-Einträge wurden erfolgreich gelöscht.");
                  md.setVisible(true);
               }
            }
         } catch (ParseException pe) {
            MessageDialog md = new MessageDialog((Frame) HashArchivePanel.this.getWindow(),
                  "Das Datum konnte nicht gelesen werden: " + pe);
            md.setVisible(true);
         }

         // Restores the row hidden by onDeleteClicked. The picker stays hidden, so the next click
         // starts again at the date-choosing step.
         HashArchivePanel.this.deleteButton.setVisible(true);
         HashArchivePanel.this.deleteLabel.setVisible(true);
         HashArchivePanel.this.setCursor(oldCursor);
      }

   }

   /**
    * Imports trees from the typed directory. A trimmed entry that is null or empty cancels with a
    * message, and a negative count from importHashTrees is reported as an error.
    */
   class ImportThread extends Thread {
      public void run() {
         Cursor oldCursor = HashArchivePanel.this.getCursor();
         HashArchivePanel.this.setCursor(Cursor.getPredefinedCursor(3));

         // The field is hidden first, but its text can still be read below.
         HashArchivePanel.this.importButton.setVisible(false);
         HashArchivePanel.this.importDirField.setVisible(false);
         HashArchivePanel.this.importStartButton.setVisible(false);
         String inputDir = StringUtil.trimSpaces(HashArchivePanel.this.importDirField.getText());
         if (null == inputDir || inputDir.isEmpty()) {
            MessageDialog md = new MessageDialog((Frame) HashArchivePanel.this.getWindow(),
                  "Der Hashbaum-Import wurde abgebrochen.");
            md.setVisible(true);

         } else {
            // While importHashTrees runs, the directory label is reused as a progress line; it is
            // hidden afterwards.
            HashArchivePanel.this.importDirLabel.setText("<html>Hashb&auml;ume werden importiert...</html>");
            int importCount = HashArchivePanel.this.getAdminPageProvider().importHashTrees(inputDir);

            // For example, a count of 3 gives the success text with 3 and the directory, while -1
            // gives the error text.
            MessageDialog md = new MessageDialog((Frame) HashArchivePanel.this.getWindow(),
                  importCount < 0 ? "Beim Hashbaumimport ist ein Fehler aufgetreten."
                        : "Es wurden " + importCount + " Hashbäume aus dem Verzeichnis " + inputDir + " importiert.");
            md.setVisible(true);
         }

         HashArchivePanel.this.importDirLabel.setVisible(false);
         HashArchivePanel.this.importButton.setVisible(true);
         HashArchivePanel.this.setCursor(oldCursor);
      }
   }

   class ExportThread extends Thread {
      /**
       * Exports trees within the picked range. Any exception, including the one thrown for a blank
       * directory, ends in one error dialog showing the exception message. The cleanup below then
       * closes the form and re-shows the import row.
       */
      public void run() {
         Cursor oldCursor = HashArchivePanel.this.getCursor();
         HashArchivePanel.this.setCursor(Cursor.getPredefinedCursor(3));

         HashArchivePanel.this.exportButton.setVisible(false);
         HashArchivePanel.this.exportDirField.setVisible(false);
         HashArchivePanel.this.exportStartButton.setVisible(false);
         String outputDir = StringUtil.trimSpaces(HashArchivePanel.this.exportDirField.getText());
         try {
            // Throwing here sends the empty-directory case through the same catch block and
            // cleanup as a failed export.
            if (null == outputDir || outputDir.isEmpty())
               throw new Exception("Kein Export-Verzeicnis angegeben.");

            HashArchivePanel.this.exportDirLabel.setText("<html>Hashb&auml;ume werden exportiert...</html>");
            Date toDt = HashArchivePanel.this.exportToPicker.getDate();
            // The upper bound passed on is the day after the picked date: picking the 5th sends
            // the 6th to exportHashTrees, while the lower bound is passed as picked.
            toDt = DateUtils.addDays(toDt, 1);
            int exportCount = HashArchivePanel.this.getAdminPageProvider().exportHashTrees(outputDir,
                  HashArchivePanel.this.exportFromPicker.getDate(), toDt);

            MessageDialog md = new MessageDialog((Frame) HashArchivePanel.this.getWindow(),
                  "Es wurden " + exportCount + " Hashbäume ins Verzeichnis " + outputDir + " exportiert.");
            md.setVisible(true);

         } catch (Exception e) {

            MessageDialog md = new MessageDialog((Frame) HashArchivePanel.this.getWindow(),
                  "Der Hashbaum-Export konnte nicht durchgeführt werden: " + e.getMessage());
            md.setVisible(true);
         }

         // Runs after both success and failure. It clears the progress text, closes the export
         // form and re-shows the import warning and button that showExportOptions hid.
         HashArchivePanel.this.exportDirLabel.setText("");
         HashArchivePanel.this.exportDirLabel.setVisible(false);
         HashArchivePanel.this.exportButton.setVisible(true);

         HashArchivePanel.this.exportFromLabel.setVisible(false);
         HashArchivePanel.this.exportFromPicker.setVisible(false);
         HashArchivePanel.this.exportToLabel.setVisible(false);
         HashArchivePanel.this.exportToPicker.setVisible(false);

         HashArchivePanel.this.importWarningLabel.setVisible(true);
         HashArchivePanel.this.importButton.setVisible(true);
         HashArchivePanel.this.setCursor(oldCursor);
      }
   }

   /**
    * Fills the statistics labels from getArchiveStatistics. While the query runs, each label shows
    * a running note; if the result is null, they keep that note and overSigButton keeps its
    * current visibility.
    */
   class CountThread extends Thread {

      public void run() {
         Cursor oldCursor = HashArchivePanel.this.getCursor();
         HashArchivePanel.this.setCursor(Cursor.getPredefinedCursor(3));

         String txt = "Abfrage läuft";
         HashArchivePanel.this.totalRowsValue.setText(txt);
         HashArchivePanel.this.unsignedRowsValue.setText(txt);
         HashArchivePanel.this.overHashValue.setText(txt);
         HashArchivePanel.this.rootHashUnsignedValue.setText(txt);
         HashArchivePanel.this.unsignedOverSigsValue.setText(txt);
         HashArchivePanel.this.oldestTimestampValue.setText(txt);
         HashArchivePanel.this.newestTimestampValue.setText(txt);

         // One provider call supplies all seven values; the response getters are mapped to the
         // rows in the fixed order below.
         RunSummaryResponse summary = HashArchivePanel.this.getAdminPageProvider().getArchiveStatistics();
         if (summary != null) {

            HashArchivePanel.this.totalRowsValue.setText(Long.toString(summary.getTotalBytes()));
            HashArchivePanel.this.unsignedRowsValue.setText(Long.toString(summary.getTotalRecords()));
            HashArchivePanel.this.overHashValue.setText(Long.toString(summary.getElapsedTime()));
            HashArchivePanel.this.rootHashUnsignedValue.setText(Long.toString(summary.getMinValue()));
            HashArchivePanel.this.unsignedOverSigsValue.setText(Long.toString(summary.getMaxValue()));

            // Pattern: two-digit day, a dot, the full month name in the default locale, the year,
            // 24-hour time, then the quoted literal Uhr.
            DateFormat df = new SimpleDateFormat("dd.MMMM yyyy HH:mm 'Uhr'");

            Date oldest = summary.getStartedAt();
            // A null date shows a none-yet text instead of being formatted; the newest timestamp
            // below is handled the same way.
            HashArchivePanel.this.oldestTimestampValue.setText(null != oldest ? df.format(oldest) : "noch keine");

            Date newest = summary.getFinishedAt();
            // overSigButton is shown only when a newest archive timestamp exists, and is hidden
            // again if a later refresh finds none.
            boolean haveValues = null != newest;
            HashArchivePanel.this.newestTimestampValue.setText(newest != null ? df.format(newest) : "noch keine");
            HashArchivePanel.this.overSigButton.setVisible(haveValues);
         }

         HashArchivePanel.this.setCursor(oldCursor);
      }

   }
}
