/*
 * Edits one scheduled server process: its description, weekly execution periods in a table, a
 * retry timeout, an optional parameter, and an e-mail alert recipient and text. onOpen lays out
 * the components. onShow calls onResize, which reloads everything from the schedule returned by
 * getSchedule and from the alert admins fetched through the owning AppController. The crlMode flag
 * switches loading, the default description and saving to the CRL path of the selected CA. Saving
 * validates on the calling thread, and both saving and deleting send their request from a
 * background thread. The save thread stores a newly created schedule in the same field that
 * getSchedule caches.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import welroren.bo.AlertAdmin;
import welroren.bo.Schedule;
import welroren.bo.SchedulePeriod;
import welroren.secpki.api.SecPKIResponse;

/**
 * GUI for scheduler
 *
 */
public class SchedulePage extends BottomButtonsLayout
{
    /**
     * Status text colour for an active schedule; an inactive or unknown state is shown in red.
     */
    private Color activeColor = new Color(0x4ab14c);
    private ImageLabel arrowIconHeader = new ImageLabel();
    private JLabel     headerLabel = new JLabel();
    private JLabel     operationLabel = new JLabel();
    private JLabel     nameLabel = new JLabel();
    private JLabel     descriptionLabel = new JLabel();
    private JTextField descriptionField = new JTextField();
    private JLabel     executionLabel = new JLabel();
    private JLabel     statusLabel = new JLabel();
    private ImageLabel arrowIconConflict = new ImageLabel();
    private JLabel     conflictLabel = new JLabel();
    private JLabel     timeoutLabel = new JLabel();
    private JTextField timeoutField = new JTextField();
    private JLabel     minutesLabel = new JLabel();
    private ImageLabel arrowIconRow2 = new ImageLabel();
    private JLabel     mailLabel = new JLabel();
    private JLabel     recipientLabel = new JLabel();
    private JComboBox<String> recipientCombo = new JComboBox<>();
    private JLabel     mailTextLabel = new JLabel();
    private JScrollPane mailTextScroll = new JScrollPane();
    private JTextArea  mailTextArea = new JTextArea();
    private IconButton deleteButton = new IconButton();
    private IconButton saveButton = new IconButton();
    private ImageLabel arrowIconParams = new ImageLabel();
    private JLabel     paramLabel = new JLabel();
    private JLabel      paramNameLabel = new JLabel();
    private JTextField   paramField = new JTextField();
    private ImageLabel arrowIconMail = new ImageLabel();
    private JTable       periodTable = new JTable();
    private JScrollPane  periodScroll = new JScrollPane();
    /**
     * Backs periodTable; onResize clears and refills it, and validation and saving read the
     * periods back from it.
     */
    private SchedulePeriodTableModel periodModel = new SchedulePeriodTableModel();
    /**
     * Created by the component factory in onOpen, so both period buttons are null until onOpen has
     * run.
     */
    private IconButton addPeriodButton;
    private IconButton removePeriodButton;
    private JCheckBox sendOnSuccessBox = new JCheckBox();
    /**
     * Alert admins in combo order: recipient combo item i maps to list index i - 1, because combo
     * item 0 is the no-mail entry.
     */
    private List<AlertAdmin> alertAdmins;
    /**
     * Filled by getSchedule on its first successful load, or by the save thread when it has to
     * create a new schedule.
     */
    private Schedule schedule;
    /**
     * Set once by the constructor; makes the page use the CRL schedule of the selected CA instead
     * of the controller's first schedule.
     */
    private boolean crlMode;

    public SchedulePage( boolean forCrl )
    {
      crlMode = forCrl;
    }

