/*
 * Swing wizard panel that lists schedules in a table and lets the user stop, stop-and-restart, run
 * once or delete the selected ones, or view those currently running. onOpen builds and places the
 * controls and wires one shared button listener and a table mouse listener. onShow calls onResize,
 * which configures the table and queues ScheduleInitThread on the event thread; that task disables
 * the controls, runs reloadSchedules and enables them again. Every action first calls
 * isNextEnabled, which stores the selected schedules and row indices in the controller; the action
 * then reads them back through getSchedules. The restoreSelection flag lets deleteSelected stop
 * the next reload from reselecting rows by their old indices.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import welroren.bo.Schedule;

/**
 * Panel showing all defined schedules.
 */

public class ScheduleOverviewPanel extends WizardPanel {
    /**
     * When true, reloadSchedules reselects the rows whose indices the controller last stored;
     * deleteSelected clears it for one reload, and reloadSchedules sets it back to true after any
     * load that returns a list.
     */
    private boolean restoreSelection = true;

    private IconButton newButton = new IconButton();
    private IconButton stopButton = new IconButton();
    private IconButton stopRestartButton = new IconButton();
    private IconButton runOnceButton = new IconButton();
    private IconButton deleteButton = new IconButton();
    private ImageLabel iconLabel = new ImageLabel();
    /**
     * Heading above the table.
     */
    private JLabel labelUeber = new JLabel();
    /**
     * Status line under the table; reloadSchedules rewrites it with the number of schedules read.
     */
    private JLabel labelEs = new JLabel();
    private JScrollPane jScrollPane = new JScrollPane();
    private JTable jList = new JTable();
    /**
     * Model shared by reloadSchedules, which fills it, and isNextEnabled, which looks up a
     * schedule by row index.
     */
    private ScheduleTableModel listElements = new ScheduleTableModel();
    private IconButton showRunningButton = new IconButton();
    
    
/**
 * Initializes the GUI controls.
 */    
    @Override
    public void onOpen() {
        super.onOpen();
        this.setLayout(null);
        this.setBackground(new Color(241, 245, 245));
        this.setSize(630, 600);

        this.newButton.setText("Neu Anlegen");
        this.newButton.setContentAreaFilled(true);
        this.newButton.setOpaque(true);
        this.newButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.add(this.newButton);
        this.newButton.setBounds(364, 467, 160, 18);
        // The create button is placed and wired but stays hidden; nothing in this panel makes it
        // visible.
        this.newButton.setVisible(false);
        
        this.stopButton.setText("Stop");
        this.stopButton.setContentAreaFilled(true);
        this.stopButton.setOpaque(true);
        this.stopButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.add(this.stopButton);
        this.stopButton.setBounds(410,  61, 45, 24);

        this.stopRestartButton.setText("Stop + Starten");
        this.stopRestartButton.setContentAreaFilled(true);
        this.stopRestartButton.setOpaque(true);
        this.stopRestartButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.add(this.stopRestartButton);
        this.stopRestartButton.setBounds(467,  61, 65, 24);

        this.runOnceButton.setText("Run once");
        this.runOnceButton.setContentAreaFilled(true);
        this.runOnceButton.setOpaque(true);
        this.runOnceButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        this.add(this.runOnceButton);
        this.runOnceButton.setBounds(545, 61, 95, 24);

        // Small arrow icon to the left of the heading.
        this.add(this.iconLabel);
        this.iconLabel.setBounds(0, 36, 13, 11);

        this.labelUeber.setText("\u00dcbersicht aller ereignisgesteuerten Prozesse:");
        this.add(this.labelUeber);
        this.labelUeber.setForeground(Color.black);
        this.labelUeber.setFont(new Font("Dialog", Font.BOLD, 12));
        this.labelUeber.setBounds(15, 30, 480, 24);

        this.labelEs.setText("Es wurden keine Verarbeitungsprozesse aus der Datenbank gelesen.");
        this.add(this.labelEs);
        this.labelEs.setForeground(Color.black);
        this.labelEs.setFont(new Font("Dialog", Font.PLAIN, 12));
        this.labelEs.setBounds(15, 532, 400, 22);

        this.add(this.jScrollPane);
        this.jScrollPane.setBackground(Color.white);
        this.jScrollPane.setBounds(15, 96, 597, 436);
        
        // Hidden until a single click selects only inactive CRL download schedules;
        // reloadSchedules hides it again.
        deleteButton.setLocation(15, 470);
        deleteButton.setVisible(false);
        deleteButton.setText("Löschen");
        deleteButton.setContentAreaFilled(true);
        deleteButton.setOpaque(true);
        deleteButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(deleteButton);

        // Each button takes its images from the client's resources, with separate images for
        // normal and rollover state.
        this.newButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        this.newButton.setIconKey("gfx/b_neu_verarb_proz_off.gif");
        this.newButton.setRolloverKey("gfx/b_neu_verarb_proz_on.gif");
        this.stopButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        this.stopButton.setIconKey("gfx/b_stop_off.gif");
        this.stopButton.setRolloverKey("gfx/b_stop_on.gif");
        this.stopRestartButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        this.stopRestartButton.setIconKey("gfx/b_stop_starten_off.gif");
        this.stopRestartButton.setRolloverKey("gfx/b_stop_starten_on.gif");
        this.runOnceButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        this.runOnceButton.setIconKey("gfx/b_single_start_off.gif");
        this.runOnceButton.setRolloverKey("gfx/b_single_start_on.gif");
        this.deleteButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        this.deleteButton.setIconKey("gfx/b_loeschen_off.gif");
        this.deleteButton.setRolloverKey("gfx/b_loeschen_on.gif");
        this.iconLabel.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        this.iconLabel.setNormalIconPath("gfx/pfeil.gif");
        
        // The handler builds this button with a text label and a width of 200 instead of image
        // keys.
        getProcessMgr().getSignerContext().getHandler().applyTextButton(showRunningButton, "Laufende Schedules anzeigen", 200);
        showRunningButton.setLocation(15, 560);
        add(showRunningButton);
        // The inherited next button keeps its horizontal position and moves down to the row of the
        // running-schedules button.
        getNextButton().setLocation((int) getNextButton().getLocation().getX(), 560);

        // One listener serves all six buttons and tells them apart by event source.
        ButtonListener listener = new ButtonListener();

        this.newButton.addActionListener(listener);
        this.stopButton.addActionListener(listener);
        this.stopRestartButton.addActionListener(listener);
        this.runOnceButton.addActionListener(listener);
        this.deleteButton.addActionListener(listener);
        this.showRunningButton.addActionListener(listener);
        // Double clicks and single clicks on the table are handled by TableMouseListener.
        this.jList.addMouseListener(new TableMouseListener());
    }

/**
 * Called when the panel view is shown.
 */    
    @Override
    public void onShow() {
        onResize();
    }
    
/**
 * Set up the table and start loading the schedules.
 */    
    @Override
    public void onResize() {
        // The table setup runs on every resize, and the loading starts again.
        this.jList.setModel(this.listElements);
        // The model must be set before the column model is used, because the columns come from the
        // model.
        this.jScrollPane.setViewportView(this.jList);
        
        this.jList.setSelectionBackground(new Color(127, 204, 227));
        // Only the first column gets a preferred width; the others share the remaining space.
        this.jList.getColumnModel().getColumn(0).setPreferredWidth(300);
        
        // One renderer instance is shared by every column.
        DistributionCellRenderer rend = new DistributionCellRenderer();
        for(int i=0; i<this.jList.getColumnCount(); i++) {
            this.jList.getColumnModel().getColumn(i).setCellRenderer(rend);
        }
        // Multiple selection is needed because stop, restart, run once and delete act on every
        // selected row.
        this.jList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        
        // Loading is queued on the event thread so this callback returns without waiting for the
        // database.
        SwingUtilities.invokeLater(new ScheduleInitThread());
    }

/**
 * Returns null for null input; if any element or any element's name is null it logs and returns
 * the input list unchanged. Otherwise it returns a new list ordered by name with names starting
 * with "CRL Download" placed last. The "zzz" prefix makes those names sort after names starting
 * with ASCII letters or digits. Example: "Backup", "CRL Download A", "Archive" give keys "Backup",
 * "zzzCRL Download A", "Archive", which sort to "Archive", "Backup", "zzzCRL Download A", so the
 * result is Archive, Backup, CRL Download A.
 */
@SuppressWarnings("null")
    private static List<Schedule> sortSchedules(List<Schedule> schedules)
    {
        if (null == schedules)
            return null;
        
        int numSched = schedules.size();
        String [] names = new String[numSched];
        for (int i = 0; i < numSched; i++)
        {
            Schedule sched = schedules.get(i);
            if (null == sched)
            {
                Logger.logError("Cannot sort schedules: Element " + i 
                        + " of result Vecotr from DB is null.");
                return schedules;                
            }
            
            names[i] = sched.getName();
            if (null == names[i])
            {
                Logger.logError("Cannot sort schedules: Schedule " + i 
                        + " of result Vecotr from DB has no name.");
                return schedules;                                
            }
            
            // CRL downloads are sorted to the end of the list
            if (names[i].startsWith("CRL Download"))
                names[i] = "zzz" + names[i];
        }    
        
        // Exchange sort on the keys with String.compareTo, which is case-sensitive, so uppercase
        // letters sort before lowercase ones.
        for (int i = 0; i < numSched; i++)
            for (int j = i + 1; j < numSched; j++)
                if (names[j].compareTo(names[i]) < 0)
                {
                    String tmp = names[i];
                    names[i] = names[j];
                    names[j] = tmp;
                }

        // Only names are sorted, so each sorted key, with its "zzz" prefix stripped, is matched to
        // the first schedule in the input whose name equals it.
        List<Schedule> sortSched = new ArrayList<>();
        for (int i = 0; i < numSched; i++)
            for (int j = 0; j < numSched; j++)
            {
                Schedule sched = schedules.get(j);
                String name = names[i].startsWith("zzz") ? names[i].substring(3) : names[i];
                if (name.compareTo(sched.getName()) == 0)
                {
                    sortSched.add(sched);
                    break;
                }
            }
                
        return sortSched;
    }
    
/**
 * Refresh all data from database.
 */    
    protected void reloadSchedules() {
        List<Schedule> listResult = null;
            // A status code of 0 counts as success; a null response or any other code leaves
            // listResult null.
            ScheduleListResponse result = this.getController().listSchedules(null);
            if (result != null && 0 == result.getStatusCode()) {
                listResult = sortSchedules(result.getSchedules());
            }
        // The model is cleared before checking the result, so a failed load leaves an empty table.
        this.listElements.clearSchedules();
        if(listResult != null) {
            this.listElements.setSchedules(listResult);
            if(listResult.isEmpty()) {
                this.labelEs.setText("Es wurden keine Verarbeitungsprozesse aus der Datenbank gelesen.");
            } else if(listResult.size() == 1) {
                this.labelEs.setText("Es wurde 1 Verarbeitungsprozess aus der Datenbank gelesen.");
            } else {
                this.labelEs.setText("Es wurden " + listResult.size() + " Verarbeitungsprozesse aus der Datenbank gelesen.");
            }
            // The old selection is dropped because rows may have moved after the reload.
            this.jList.getSelectionModel().clearSelection();
            if(this.restoreSelection) {
                // The indices are the row positions stored by the last isNextEnabled call; any
                // that lie outside the new list size are skipped.
                int[] indices = getController().getScheduleIds();
                int num = (null == indices) ? 0 : indices.length;
                for(int i=0; i<num; i++) {
                    if(indices[i] >= 0 && indices[i] < listResult.size()) {
                        this.jList.getSelectionModel().addSelectionInterval(indices[i], indices[i]);
                    }
                }
            }
            this.restoreSelection = true;
        } else {
            this.labelEs.setText("Es wurden keine Verarbeitungsprozesse aus der Datenbank gelesen.");
        }
        // The new selection may not qualify for deletion, so the button is hidden until the next
        // single click checks it again.
        this.deleteButton.setVisible(false);
    }

/**
 * Call reloadSchedules from a queued event-thread task when reloading from database.
 */
class ScheduleInitThread extends Thread {
    /**
     * Loads the schedules on the event thread, so the Swing model and labels are updated
     * there one load at a time.
     */
    @Override
    public void run() {
        // Passed to invokeLater, so run executes on the event thread and not as a separate thread.
        // Controls are disabled while the controller lists the schedules and re-enabled
        // afterwards.
        disableComponents();
        newButton.setIconKey("gfx/b_neu_verarb_proz_off.gif");
        newButton.setRolloverKey("gfx/b_neu_verarb_proz_on.gif");
        reloadSchedules();
        enableComponents();
    }
}

/**
 * Return the controller.
 *
 * @return The controller.
 */
    public SecPKIAdminPages getController() {
        // Fails with ClassCastException if the process manager is not a SecPKIAdminPages.
        return (SecPKIAdminPages) super.getProcessMgr();
    }
    
/**
 * Display a dialog with all running schedules.
 * 
 * @param e The action event causing this call.
 */
    
