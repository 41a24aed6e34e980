/*
 * Shows the e-mails waiting to be signed or sent in a sortable table that allows several rows to
 * be selected, and lets the user delete the selected ones. onOpen builds the fixed-position layout
 * once and wires both buttons to one shared listener. onShow and onResize reload the queue from
 * the EmailAdminMenu controller and hand the new array to the table model on the Swing event
 * thread. Deleting runs on its own thread. That thread asks for confirmation, maps the selected
 * view rows to e-mail ids, passes them to the controller, reports the count and reloads the list.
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
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import welroren.secpki.bo.Email;

public class EmailQueuePage extends WizardPanel
{
    /**
     * Holds the rows currently shown; loadEmails replaces its contents with each fetched array.
     */
    private EmailTableModel tableModel = new EmailTableModel();
    private ImageLabel arrowIcon = new ImageLabel();
    private JLabel headerLabel = new JLabel();
    private IconButton deleteButton = new IconButton();
    private IconButton selectAllButton = new IconButton();
    private WrappedLabel descriptionText = new WrappedLabel();
    private JTable emailTable = new JTable();
    private JScrollPane scrollPane = new JScrollPane();

    @Override
    public void onOpen()
    {
        super.onOpen();

        setLayout(null);
        setBackground(new Color(241, 245, 245));
        setSize(630, 512);

        // One resolver supplies the icons for the arrow and for both buttons further down.
        ResourceJar imgLoad = getProcessMgr().getSecPkiClient().getResources();
        ComponentFactory buttonFactory = getProcessMgr().getSignerContext().getHandler();

        Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

        messageLabel.setBounds(465, 30, 135, 25);

        arrowIcon.setBounds(0, 36, 13, 11);
        add(arrowIcon);

        headerLabel.setText("E-mails in der Signatur- und Versandwarteschlange");
        headerLabel.setForeground(Color.black);
        headerLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        headerLabel.setBounds(15, 30, 450, 24);
        add(headerLabel);

        descriptionText.setText("E-mails in den Warteschlangen zur Signatur oder zum Versand signierter E-mails können hier ausgewählt und gelöscht werden.");
        descriptionText.setLayout(null);
        descriptionText.setForeground(Color.black);
        descriptionText.setFont(new Font("Dialog", Font.PLAIN, 12));
        descriptionText.setBounds(15, 60, 585, 36);
        add(descriptionText);

        // The factory's button replaces the instance created with the field, so the listener has
        // to be attached to this new object; that happens at the end of the method.
        selectAllButton = buttonFactory.createButtonWithFallback(null, null, "Alle E-mails auswählen", 128);
        selectAllButton.setCursor(handCursor);
        selectAllButton.setBounds(15, 564, 128, 18);
        add(selectAllButton);

        deleteButton = buttonFactory.createButtonWithFallback(null, null, "Löschen", 70);
        deleteButton.setCursor(handCursor);
        deleteButton.setBounds(528, 564, 70, 20);
        add(deleteButton);

        getBackButton().setLocation(15, 564);

        emailTable.setModel(tableModel);
        // With the row sorter, clicking a header reorders the view, so view row numbers no longer
        // match model rows; DeleteThread converts them for that reason.
        emailTable.setAutoCreateRowSorter(true);

        scrollPane.setBounds(15, 108, 585, 444);
        scrollPane.setViewportView(emailTable);
        emailTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        add(scrollPane);

        // Widths are set by model column index, and only indices 0 to 5 get one; any further
        // column keeps its default width.
        for (int i = 0; i < tableModel.getColumnCount(); i++)
        {
            TableColumn col = emailTable.getColumnModel().getColumn(i);

            switch (i)
            {
                case 0:
                    col.setPreferredWidth(135);
                    break;
                case 1:
                    col.setPreferredWidth(140);
                    break;
                case 2:
                    col.setPreferredWidth(25);
                    break;
                case 3:
                    col.setPreferredWidth(130);
                    break;
                case 4:
                    col.setPreferredWidth(130);
                    break;
                case 5:
                    col.setPreferredWidth(25);
                    break;
            }

        }

        messageLabel.setBounds(15, 685, 450, 16);

        arrowIcon.setIconResolver(imgLoad);
        arrowIcon.setNormalIconPath("gfx/pfeil.gif");

        deleteButton.setResolver(imgLoad);

        selectAllButton.setResolver(imgLoad);

        ButtonListener buttonListener = new ButtonListener();
        deleteButton.addActionListener(buttonListener);
        selectAllButton.addActionListener(buttonListener);
    }

    @Override
    public void onShow()
    {
        headerLabel.setText("E-mails in den Warteschlangen");
        onResize();
    }

    @Override
    public void onResize()
    {
        // The previous cursor is saved so it can be restored afterwards. Delete and back stay
        // disabled while the queue reloads, so neither can act on a half-updated list.
        Cursor c = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        deleteButton.setEnabled(false);
        getBackButton().setEnabled(false);

        loadEmails();

        deleteButton.setEnabled(true);
        getBackButton().setEnabled(true);
        setCursor(c);
    }

    private final void loadEmails()
    {
       // The fetch runs on the calling thread; a null result leaves the table showing its previous
       // rows.
       Email[] emails = getController().getEmails();

        if (null != emails)
        {
            // The model update is posted to the event thread because DeleteThread also calls this
            // method from its own thread; emails is effectively final, so the lambda may capture
            // it.
            SwingUtilities.invokeLater(() -> tableModel.setEmails(emails));
        }
    }

    @Override
    public boolean isNextEnabled()
    {
        return true;
    }

    public EmailAdminMenu getController()
    {
        return (EmailAdminMenu) super.getProcessMgr();
    }

    final void startDelete()
    {
        // A new thread is started on every click, and it re-enables the buttons only when it
        // finishes.
        Thread thread = new DeleteThread();
        thread.start();
    }

    final void selectAll()
    {
        emailTable.selectAll();
    }

    class DeleteThread extends Thread
    {
        @Override
        public void run()
        {
            Cursor c = getCursor();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            deleteButton.setEnabled(false);
            getBackButton().setEnabled(false);

            String yesno = "E-mails löschen.";
            String question = "Sollen die markierten E-mails gelöscht werden ?";

            MessageDialog dialog = new MessageDialog((Frame) getWindow(), yesno, question, null, null, true);
            dialog.setVisible(true);

            if (dialog.isConfirmed())
            {
                // These are view indices, which follow the current sort order.
                int[] rows = emailTable.getSelectedRows();

                long[] IDs = new long[rows.length];

                for (int i = 0; i < rows.length; i++)
                {
                    // Example: if the table is sorted so that view row 0 shows model row 4,
                    // convertRowIndexToModel(0) returns 4 and the id of the fifth e-mail in the
                    // model is used.
                    IDs[i] = tableModel.getEmailAt(emailTable.convertRowIndexToModel(rows[i])).getId();
                }

                // The result dialog only appears for a count of zero or more; a negative result
                // skips it.
                long deletedEmails = getController().deleteEmails(IDs);

                if (deletedEmails >= 0)
                {
                    question = deletedEmails + " E-mails wurden gelöscht.";
                    dialog = new MessageDialog((Frame) getWindow(), "E-mails gelöscht", question, null, null);

                    dialog.setVisible(true);
                }
            }
            // The list is reloaded whether the user confirmed or cancelled, so the table always
            // reflects the queue after the dialog closes.
            loadEmails();
            deleteButton.setEnabled(true);
            getBackButton().setEnabled(true);
            setCursor(c);
        }
    }

    class ButtonListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The source is compared by identity with the fields; the fields already hold the
            // factory buttons when the listener is attached, so the comparison matches the clicked
            // button.
            Object testForWhich = e.getSource();

            if (testForWhich == deleteButton)
            {
                startDelete();
            }
            else if (testForWhich == selectAllButton)
            {
                selectAll();
            }
        }
    }

}