    @Override
    public void onOpen()
    {
        super.onOpen();
        // construction part
        setLayout(null);
        setBackground(new Color(0xf1f5f5));
        setSize(630, 507);

        ComponentFactory bf = getProcessMgr().getSignerContext().getHandler();
        addPeriodButton = bf.createButtonWithFallback((String) null, (String) null, "neu", 80);
        removePeriodButton = bf.createButtonWithFallback((String) null, (String) null, "löschen", 80);
        Font headerFont = bf.deriveBoldFont(new Font("Dialog", Font.BOLD, 12));
        Font baseFont = bf.derivePlainFont(new Font("Dialog", Font.PLAIN, 12));

        add(arrowIconHeader);
        arrowIconHeader.setBounds(0, 45, 13, 11);
        headerLabel.setText("Bearbeiten eines zeitabhängigen, automatisch ausgeführten Verarbeitungsprozess:");
        add(headerLabel);
        headerLabel.setForeground(Color.black);
        headerLabel.setFont(headerFont);
        headerLabel.setBounds(15, 38, 480, 24);

        operationLabel.setText("Vorgang:");
        // In CRL mode the operation and process-name labels are never added; the server process is
        // set to a fixed value when saving in that mode.
        if (!crlMode) {
          add(operationLabel);
        }
        operationLabel.setForeground(Color.black);
        operationLabel.setFont(baseFont);
        operationLabel.setBounds(15, 73, 80, 21);

        nameLabel.setNextFocusableComponent(descriptionField);
        if (!crlMode) {
          add(nameLabel);
        }
        nameLabel.setFont(baseFont);
        nameLabel.setBounds(120, 73, 490, 24);

        descriptionLabel.setText("Beschreibung:");
        add(descriptionLabel);
        descriptionLabel.setForeground(Color.black);
        descriptionLabel.setFont(baseFont);
        descriptionLabel.setBounds(15, 105, 80, 22);

        add(descriptionField);
        descriptionField.setBounds(120, 105, 490, 24);
        executionLabel.setText("Ausführung:");
        add(executionLabel);
        executionLabel.setForeground(Color.black);
        executionLabel.setFont(baseFont);
        executionLabel.setBounds(15, 138, 80, 22);

        statusLabel.setForeground(Color.black);
        statusLabel.setFont(baseFont);
        statusLabel.setBounds(120, 138, 250, 22);
        add(statusLabel);

        periodTable.setModel(periodModel);
        periodScroll.setBounds(15, 168, 595, 150);
        periodScroll.setViewportView(periodTable);
        add(periodScroll);

        removePeriodButton.setText("Löschen");
        removePeriodButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(removePeriodButton);
        removePeriodButton.setBounds(550, 141, 80, 18);

        addPeriodButton.setText("Neu");
        addPeriodButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(addPeriodButton);
        addPeriodButton.setBounds(430, 141, 109, 18);

        add(arrowIconConflict);
        arrowIconConflict.setBounds(0, 334, 13, 11);

        conflictLabel.setText("Konfliktlösung bei konkurierenden Zugriffen mehrerer SecPKI-Server:");
        add(conflictLabel);
        conflictLabel.setForeground(Color.black);
        conflictLabel.setFont(headerFont);
        conflictLabel.setBounds(15, 328, 480, 22);

        timeoutLabel.setText("Timeout:");
        add(timeoutLabel);
        timeoutLabel.setForeground(Color.black);
        timeoutLabel.setFont(baseFont);
        timeoutLabel.setBounds(15, 355, 60, 24);

        timeoutField.setNextFocusableComponent(paramField);
        add(timeoutField);
        timeoutField.setBounds(120, 355, 50, 24);

        minutesLabel.setText("Minuten");
        add(minutesLabel);
        minutesLabel.setForeground(Color.black);
        minutesLabel.setFont(baseFont);
        minutesLabel.setBounds(180, 355, 50, 24);

        add(arrowIconRow2);
        arrowIconRow2.setBounds(0, 144, 13, 11);

        mailLabel.setText("Verschicken einer EMail-Benachrichtigung:");
        add(mailLabel);
        mailLabel.setForeground(Color.black);
        mailLabel.setFont(headerFont);
        mailLabel.setBounds(15, 443, 380, 22);
        
        sendOnSuccessBox.setForeground(Color.black);
        sendOnSuccessBox.setFont(headerFont);
        sendOnSuccessBox.setBounds(400, 443, 250, 22);
        sendOnSuccessBox.setText("Mail auch im Erfolgsfall senden");
        // Hidden until RecipientItemListener sees a recipient other than the no-mail entry
        // selected.
        this.sendOnSuccessBox.setVisible(false);
        
        add(sendOnSuccessBox);

        recipientLabel.setText("Empfänger:");
        add(recipientLabel);
        recipientLabel.setForeground(Color.black);
        recipientLabel.setFont(baseFont);
        recipientLabel.setBounds(15, 471, 100, 22);

        recipientCombo.setNextFocusableComponent(mailTextArea);
        add(recipientCombo);
        recipientCombo.setBackground(Color.white);
        recipientCombo.setFont(baseFont);
        recipientCombo.setBounds(120, 471, 490, 24);

        mailTextLabel.setText("EMail-Text:");
        add(mailTextLabel);
        mailTextLabel.setForeground(Color.black);
        mailTextLabel.setFont(baseFont);
        mailTextLabel.setBounds(15, 507, 100, 24);

        mailTextScroll.setOpaque(true);
        add(mailTextScroll);
        mailTextScroll.setBounds(120, 507, 490, 67);

        mailTextArea.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        mailTextScroll.setViewportView(mailTextArea);

        deleteButton.setText("Löschen");
        deleteButton.setContentAreaFilled(true);
        deleteButton.setOpaque(true);
        deleteButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(deleteButton);
        deleteButton.setBounds(428, 580, 80, 18);
        // Starts hidden; onResize shows it only for a loaded schedule whose id is at least 1000.
        deleteButton.setVisible(false);

        saveButton.setText("Speichern");
        saveButton.setContentAreaFilled(true);
        saveButton.setOpaque(true);
        saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        saveButton.setBounds(525, 580, 80, 18);
        add(saveButton);

        arrowIconParams.setBounds(0, 393, 13, 11);
        // The parameter widgets start hidden, and onResize shows them only when the loaded
        // schedule has an alert option.
        arrowIconParams.setVisible(false);
        add(arrowIconParams);

        paramLabel.setText("Parameter für den auszuführenden Verarbeitungsprozess:");
        paramLabel.setForeground(Color.black);
        paramLabel.setFont(headerFont);
        paramLabel.setBounds(15, 387, 480, 22);
        paramLabel.setVisible(false);
        add(paramLabel);

        paramNameLabel.setText("Parameter:");
        paramNameLabel.setForeground(Color.black);
        paramNameLabel.setFont(baseFont);
        paramNameLabel.setBounds(15, 412, 100, 24);
        paramNameLabel.setVisible(false);
        add(paramNameLabel);

        paramField.setNextFocusableComponent(recipientCombo);
        paramField.setBounds(120, 411, 110, 24);
        paramField.setVisible(false);
        add(paramField);

        add(arrowIconMail);
        arrowIconMail.setBounds(0, 449, 13, 11);

        getBackButton().setBounds(0, 580, 80, 16);

        saveButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        saveButton.setIconKey("gfx/b_speichern_off.gif");
        saveButton.setRolloverKey("gfx/b_speichern_on.gif");

        deleteButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        deleteButton.setIconKey("gfx/b_loeschen_off.gif");
        deleteButton.setRolloverKey("gfx/b_loeschen_on.gif");

        removePeriodButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        removePeriodButton.setIconKey("gfx/b_loeschen_off.gif");
        removePeriodButton.setRolloverKey("gfx/b_loeschen_on.gif");

        addPeriodButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        addPeriodButton.setIconKey("gfx/b_newfield_off.gif");
        addPeriodButton.setRolloverKey("gfx/b_newfield_on.gif");

        arrowIconHeader.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowIconHeader.setNormalIconPath("gfx/pfeil.gif");

        arrowIconConflict.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowIconConflict.setNormalIconPath("gfx/pfeil.gif");

        arrowIconRow2.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowIconRow2.setNormalIconPath("gfx/pfeil.gif");

        arrowIconMail.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowIconMail.setNormalIconPath("gfx/pfeil.gif");

        arrowIconParams.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowIconParams.setNormalIconPath("gfx/pfeil.gif");

        // A single listener serves all four buttons and tells them apart by event source.
        ButtonListener buttonListener = new ButtonListener();
        saveButton.addActionListener(buttonListener);
        deleteButton.addActionListener(buttonListener);
        addPeriodButton.addActionListener(buttonListener);
        removePeriodButton.addActionListener(buttonListener);
        recipientCombo.addItemListener(new RecipientItemListener());
    }