    final void showRunningSchedules(ActionEvent e)
    {
        // Time shown as day.month.year followed by hours.minutes.seconds separated by dots.
        DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH.mm.ss");
        String time = formatter.format(new Date());
        String [] running = getController().getRunningSchedules();
        // This message stays only when the controller returns null; a non-null empty array
        // produces the list heading with no items.
        String msg = "<html>Derzeit (" + time + ") werden keine Schedules ausgef&uuml;rt</html>";        
        if (null != running)
        {
            msg = "<html>Folgende Schedules werden derzeit (" + time + ") ausgef&uuml;rt:<ul>";
            for (String runName : running)
                msg += "<li>" + runName + "</li>";
            msg += "</ul></html>";
        }
        new MessageDialog((Frame) getWindow(), "Schedules in Ausführung", msg).setVisible(true);
    }

/**
 * Open the 'create schedules' dialog.
 * @param e The action event causing this call.
 */    
    final void openBatchEdit(ActionEvent e) {
        // Switches the wizard to the batch edit process.
        selectProcess("ScheduleBatchEdit");
    }

/**
 * Stop all selected schedules.
 */    
    private final void stopSelected() {
        // Reads the schedules that onStopClicked stored through isNextEnabled.
        disableComponents();
        Schedule[] selectedSchedules = getController().getSchedules();
        int num = (null == selectedSchedules) ? 0 : selectedSchedules.length;
        if(num > 0) {
            // One schedule gives a plain-text question naming it; several give an HTML question
            // followed by a bulleted list of their names.
            String msgNoun = (num > 1) ? "<html>Sollen die ausgew&auml;hlten Verarbeitungsprozesse" : "Soll der Verarbeitungsprozess " + selectedSchedules[0].getName(); 
            String details = "";
            if (num > 1)
            {
                details = "<br><ul>";
                for (int i = 0; i < num; i++)
                {
                    details += "<li>" + selectedSchedules[i].getName() + "</li>";
                }
                details += "</ul></html>";
            }
            // The last argument makes this a confirmation dialog, which isConfirmed reads after it
            // closes.
            MessageDialog md = new MessageDialog((Frame) getWindow(), "Verarbeitungsprozess stoppen", msgNoun + " gestoppt werden?" + details, null, null, true);
            md.setVisible(true);
            if(md.isConfirmed()) {
                for(int i=0; i<num; i++) {
                    Schedule s = selectedSchedules[i]; 
                    // Only active schedules are stopped; inactive ones in the selection are
                    // skipped.
                    if (s.isActive())
                        getController().stopSchedule(s);
                }
            }
        } 
        // The reload also runs when the user cancels or nothing was selected.
        this.reloadSchedules();
        enableComponents();
    }

