/*
 * Panel for assigning user groups to one user id. onOpen builds an absolutely positioned layout
 * and loads a checkable group table. onShow sets the title from the user id type and then calls
 * onResize, which fetches the group list, fills the table and checks the groups the user already
 * has. The save button starts a background thread that asks for confirmation, sends the names of
 * the checked groups and, on status 0, switches to "UserIdMenu". onOpen must run before onShow
 * because the table, icons and save listener only exist after it.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

public class UserGroupAssignmentPanel extends BottomButtonsLayout
{
    /**
     * Checked rows captured at the end of each successful onResize.
     */
    private List selectedGroups;
    JLabel titleLabel = new JLabel();
    ImageLabel arrowIcon = new ImageLabel();
    IconButton saveButton = new IconButton();
    JPanel tablePanel = new JPanel();
    StyledLabel groupTable = new StyledLabel("listOfUserGroups");

    @Override
    public void onOpen()
    {
        super.onOpen();
        // With a null layout, every child is placed by its own setBounds call, inside a fixed
        // 630x507 area.
        setLayout(null);
        setBackground(new Color(241, 245, 245));
        setSize(630, 507);
        titleLabel.setText("Rechtevergabe über Benutzergruppenzuordnung");
        add(titleLabel);
        titleLabel.setForeground(Color.black);
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        titleLabel.setBounds(15, 15, 580, 24);
        add(arrowIcon);
        arrowIcon.setBounds(0, 21, 13, 11);
        saveButton.setText("Speichern");
        saveButton.setActionCommand("Speichern");
        saveButton.setContentAreaFilled(true);
        saveButton.setOpaque(true);
        saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(saveButton);
        saveButton.setBackground(Color.lightGray);
        saveButton.setBounds(533, 467, 80, 20);
        tablePanel.setLayout(null);
        add(tablePanel);
        tablePanel.setBackground(Color.white);
        tablePanel.setBounds(15, 84, 597, 372);
        // The table is sized to fill tablePanel, using the bounds set just above, so those bounds
        // must be set first.
        groupTable.setBounds(0, 0, tablePanel.getBounds().width, tablePanel.getBounds().height);
        try
        {
            groupTable.load(getProcessMgr().getSecPkiClient().getOptions(), UserGroup.class, (Frame) getWindow(), true);
        }
        catch (SecSignerException ex)
        {
            Logger.logException(ex);
            Logger.logInfo("SelectableTable init: " + ex.getMessage());
            // Returning here skips adding the table, the icons and the save listener, so the panel
            // then has no working save.
            return;
        }
        groupTable.setTableSelectionMode(0);
        groupTable.setCheckEnabled(true);
        tablePanel.add(groupTable);
        saveButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        saveButton.setIconKey("gfx/b_speichern_off.gif");
        saveButton.setRolloverKey("gfx/b_speichern_on.gif");
        arrowIcon.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowIcon.setNormalIconPath("gfx/pfeil.gif");
        final SaveActionListener saveActionListener = new SaveActionListener();
        saveButton.addActionListener(saveActionListener);
    }

    @Override
    public void onShow()
    {
        final UserId userId = getUserController().getUserId();
        final Long typeId = userId.getUserIdTypeId();
        // For a null type only a log entry is written, and the title keeps the text set in onOpen;
        // onResize still reloads the table.
        if (null == typeId)
            Logger.logInfo("userID type is null");
        else
        {
            String txt;
            final String mandant = getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName();
            final long type = typeId;

            // Types 1 and 17 share this branch: 1 titles by the person's first and last name, 17
            // by the external account name. Type 4 uses the PIN account name, and any other type
            // keeps the previous title.
            if (type == 1L || type == 17L)
            {
                if (type == 1L)
                {
                    txt = "Verwaltung der Nutzergruppen des X509-Zertifikat-Zugangs '"
                        + userId.getPerson().getFirstName() + " " + userId.getPerson().getLastName()
                        + "' für den Mandanten '" + mandant + "':";
                }
                else
                {
                    final String name = getUserController().getExtAccountName();
                    txt = "Verwaltung der Nutzergruppen des mobilen Zugangs der SecSign ID '" + name
                        + "' für den Mandanten '" + mandant + "':";
                }
                titleLabel.setText(txt);
            }
            else if (type == 4L)
            {
                txt = "Verwaltung der Nutzergruppen des Pin-Zugangs '" + userId.getPin()
                    .getExtAccountName() + "' für den Mandanten '" + mandant + "':";
                titleLabel.setText(txt);
            }
        }
        // The data loading lives in onResize, so every show also refreshes the table.
        onResize();
    }

    @Override
    public void onResize()
    {
        final Cursor oldCursor = getCursor();
        // A wait cursor is shown during the fetch, and the old cursor is restored at the end even
        // when the fetch fails.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        final UserGroupListResponse ugl = ((AppController) getUserController().getOwner())
            .fetchStatus();
        // A null response or a nonzero status leaves the table and selectedGroups as they were.
        if (ugl != null && 0 == ugl.getStatusCode())
        {
            final List groups = ugl.getGroups();
            populateTable(groups);
            final UserGroup[] userGroups = getUserController().getUserId().getUserGroups();
            final int length = null == userGroups ? 0 : userGroups.length;
            // Groups are matched by id because the user's groups and the fetched list are
            // different objects. For example, if the user holds ids 3 and 7 and the list has ids 1
            // to 10, only the items with ids 3 and 7 get checked.
            for (int i = 0; i < length; ++i)
                for (final UserGroup item : (List<UserGroup>) groups)
                    if (item.getId().equals(userGroups[i].getId()))
                        groupTable.selectObject(item);

            selectedGroups = groupTable.getCheckedRows();
        }
        setCursor(oldCursor);
    }

    private final void populateTable(final List<UserGroup> rows)
    {
        try
        {
            groupTable.refresh();
            if (rows != null)
            {
                groupTable.addObjects(rows);
                // The table scrolls to the first row only when there are rows, and a failure to
                // scroll is ignored.
                if (rows.isEmpty() == false)
                {
                    try
                    {
                        groupTable.scrollToRow(0);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any other failure is only logged, and the table is left in whatever state it
            // reached.
            Logger.logException(ex);
        }
    }

    public UserAdminPage getUserController()
    {
        // Assumes the process manager is a UserAdminPage; any other type throws
        // ClassCastException.
        return (UserAdminPage) super.getProcessMgr();
    }

    final void onSaveClicked(final ActionEvent e)
    {
        // The save work runs on its own thread, which then blocks on the modal dialog and on the
        // update call instead of the calling thread.
        final SaveRightsThread thread = new SaveRightsThread();
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
    }

    class SaveActionListener implements ActionListener
    {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
            // Only events whose source is the save button trigger a save.
            if (e.getSource() == saveButton)
                onSaveClicked(e);
        }
    }

    class SaveRightsThread extends Thread
    {
        @Override
		public void run()
        {
            final Cursor oldCursor = getCursor();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The save button and the bottom buttons are disabled so a second save cannot start
            // while this one runs. They are re-enabled at the end whatever the outcome.
            saveButton.setEnabled(false);
            setButtonsEnabled(false);
            final MessageDialog dialog = new MessageDialog((Frame) getWindow(), "Daten ändern.",
                "Sollen die Rechte des Benutzers geändert werden ?", null, null, true);
            dialog.setVisible(true);
            if (dialog.isConfirmed())
            {
                final List rows = groupTable.getCheckedRows();
                // Group names are sent, not ids, in the order of the checked rows.
                final String[] groups = new String[rows.size()];
                for (int i = 0; i < groups.length; ++i)
                    groups[i] = ((UserGroup) rows.get(i)).getName();
                final KeyResponse updateUserRoles = getUserController().updateUserRoles(
                    getUserController().getUserId().getId().intValue(), groups);
                // On a null response or a nonzero status the panel stays open and no message is
                // shown.
                if (updateUserRoles != null)
                    if (0 == updateUserRoles.getStatusCode())
                        selectProcess("UserIdMenu");
            }
            saveButton.setEnabled(true);
            setButtonsEnabled(true);
            setCursor(oldCursor);
        }
    }
}