    @Override
    public void onShow()
    {
        // Data is reloaded through onResize on every show, so unsaved edits from an earlier visit
        // are replaced.
        onResize();
        descriptionField.requestFocus();
    }

    @Override
    public void onResize()
    {
        // Components stay disabled while loading and are re-enabled in the finally block, even
        // when loading throws.
        disableComponents();

        JComboBox<String> dayOfWeekEditor = new JComboBox<>();
        dayOfWeekEditor.addItem("Mon");
        dayOfWeekEditor.addItem("Die");
        dayOfWeekEditor.addItem("Mit");
        dayOfWeekEditor.addItem("Don");
        dayOfWeekEditor.addItem("Fre");
        dayOfWeekEditor.addItem("Sam");
        dayOfWeekEditor.addItem("Son");

        int idx = 0;
        // Columns 0 and 4 get the day-of-week combo: idx++ leaves idx at 1, and adding 3 makes it
        // 4.
        periodTable.getColumnModel().getColumn(idx++).setCellEditor(new DefaultCellEditor(dayOfWeekEditor));
        idx += 3;
        periodTable.getColumnModel().getColumn(idx).setCellEditor(new DefaultCellEditor(dayOfWeekEditor));

        ScheduleCellRenderer renderer = new ScheduleCellRenderer();
        // One shared renderer draws every column and the header.
        for(int idx2 = 0; idx2 < periodTable.getColumnCount(); idx2++)
        {
          periodTable.getColumnModel().getColumn(idx2).setCellRenderer(renderer);
        }
        periodTable.getTableHeader().setDefaultRenderer(renderer);
        periodTable.setSelectionBackground(new Color(0x7fcce3));
        // Periods are cleared before loading so that repeated onResize calls don't pile up rows.
        periodModel.clearPeriods();
        try {
            Schedule scheduleItem = getSchedule();
            Boolean active = null;

            if (scheduleItem != null) {
              // only schedules with an ID of at least 1000 can be deleted
              if (scheduleItem.getId() != null && scheduleItem.getId() >= 1000) {
                deleteButton.setVisible(true);
              }

              active = scheduleItem.getActive();

              if (scheduleItem.getAlertOption() != null) {
                arrowIconParams.setVisible(true);
                paramLabel.setVisible(true);
                paramNameLabel.setVisible(true);
                paramField.setText("" + scheduleItem.getAlertOption());
                paramField.setVisible(true);
              }
            }
            // A null active value is treated as inactive.
            if (Boolean.TRUE.equals(active)) {
                statusLabel.setForeground(activeColor);
                statusLabel.setText("Prozess aktiv");
            } else {
                statusLabel.setForeground(Color.RED);
                statusLabel.setText("Prozess nicht aktiv");
            }

            final String noEMailMsg = "Keine EMail-Benachrichtigung";
            // Item 0 is the no-mail entry and the admins follow in list order; both the
            // preselection below and the save thread rely on this offset of one.
            recipientCombo.removeAllItems();
            recipientCombo.addItem(noEMailMsg);
            alertAdmins = ((AppController)getProcessMgr().getOwner()).fetchAlertAdmins();
            if (alertAdmins != null) {
                // compose the list of possible EMail notification recipients
                String address;
                for (AlertAdmin alertAdmin : alertAdmins) {
                    address = alertAdmin.getMailTo();
                    // An admin without its own address is listed with placeholder text instead.
                    if (null == address) {
                        address = "Adresse aus Properties";
                    }
                    recipientCombo.addItem(alertAdmin.getAlertType() + " : " + address);
                }
                // The mail text is editable only when at least one admin exists; a null list
                // leaves its enabled state unchanged.
                this.mailTextArea.setEnabled( !alertAdmins.isEmpty() );
            }
            String description;
            if( scheduleItem != null )
            {
              description = (null == scheduleItem.getDescription()) ?
                              "" : scheduleItem.getDescription();
              // The schedule's period array is copied into a new ArrayList before it is given to
              // the model.
              SchedulePeriod[] periods = scheduleItem.getSchedulePeriods();
              ArrayList<SchedulePeriod> periodsList = new ArrayList<>(
                  Arrays.asList(periods));
              periodModel.setPeriods(periodsList);

              // A null retry count shows as an empty timeout field, which isNextEnabled accepts
              // and the save thread turns back into null.
              if (null != scheduleItem.getRetryTimes()) {
                timeoutField.setText(scheduleItem.getRetryTimes().toString());
              } else {
                timeoutField.setText("");
              }

              nameLabel.setText(scheduleItem.getServerProcess());
              // Selects the combo entry whose admin id matches the stored one, offset by one: a
              // match at list index 2 selects combo item 3. Without a match, the no-mail entry
              // added first stays selected.
              if (scheduleItem.getAlertEmailFlag() && alertAdmins != null) {
                // select an item corresponding to alert notifications recipient
                for (idx= 0; idx<alertAdmins.size(); idx++) {
                  if (alertAdmins.get(idx).getId().equals(
                      scheduleItem.getAlertAdminId())) {
                    recipientCombo.setSelectedIndex(idx + 1);
                    break;
                  }
                }
              }
              mailTextArea.setText(scheduleItem.getAlertText());
            }
            else
            {
                // A new CRL schedule gets a description naming the selected CA, other new
                // schedules start blank, and in both cases one default period is added.
                if (crlMode) {
                  description = "CRL download from '" +
                                getSecPkiContext().getSelectedCa().getName() + "'";
                }
                else {
                  description = "";
                }
                addDefaultPeriod();
                mailTextArea.setText(description+"\n");
                deleteButton.setVisible(false);
            }
            descriptionField.setText( description );

            if( StringUtil.isNullOrEmpty( mailTextArea.getText() ))
              mailTextArea.setText( "Hinweis zum Schedule '" + scheduleItem.getDescription() + "'" );
            
            // The success-mail checkbox is ticked only when the loaded schedule's alert-always
            // value is TRUE; null counts as not ticked.
            Boolean sendOnSuccess = scheduleItem != null ? scheduleItem.getAlertAlways() : null;
            this.sendOnSuccessBox.setSelected( Boolean.TRUE.equals( sendOnSuccess ));
        }
        finally {
          enableComponents();
        }
    }

