/*
 * Lists the user groups of the current client in a single-selection table and sends the buttons to
 * the edit, member and agent actions. onOpen lays out the panel and loads the table. onShow and
 * the refresh button start a ReloadThread, which reruns itself on the event dispatch thread and
 * fills the table through reloadGroups. A chosen group reaches the other screens by being stored
 * on the controller before display is called, and GroupEditPanel and GroupMembersPanel read it
 * back from there. Selecting a row makes SelectionListener look up the group's agent, cached in
 * agentByGroup; the delete button removes that assignment through removeAgent.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import welroren.user.bo.ReqTransferUserGroupAgent;
import welroren.user.bo.ResTransferUserGroupAgent;
import welroren.user.bo.UserGroup;

public class GroupListPanel
    extends BottomButtonsLayout
{

    private ImageLabel arrow = new ImageLabel();
    private JLabel titleLabel = new JLabel();

    private IconButton editButton = new IconButton();
    private IconButton createButton = new IconButton();
    private IconButton refreshButton = new IconButton();
    private IconButton showMembersButton = new IconButton();
    private IconButton showUnassignedButton = new IconButton();
    private IconButton deleteButton = new IconButton();
    private JLabel agentLabel = new JLabel();
    private JLabel agentHintLabel = new JLabel();

    private JLabel statusLabel = new JLabel();

    private JPanel tablePanel = new JPanel();

    /**
     * Table of UserGroup objects. Its columns are set up by load in onOpen from the client options
     * and UserGroup.class.
     */
    StyledLabel groupTable = new StyledLabel("listOfUserGroups");

    /**
     * Maps a group id to its agent's user id. SelectionListener fills it and removeAgent drops
     * entries. Only groups that have an agent get an entry, so a group without an agent is queried
     * again on each selection. Reloading the list does not touch this map.
     */
    private HashMap<Long, Long> agentByGroup =
                    new HashMap<Long, Long>();

    public GroupListPanel()
    {
        super();
    }

    @Override
    public void onOpen()
    {
        super.onOpen();
        setLayout(null);
        setBackground(new Color(241, 245, 245));
        setSize(630, 550);

        add(arrow);
        arrow.setBounds(0, 36, 13, 11);

        titleLabel.setText("Benutzergruppenübersicht zum Mandanten");
        add(titleLabel);
        titleLabel.setForeground(Color.black);
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        titleLabel.setBounds(15, 30, 500, 24);

        statusLabel.setText   ("Es wurden noch keine Benutzergruppen gesucht.");
        add(statusLabel);
        statusLabel.setForeground(Color.black);
        statusLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        statusLabel.setBounds(15, 425, 595, 24);

        editButton.setText("ändern");
        editButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(editButton);
        editButton.setBounds(230, 467, 57, 18);

        createButton.setText("anlegen");
        createButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(createButton);
        createButton.setBounds(155, 467, 61, 18);

        refreshButton.setText("Liste aktualisieren");
        refreshButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(refreshButton);
        refreshButton.setBounds(500, 430, 113, 18);

        showMembersButton.setText("Mitglieder zeigen");
        showMembersButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(showMembersButton);
        showMembersButton.setBounds(301, 467, 113, 18);

        showUnassignedButton.setText("Nicht zugeordnete Nutzer zeigen");
        showUnassignedButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(showUnassignedButton);
        showUnassignedButton.setBounds(430, 467, 113, 18);

        // The agent controls sit at y 507 and below, within the panel height set above;
        // they appear only after a selection.
        agentLabel.setVisible(false);
        agentLabel.setBounds(15, 507, 410, 18);
        add(agentLabel);

        deleteButton.setVisible(false);
        deleteButton.setText("Löschen");
        deleteButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        deleteButton.setBounds(430, 507, 60, 18);
        add(deleteButton);

        agentHintLabel.setVisible(false);
        agentHintLabel.setText("In der Nutzerverwaltung können Sie jeden Nutzer des" +
                               " Mandanten der Benutzergruppe als Agent zuordnen.");
        agentHintLabel.setBounds(15, 532, 595, 18);
        add(agentHintLabel);

        // Table
        tablePanel.setLayout(null);
        add(tablePanel);
        tablePanel.setBackground(Color.white);
        tablePanel.setBounds(15, 60, 597, 360);

        groupTable.setBounds(0,
                             0,
                             tablePanel.getBounds().width,
                             tablePanel.getBounds().height);


        // If loading fails the method returns here. The selection listener, the button icons and
        // every button listener are then left unset, so the buttons have no action.
        try
        {
            groupTable.load(getProcessMgr().getSecPkiClient()
                            .getOptions(),
                            UserGroup.class,
                            (Frame) getWindow());
        }
        catch (SecSignerException ex)
        {
            Logger.logException(ex);
            Logger.logInfo("SelectableTable init: " + ex.getMessage());
            return;
        }

        // With single selection, getSelectedObject gives the one group that the button actions and
        // the agent lookup work on.
        groupTable.setTableSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        tablePanel.add(groupTable);
        groupTable.addSelectionListener(new SelectionListener());

        ResourceJar resourcebase =
            getProcessMgr().getSecPkiClient().getResources();

        editButton.setResolver(resourcebase); //resolve graphics
        editButton.setIconKey("gfx/b_aendern_off.gif");
        editButton.setRolloverKey("gfx/b_aendern_on.gif");

        createButton.setResolver(resourcebase); //resolve graphics
        createButton.setIconKey("gfx/b_anlegen_off.gif");
        createButton.setRolloverKey("gfx/b_anlegen_on.gif");

        refreshButton.setResolver(resourcebase); //resolve graphics
        refreshButton.setIconKey("gfx/b_liste_aktu_off.gif");
        refreshButton.setRolloverKey("gfx/b_liste_aktu_on.gif");

        showMembersButton.setResolver(resourcebase); //resolve graphics
        showMembersButton.setIconKey("gfx/b_show_members_off.gif");
        showMembersButton.setRolloverKey("gfx/b_show_members_on.gif");

        showUnassignedButton.setResolver(resourcebase); //resolve graphics
        showUnassignedButton.setIconKey("gfx/b_show_dangling_users_off.gif");
        showUnassignedButton.setRolloverKey("gfx/b_show_dangling_users_on.gif");

        deleteButton.setResolver(resourcebase); //resolve graphics
        deleteButton.setIconKey("gfx/b_loeschen_off.gif");
        deleteButton.setRolloverKey("gfx/b_loeschen_on.gif");

        arrow.setIconResolver(resourcebase); //resolve graphics
        arrow.setNormalIconPath("gfx/pfeil.gif");

        // One listener serves all six buttons and picks the action by event source.
        ButtonListener buttonListener = new ButtonListener();
        editButton.addActionListener(buttonListener);
        createButton.addActionListener(buttonListener);
        refreshButton.addActionListener(buttonListener);
        showMembersButton.addActionListener(buttonListener);
        showUnassignedButton.addActionListener(buttonListener);
        deleteButton.addActionListener(buttonListener);
    }

    @Override
    public void onShow()
    {
        titleLabel.setText("Benutzergruppenübersicht zum Mandanten '"
                           +
                           getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName()
                           + "': ");
        // The list is reloaded on every show, so returning from the edit or member screen shows
        // current data.
        new ReloadThread().start();
    }

    @Override
    public boolean isNextEnabled()
    {
        boolean result = true;
        // With no row selected, the user gets a prompt and the result is false. With a row
        // selected, the group is also stored on the controller so the next screen can read it.
        if (groupTable.getSelectedCount() < 1)
        {
            MessageDialog md = new MessageDialog( (Frame) getWindow(),
                            "Bitte wählen Sie eine Benutzergruppe aus."
                            +
                            " Danke.");
            md.setVisible(true);
            result = false;
        }
        else
        {
            UserGroup og = (UserGroup) groupTable.getSelectedObject();
            getController().setUserGroup(og);
        }
        return result;
    }

    public void reloadGroups()//aus ReloadThread
    {
        try
        {
            // refresh runs before the new objects are added. As the selection listener notes, it
            // leaves no selected row, which hides the agent controls.
            groupTable.refresh();

            // The groups come from AppController.fetchStatus, the same call GroupEditPanel uses.
            // Only status code 0 gives a list; a null response or any other code leads to the
            // "keine Benutzergruppen" message.
            UserGroupListResponse ugListResponse = ((AppController)
                            getProcessMgr().getOwner()).
                            fetchStatus();
            List<UserGroup> grps = null;

            //Daten vom Server holen
            if (ugListResponse != null)
            {
                if( 0 == ugListResponse.getStatusCode() )
                {
                    grps = ugListResponse.getGroups();
                }
            }

            // An empty list still takes this branch and is reported with a count of 0. Only a
            // missing list gets the separate "keine" text.
            if (grps != null )
            {
                groupTable.addObjects(grps);
                if (grps.isEmpty() == false)
                {
                    groupTable.scrollToRow(0);
                }
                // s supplies both the verb ending and the noun's plural ending. For 3 groups the
                // text reads "Es wurden 3 Benutzergruppen in der Datenbank gefunden."; for 1 group
                // it reads "Es wurde 1 Benutzergruppe in der Datenbank gefunden."
                String s = "n ";
                if (grps.size() == 1)
                {
                    s = " ";
                }
                statusLabel.setText
                                ("Es wurde"
                                 +
                                 s
                                 +
                                 grps.size()
                                 +
                                 " Benutzergruppe"
                                 + s
                                 + "in der Datenbank gefunden.");
            }
            else
            {
                statusLabel.setText
                                ("Es wurden keine Benutzergruppen"
                                 + " in der Datenbank gefunden.");
            }
        }
        catch (Exception ex)
        {
            // Any exception, whether from fetchStatus or from the table, is shown using its
            // toString and then logged. The table keeps whatever state refresh left it in.
            MessageDialog md = new MessageDialog( (Frame) getWindow(),
                            "Fehler beim Lesen der Benutzergruppen."
                            + " Technische Ursache: " + ex);
            md.setVisible(true);
            Logger.logException(ex);
        }
    }

    final void openEdit()
    {
        UserGroup g = (UserGroup) groupTable.getSelectedObject();
        // The edit screen reads this group back from the controller in its onShow and saves
        // through it.
        getController().setUserGroup(g);
        getController().display("UserGroupEdit");
    }

    final void openCreate()
    {
        // A new UserGroup goes to the same edit screen. GroupEditPanel clears and focuses the name
        // field when the group's id is null.
        getController().setUserGroup(new UserGroup());
        getController().display("UserGroupEdit");
    }

    final void reloadGroups2()
    {
        // Same path as onShow: the thread hands the reload over to the event dispatch thread.
        new ReloadThread().start();
    }

    final void openMembers()
    {
        UserGroup g = (UserGroup) groupTable.getSelectedObject();
        getController().setUserGroup(g);
        getController().display("UserGroupMembers");
    }

    final void openUnassigned()
    {
        // A null group tells GroupMembersPanel to list users that belong to no group. It affects
        // both that panel's title and its request, which is then sent without a group id.
        UserGroup g = null;
        getController().setUserGroup(g);
        getController().display("UserGroupMembers");
    }

    final void removeAgent()
    {
        // The previous cursor is saved so it can be restored after the server call, both on
        // success and after a caught failure.
        Cursor cursor = getCursor();
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        Long ugId = ((BusinessObject) groupTable.getSelectedObject()).getId();
        ReqTransferUserGroupAgent agentRequest =
                        new ReqTransferUserGroupAgent();
        agentRequest.setUserGroupId(ugId);
        // Setting removeAgent to TRUE turns the transfer request into a removal. The selection
        // listener sends the same request type without this flag to read the current agent.
        agentRequest.setRemoveAgent(Boolean.TRUE);
        try
        {
            ResTransferUserGroupAgent agentResponse =
                                                      getController().transferUserGroupAgent(agentRequest);

            // Only a non-null response counts as done: the cache entry is dropped and the label
            // and delete button are updated. A null response leaves the display unchanged.
            if (null != agentResponse)
            {
                agentByGroup.remove(ugId);
                agentLabel.setText("Der Benutzergruppe "
                                   + ugId
                                   + " ist kein Agent zugeordnet.");
                deleteButton.setVisible(false);
            }
        }
        catch (Exception ex)
        {
            // The dialog shows the exception message, or the exception's toString when the message
            // is null.
            String ems = ex.getMessage();
            MessageDialog md = new MessageDialog((Frame) getWindow(),
                         "Fehler beim Lesen der Zuordnung"
                         + " Benutzergruppen - Agenten: "
                         +
                         ((null == ems) ?
                          ("" + ex) : ems)
                         );
            md.setVisible(true);
            Logger.logException(ex);
        }
        setCursor(cursor);
    }

    /**
     * get Controller
     * @return Controller
     */
    public AdminDialogFactory getController()
    {
        return (AdminDialogFactory) super.getProcessMgr();
    }

    class ReloadThread
        extends Thread
    {
        @Override
        public void run()
        {
            // When called through start, this runs off the dispatch thread, so it queues this same
            // object with invokeLater and returns. The second call of run executes on the dispatch
            // thread and does the work, so the Thread only serves to schedule the reload.
            if (!SwingUtilities.isEventDispatchThread())
            {
                SwingUtilities.invokeLater(this);
                return;
            }
            Cursor cursor = getCursor();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The five navigation buttons are disabled for the reload. reloadGroups catches any
            // Exception itself, so the lines that enable them again are reached after a failed
            // load too.
            refreshButton.setEnabled(false);
            createButton.setEnabled(false);
            editButton.setEnabled(false);
            showMembersButton.setEnabled(false);
            showUnassignedButton.setEnabled(false);
            reloadGroups();
            refreshButton.setEnabled(true);
            createButton.setEnabled(true);
            editButton.setEnabled(true);
            showMembersButton.setEnabled(true);
            showUnassignedButton.setEnabled(true);
            setCursor(cursor);
        }
    }

    class ButtonListener
        implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {

            // Sources are compared by identity, so each button leads to exactly one action.
            Object source = e.getSource();
            if (source == editButton)
            {
                openEdit();
            }
            else if (source == createButton)
            {
                openCreate();
            }
            else if (source == refreshButton)
            {
                reloadGroups2();
            }
            else if (source == showMembersButton)
            {
                openMembers();
            }
            else if (source == showUnassignedButton)
            {
                openUnassigned();
            }
            else if (source == deleteButton)
            {
                removeAgent();
            }

        }
    }

    /**
     * Shows the agent assigned to the selected user group, asking the server if it is not cached yet.
     */
    class SelectionListener implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            Cursor cursor = getCursor();
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // A selection cleared by refresh leaves no selected row; the agent controls are hidden then.
            Object selected = groupTable.getSelectedObject();
            if (null == selected)
            {
                agentLabel.setVisible(false);
                agentHintLabel.setVisible(false);
                deleteButton.setVisible(false);
                setCursor(cursor);
                return;
            }
            Long ugId = ((BusinessObject) selected).getId();
            // A cached agent id skips the server call entirely.
            Long userId = agentByGroup.get(ugId);
            boolean visible = null != userId;
            if (!visible)
            {
                // On a cache miss the server is asked with a request that carries only the group
                // id.
                ReqTransferUserGroupAgent agentRequest =
                                new ReqTransferUserGroupAgent();
                agentRequest.setUserGroupId(ugId);
                try
                {
                    ResTransferUserGroupAgent agentResponse =
                                    getController().transferUserGroupAgent(agentRequest);

                    // A non-null response makes the agent controls visible even when it reports no
                    // agent. Only a non-null user id is cached.
                    if (null != agentResponse)
                    {
                        userId = agentResponse.getUserIdId();
                        if (null != userId)
                        {
                            agentByGroup.put(ugId, userId);
                        }
                        visible = true;
                    }
                }
                catch (Exception ex)
                {
                    // After a failure visible stays false, so the controls are hidden, although
                    // the label text below is still set.
                    String ems = ex.getMessage();
                    MessageDialog md = new MessageDialog((Frame) getWindow(),
                                 "Fehler beim Lesen der Zuordnung"
                                 + " Benutzergruppen - Agenten: "
                                 +
                                 ((null == ems) ?
                                  ("" + ex) : ems)
                                 );
                    md.setVisible(true);
                    Logger.logException(ex);
                }
            }
            // For example, group 7 with agent 42 gives "Der Benutzergruppe 7 ist der Agent mit der
            // UserId 42 zugeordnet."; a group without an agent gets "kein Agent".
            agentLabel.setText("Der Benutzergruppe " + ugId +
                               " ist " + ((null == userId) ? "kein Agent" :
                                          ("der Agent mit der UserId " + userId)) + " zugeordnet.");
            agentLabel.setVisible(visible);
            agentHintLabel.setVisible(visible);
            // The delete button needs both a successful lookup and an actual agent, since
            // otherwise there is nothing to remove.
            deleteButton.setVisible(visible && (null != userId));
            setCursor(cursor);
        }
    }
}