    /**
     * Stop all selected schedules and start them again.
     */    
    public void stopAndRestartSelected(){
        // No confirmation is asked here, and isActive is not checked.
        disableComponents();
        Schedule[] selectedSchedules = getController().getSchedules();
        int num = (null == selectedSchedules) ? 0 : selectedSchedules.length;
        // All selected schedules are stopped before any is started again.
        for(int i=0; i<num; i++) {
            getController().stopSchedule(selectedSchedules[i]);
        }
        for(int i=0; i<num; i++) {
            getController().startSchedule(selectedSchedules[i]);
        }
        // Reloads so the table shows the new state of each schedule.
        this.reloadSchedules();
        enableComponents();
    }
    
    /**
     * Execute the selected schedules once.
     */    
    public void runOnceSelected() {
        // No reload follows, so the table keeps its current state.
        disableComponents();
        Schedule[] selectedSchedules = getController().getSchedules();
        int num = (null == selectedSchedules) ? 0 : selectedSchedules.length;
        for(int i=0; i<num; i++) {
            getController().runScheduleOnce(selectedSchedules[i]);
        }
        enableComponents();
    }
    
    /** 
     * Handle the click on the stop button.
     * 
     * @param e The action event causing this call.
     */    
    final void onStopClicked(ActionEvent e) {
        // isNextEnabled stores the selection in the controller, or shows a message and blocks the
        // action when no row is selected.
        if(isNextEnabled()) {
            this.stopSelected();
        }
    }
    