    /**
     * While the field is still null, each call tries the load again; once a schedule is found it
     * is cached. In CRL mode the schedule is taken only from a response with status code 0.
     * Otherwise the first of the controller's schedules is used, or null when there are none.
     */
    private final Schedule getSchedule()
    {
      if( null == this.schedule ) {
        if( this.crlMode ) {
          ScheduleResponse response =
              getSecPkiContext().loadOcspConfig( getSecPkiContext().getSelectedCa().getId().intValue() );
          if( response != null &&
              0 == response.getStatusCode() ) {
            this.schedule = response.getSchedule();
          }
        }
        else {
          Schedule[] schedules = getController().getSchedules();
          schedule = ((schedules != null) && (schedules.length > 0))
                         ? schedules[0] : null;
        }
      }
      return this.schedule;
    }

    @Override
    public boolean isNextEnabled()
    {
        // Checks run in this order: description, at least one period, no overlaps, mail text,
        // timeout. The first failure shows its dialog and stops.
        if( !checkNotEmptyField(descriptionField.getText(), "die Beschreibung", descriptionField))
        {
            return false;
        }

        java.util.List<SchedulePeriod> periods = periodModel.getPeriods();
        if( periods.isEmpty() )
        {
          new MessageDialog( (java.awt.Frame) getWindow(),
              "Bitte legen Sie mindestens einen Ausführungszeitraum an." ).setVisible(true);

          return false;
        }

        // we check for the overlapping of calendar events
        if( 1 < periods.size() )
        {
          SchedulePeriod lastPeriod = null;
          // After sorting, each period is compared only with its predecessor, and then the last
          // one with the first to close the cycle. For sorted A, B, C this checks B against A, C
          // against B, and finally C against A.
          Collections.sort( periods );

          for( SchedulePeriod period : periods )
          {
            if(( null != lastPeriod ) && ( period.isOverlapping( lastPeriod )))
            {
              new MessageDialog( (java.awt.Frame) getWindow(), "Die Zeitabschnitte dürfen sich nicht überlappen. " +
                                                       "Bitte korrigieren Sie Ihre Eingabe." )
                  .setVisible(true);
              return false;
            }
            lastPeriod = period;
          }

          if( lastPeriod.isOverlapping( periods.get( 0 )))
          {
            new MessageDialog( (java.awt.Frame) getWindow(), "Der letzte Zeitabschnitt darf sich nicht mit " +
                                                     "dem ersten überlappen. " +
                                                     "Bitte korrigieren Sie Ihre Eingabe." )
                .setVisible(true);
            return false;
          }
        }

        // The mail text is required only when a real recipient, an index above 0, is chosen.
        if ((recipientCombo.getSelectedIndex() > 0) &&
            !checkNotEmpty(mailTextArea.getText(), "den Benachrichtigungstext")) {
          mailTextArea.requestFocus();
          return false;
        }
        final String timeoutText = timeoutField.getText();
        // An empty timeout is allowed; anything else must parse as an int, so 15 passes while 1.5
        // or 15min fail. The save thread's Integer.valueOf depends on this check having passed.
        if (!timeoutText.isEmpty()) {
          try {
            Integer.valueOf(timeoutText);
          } catch (NumberFormatException e) {
            new MessageDialog( (java.awt.Frame) getWindow(),
                "Bitte geben Sie für den Timeout eine ganze Zahl an." ).setVisible(true);
            timeoutField.requestFocus();
            return false;
          }
        }
        return true;
    }

    /**
     * getController serves the non-CRL load and save; getSecPkiContext serves the CRL paths. Both
     * cast the same process manager.
     */
    public SecPKIAdminPages getController ()
    {
        return (SecPKIAdminPages)super.getProcessMgr();
    }
    public CaAdminPages getSecPkiContext ()
    {
        return (CaAdminPages)super.getProcessMgr();
    }

    /**
     * Validation and its dialogs run on the calling thread; only the save request itself runs on a
     * new thread.
     */
    final void onSaveClicked()
    {
        // if we have the user reaction
        if( isNextEnabled() )
        {
            SaveScheduleThread saveThread = new SaveScheduleThread();
            saveThread.start();
        }
    }
    /**
     * Nothing is validated here; the confirmation dialog appears inside the delete thread.
     */
    final void onDeleteClicked(ActionEvent e)
    {
        DeleteScheduleThread deleteThread = new DeleteScheduleThread();
        deleteThread.setPriority( Thread.NORM_PRIORITY );
        deleteThread.start();
    }
    /**
     * Adds a period from start day id 1 at 02:30 to end day id 7 at 23:59 with a daily interval;
     * it is used by the add button and for a new schedule alike.
     */
    final void addDefaultPeriod()
    {
        SchedulePeriod period = new SchedulePeriod();

        period.setStartDayOfWeekId(1l);
        period.setStartHour(2);
        period.setStartMinute(30);
        period.setEndDayOfWeekId(7l);
        period.setEndHour(23);
        period.setEndMinute(59);
        period.setInterval(24*3600); // seconds per day
        periodModel.addPeriod(period);
    }