    /** 
     * Handle the click on the 'stop + start' button.
     * 
     * @param e The action event causing this call.
     */    
    final void onStopRestartClicked(ActionEvent e) 
    {
        if(isNextEnabled())
            stopAndRestartSelected();
    }
    
    /** 
     * Handle the click on the 'run once' button.
     * 
     * @param e The action event causing this call.
     */    
    final void onRunOnceClicked(ActionEvent e) {
        if(isNextEnabled()) {
            this.runOnceSelected();
        }
    }
   
    /**
     * Delete all selected schedules after confirmation.
     * 
     * @param e The action event causing this call.
     */
    final void deleteSelected(ActionEvent e)
    {
        // Same guard as the other actions: it stores the selection, or shows a message if nothing
        // is selected.
        if(isNextEnabled())
        {
            disableComponents();
            Schedule[] selectedSchedules = getController().getSchedules();
            int num = (null == selectedSchedules) ? 0 : selectedSchedules.length;
            
            if (num > 0)
            {
                String noun = "Verarbeitungsprozess" + (num > 1 ? "e" : "");
                MessageDialog md = new MessageDialog((Frame) getWindow(), noun +" löschen", (num > 1 ? "Sollen die ausgewählten " : "Soll der ausgewählte ") + noun + " aus der Datenbank gelöscht werden?", null, null, true);
                md.setVisible(true);
                if(md.isConfirmed()) 
                {
                    int success = 0;
                    String errorMsg = null;
                    for(int i=0; i<num; i++) 
                    {
                        // Each schedule is handled through the owner cast to AppController; a
                        // response with status 0 counts as one success.
                        StatusErrorResponse resp = ((AppController) getController().getOwner()).fetchScheduleStatus(selectedSchedules[i]);
                        if(null != resp && resp.getStatusCode() == 0)
                            success++;
                        else
                            errorMsg = (null == errorMsg ? "" : errorMsg + ", ") + 
                                       (null != resp ? resp.getStatusMsg() : "[no response]");
                    }
                    // Success and failure are reported in separate dialogs. Example: with 3
                    // selected and 1 failing, the first says 2 were removed and the second says 1
                    // could not be removed, followed by its message.
                    if(success > 0) 
                    {
                        String title = (success > 1) ? success + " Verarbeitungsprozesse wurden" : "1 Verarbeitungsprozess wurde";
                        new MessageDialog((Frame) getWindow(), title + " erfolgreich gelöscht.").setVisible(true);
                    }
                    if (null != errorMsg)
                    {
                        int fail = num - success;
                        String title = (fail > 1) ? fail + " Verarbeitungsprozesse konnten" : "1 Verarbeitungsprozess konnte";
                        new MessageDialog((Frame) getWindow(), title + " nicht gelöscht werden: " + errorMsg).setVisible(true);
                    }
                    // Deleted rows shift the others up, so the stored indices would select the
                    // wrong rows; this skips restoring them for one reload.
                    this.restoreSelection = false;
                    this.reloadSchedules();
                }
            }            
            
            enableComponents();
        }
    }
    
/**
 * Test whether all required selections are made. Additionally all required data is stored
 * in the controller if true is returned.
 *
 * @return True, if required selections are made, false otherwise.
 */
    @Override
    public boolean isNextEnabled() {
        // View row indices are used directly as model indices; no row sorter is set on this table,
        // so the two match.
        int[] indices = this.jList.getSelectedRows();
        int num = (null == indices) ? 0 : indices.length;
        if(num < 1) {
            // Shown whenever nothing is selected, including on a single click that deselects the
            // last row.
            MessageDialog md = new MessageDialog((Frame) getWindow(), "Es wurde kein Verarbeitungsprozess ausgewählt. Bitte wählen Sie einen Verarbeitungsprozesse aus.");
            md.setVisible(true);
            return false;
        } else {
            Schedule[] selectedSchedules = new Schedule[num];
            // Builds the array in selection order, looking up each row in the model.
            Arrays.setAll(selectedSchedules, i -> this.listElements.getSchedule(indices[i]));
            // Stores both the schedules and their row indices; reloadSchedules later uses the
            // indices to restore the selection.
            getController().setSchedules(selectedSchedules, indices);
            return true;
        }
    }
    
/** 
 * Called when the user clicks on the 'next' button.
 * 
 * @param e The action event causing this call.
 */    
    @Override
    public void onNextClicked(ActionEvent e) {
        // Moving to the next page needs a single schedule, so more than one selected row only
        // shows a message.
        if(this.jList.getSelectedRowCount() > 1) {
            MessageDialog md = new MessageDialog((Frame) getWindow(), "Bitte wählen Sie nur einen Verarbeitungsprozesse aus.");
            md.setVisible(true);
        } else {
            super.onNextClicked(e);
        }
    }

/**
 * Callback to handle the click on any button.
 */    
    class ButtonListener implements ActionListener {
        /**
         * Called when an button was clicked.
         * @param e The action event.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            // Buttons are compared by identity with the fields set up in onOpen.
            if(source == newButton) {
                openBatchEdit(e);
            } else if(source == stopButton) {
                onStopClicked(e);
            } else if(source == stopRestartButton) {
                onStopRestartClicked(e);
            } else if(source == runOnceButton) {
                onRunOnceClicked(e);
            } else if(source == deleteButton) {
                deleteSelected(e);
            } else if(source == showRunningButton) {
                showRunningSchedules(e);
            }
        }
    }

/**
 * Callback to handle clicks on the table.
 */    
    class TableMouseListener extends MouseAdapter
    {
        /**
         * Called when an element of the table is clicked.
         * @param e The mouse event.
         */
        @Override
        public void mouseClicked(MouseEvent e)
        {
            // A double click triggers the wizard's next action; any other click rechecks whether
            // deletion is allowed.
            if(e.getClickCount() > 1)
                ScheduleOverviewPanel.this.runNextAction(); 
            else
            {
                /* Show the delete button only if all selected schedules are inactive CRL downloads */
                if (isNextEnabled())
                {
                    Schedule[] sched = getController().getSchedules();
                    int num = (null == sched) ? 0 : sched.length;
                    // Starts false when nothing is stored, so an empty selection keeps the button
                    // hidden.
                    boolean onlyInactive = num > 0;
                    for (int s = 0; s < num; s++)
                    {
                        // Boolean.FALSE.equals returns false for a null active state, so such a
                        // schedule counts as not inactive.
                        boolean inactive = Boolean.FALSE.equals(sched[s].isActive());
                        String name = sched[s].getName();
                        boolean crl = null != name && name.startsWith("CRL Download");
                        // Example: two inactive "CRL Download" schedules keep this true and show
                        // the button; adding one active schedule or one with another name makes it
                        // false, and the loop stops early.
                        onlyInactive = onlyInactive && inactive && crl;
                        if (!onlyInactive)
                            break;
                    }
                    deleteButton.setVisible(onlyInactive);
                }
                else
                    return;
            }
        }
    }
}