    /**
     * Removes a period only when a row is selected and more than one row exists, so this button
     * never empties the table.
     */
    final void removeSelectedPeriod()
    {
        int selectedRow = periodTable.getSelectedRow();
        if( (0<=selectedRow) && (1<periodTable.getRowCount()) )
        {
            periodModel.removePeriod(selectedRow);
        }
    }

    class DeleteScheduleThread extends Thread
    {
        @Override
        public void run()
        {
            Cursor previousCursor = getCursor();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // Without a loaded schedule, only an information dialog is shown.
            if (schedule != null) {
              MessageDialog msgDialog = new MessageDialog((java.awt.Frame)getWindow(),
                      "Verarbeitungsprozess löschen",
                      "Soll der Verarbeitungsprozess '" +
                      schedule.getDescription() + "' wirklich gelöscht werden ?",
                  null, null, true );
              msgDialog.setVisible(true);
              if( msgDialog.isConfirmed() ) {
                  getBackButton().setEnabled(false);
                  saveButton.setEnabled(false);

                  // The deletion goes through fetchScheduleStatus on the owning AppController;
                  // only status code 0 shows the success notice and navigates back.
                  StatusErrorResponse response =
                          ((AppController)getProcessMgr().getOwner()).fetchScheduleStatus( schedule);
                  if (   (response != null) &&
                         (0 == response.getStatusCode())
                  ) {
                      msgDialog = new MessageDialog( (java.awt.Frame) getWindow(),
                          "Der Schedule wurde gelöscht. Falls weitere SecPKI-Servern auf diesem" +
                          " Datenbank-Schema arbeiten, stoppen und starten Sie bitte die weiteren" +
                          " SecPKI-Server, damit auch diese von der Änderung in der Datenbank erfahren." );
                      msgDialog.setVisible(true);
                      runBackAction();
                  }
                  // The buttons are re-enabled whatever the response was, so a failed request
                  // leaves the page usable.
                  getBackButton().setEnabled(true);
                  saveButton.setEnabled(true);
              }
            }
            else {
              MessageDialog msgDialog =
                  new MessageDialog( (java.awt.Frame) getWindow(),
                      "Es existiert kein Verarbeitungsprozess, der gelöscht werden könnte." );
              msgDialog.setVisible(true);
            }

            setCursor(previousCursor);
        }
    }
    class SaveScheduleThread extends Thread
    {
        @Override
        public void run()
        {
            Cursor previousCursor = getCursor();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            getBackButton().setEnabled(false);
            deleteButton.setEnabled(false);

            // we create a new item if we have previously got nothing
            boolean newItemFlag;
            // With nothing loaded, a new schedule is created for the user's organisation and
            // stored as inactive. It stays in the field, so another save after a failed request
            // reuses it.
            if (schedule == null) {
              schedule = new Schedule();
              schedule.setOrgId(getProcessMgr().getSecPkiClient().getUserId().getOrgId());
              schedule.setActive(Boolean.FALSE);
            }
            // Computed after any creation, so it is also true for a loaded schedule that has no
            // id; it only decides which success message is shown.
            newItemFlag = (null == schedule.getId());

            schedule.setDescription(descriptionField.getText());

            List<SchedulePeriod> periods = periodModel.getPeriods();
            // The periods are copied into a fresh array that is set on the schedule.
            ArrayList<SchedulePeriod> bufPeriods = new ArrayList<SchedulePeriod>(periods);
            schedule.setSchedulePeriods(bufPeriods.toArray(new SchedulePeriod[0]));

            final String timeout = timeoutField.getText();
            // An empty timeout clears the retry count.
            if (timeout.isEmpty()) {
              schedule.setRetryTimes((Integer) null);
            } else {
              schedule.setRetryTimes(Integer.valueOf(timeout));
            }

            schedule.setAlertAlways(sendOnSuccessBox.isSelected());
            
            // The combo index minus one gives the admin list position; for example, combo item 1
            // is admin 0.
            if (recipientCombo.getSelectedIndex() > 0) {
              // create the alert descriptor to return to server
              schedule.setAlertEmailFlag(Boolean.TRUE);
              int idx = recipientCombo.getSelectedIndex() - 1;
              if (alertAdmins != null) {
                AlertAdmin alertAdmin = alertAdmins.get( idx );
                schedule.setAlertAdminId(alertAdmin.getId());
              }
              schedule.setAlertText(mailTextArea.getText().trim());
            } else {
              // blocking the sending of EMail
              schedule.setAlertEmailFlag( Boolean.FALSE );
              schedule.setAlertAdminId((Long) null);
              schedule.setAlertText((String) null);
            }
            // When parseIntOrNull returns a value, the parameter is stored as an integer;
            // otherwise the alert option is cleared.
            if( SecDialogPanel.parseIntOrNull( paramField.getText() ) != null )
            {
              schedule.setAlertOption(Integer.valueOf(paramField.getText()));
            }
            else
              schedule.setAlertOption((Integer)null);
            
            final SecPKIResponse response;
            // CRL mode sets a fixed server process and saves under the selected CA's id; otherwise
            // the controller saves the schedule.
            if( crlMode ) {
              schedule.setServerProcess( "welroren.secpki.bl.RevokedCertBL.requestCertificateRevocationList" );
              response = getSecPkiContext().saveCrlSchedule(
                                          getSecPkiContext().getSelectedCa().getId().intValue(),
                                          schedule);
            }
            else
              response = getController().sendScheduleSave(schedule);

            // Only status code 0 shows the success dialog and navigates back; any other outcome
            // leaves the page open with its buttons re-enabled.
            if( (response != null) &&
                (0 == response.getStatusCode()) )
            {
              String message = "Die Änderung wurde erfolgreich gespeichert.";
              if( newItemFlag )
                message = "Ein neuer Verarbeitungsprozess wurde erfolgreich angelegt.";
              MessageDialog msgDialog = new MessageDialog( (java.awt.Frame) getWindow(), message );
              msgDialog.setVisible(true);
              runBackAction();
            }
            getBackButton().setEnabled(true);
            deleteButton.setEnabled(true);
            setCursor(previousCursor);
        }
    }

    class RecipientItemListener implements ItemListener
    {
      @Override
      public void itemStateChanged(ItemEvent event) {
        // Only SELECTED events are handled, so the event that deselects the previous item doesn't
        // change the checkbox visibility.
        if( event.getStateChange() == ItemEvent.SELECTED )
           sendOnSuccessBox.setVisible( !(recipientCombo.getSelectedIndex() == 0) );
      }
    }
    /**
     * Dispatches by comparing the event source with each button field; events from any other
     * component are ignored.
     */
    class ButtonListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            final Object actionSource = e.getSource();
            if( actionSource == saveButton )
            {
                onSaveClicked();
            }
            else if( actionSource == deleteButton )
            {
                onDeleteClicked(e);
            }
            else if( actionSource == addPeriodButton )
            {
                addDefaultPeriod();
            }
            else if( actionSource == removePeriodButton )
            {
                removeSelectedPeriod();
            }
        }
    }
}
