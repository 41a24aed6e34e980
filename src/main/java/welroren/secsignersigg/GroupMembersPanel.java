/*
 * Shows either the members of the controller's current group or, when that group is null, the
 * users assigned to no group, in a single-selection table. onOpen builds the layout and loads the
 * table columns. onShow reads the group, sets the title and starts LoadMembersThread, which calls
 * loadMembers to query the server and fill the table. After a selection check, the change button
 * stores the chosen user's id on the AppController and switches to the "benutzer" screen.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import welroren.user.bo.PersUsrIdSecSignId;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

public class GroupMembersPanel extends BottomButtonsLayout
{

    /**
     * Set in onShow and read by loadMembers; null selects the listing of users without a group.
     */
    private UserGroup group;

    private ImageLabel arrow = new ImageLabel();
    private JLabel titleLabel = new JLabel();
    private IconButton changeButton = new IconButton();
    private JLabel statusLabel = new JLabel();
    private JPanel tablePanel = new JPanel();
    private StyledLabel memberTable = new StyledLabel("UserGroupMembers");

    public GroupMembersPanel()
    {
        super();
    }

    @Override
    public void onOpen()
    {
        super.onOpen();
        buildLayout();
    }

    /**
     * build Layout
     */
    private final void buildLayout()
    {

        setLayout(null);
        setBackground(new Color(241, 245, 245));
        setSize(630, 507);

        add(arrow);
        arrow.setBounds(0, 36, 13, 11);

        add(titleLabel);
        titleLabel.setForeground(Color.black);
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        titleLabel.setBounds(15, 30, 500, 24);

        changeButton.setText("ändern");
        changeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(changeButton);
        changeButton.setBounds(558, 467, 57, 18);

        statusLabel.setText("Es wurden noch keine Benutzer gesucht.");
        add(statusLabel);
        statusLabel.setForeground(Color.black);
        statusLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        statusLabel.setBounds(15, 425, 595, 24);
        // User Table
        tablePanel.setLayout(null);
        add(tablePanel);
        tablePanel.setBackground(Color.white);
        tablePanel.setBounds(15, 60, 597, 360);

        memberTable.setBounds(0, 0, tablePanel.getBounds().width, tablePanel.getBounds().height);


        try
        {
            memberTable.load(getProcessMgr().getSecPkiClient()
                             .getOptions(),
                             PersUsrIdSecSignId.class,
                             (Frame) getWindow());
        }
        catch (SecSignerException ex)
        {
            Logger.logException(ex);
            Logger.logInfo("PersonUserIdSecSignId SelectableTable init: " +
                           ex.getMessage());
            // When the table cannot be loaded the method ends here, so the icons and the change
            // button's listener are never set up.
            return;
        }

        memberTable.setTableSelectionMode(ListSelectionModel.SINGLE_SELECTION);


        tablePanel.add(memberTable);

        ResourceJar resourcebase = getProcessMgr().getSecPkiClient().getResources();


        changeButton.setResolver(resourcebase);//resolve graphics
        changeButton.setIconKey("gfx/b_aendern_off.gif");
        changeButton.setRolloverKey("gfx/b_aendern_on.gif");
        arrow.setIconResolver(resourcebase);//resolve graphics
        arrow.setNormalIconPath("gfx/pfeil.gif");

        ButtonListener buttonListener = new ButtonListener();
        changeButton.addActionListener(buttonListener);
    }

    /**
     * onShow
     */
    @Override
    public void onShow()
    {
        group = getController().getUserGroup();
        if (null == group)
        {
            titleLabel.setText("Benutzer, die keiner Benutzergruppe zugeordnet sind:");
        }
        else
        {
            titleLabel.setText("Mitglieder der Benutzergruppe '" + group.getName() + "':");
        }
        // Unlike the group list's ReloadThread, this thread calls loadMembers directly on itself,
        // without passing it to invokeLater.
        new LoadMembersThread().start();
    }

    /**
     * isNextEnabled
     * @return result
     */
    @Override
    public boolean isNextEnabled()
    {
        boolean result = true;
        if (memberTable.getSelectedCount() < 1)
        {
            MessageDialog md = new MessageDialog( (Frame) getWindow(),
                            "Bitte wählen Sie einen Benutzer aus."
                            +
                            " Danke.");
            md.setVisible(true);
            result = false;
        }
        return result;
    }

    /**
     * loadMembers
     */
    public void loadMembers()
    {
        memberTable.refresh();
        PersUsrIdSecSignId[] ids = null;
        UserGroupMembersRequest ugmRequest = new UserGroupMembersRequest();
        // Without a group the request carries no group id, which is how the users without a group
        // are requested.
        if (null != group)
        {
            ugmRequest.setUserGroupId(group.getId());
        }


        try
        {
            PersUsrIdArrayResponse userGroupMemberPUSidSecSignId =
                            ((AppController) getProcessMgr().getOwner()).getApiClient().getUserGroupMembers(ugmRequest);

            if (null != userGroupMemberPUSidSecSignId)
            {

                // A non-zero status is reported through showError and leaves ids null. An
                // exception is reported the same way with code -1. A null response leads to the
                // "keine Benutzer" message with no error shown.
                if (0 != userGroupMemberPUSidSecSignId.getStatusCode())
                {
                    ( (AppController) getProcessMgr().getOwner()).showError(
                                    userGroupMemberPUSidSecSignId.getStatusCode(),
                                    userGroupMemberPUSidSecSignId.getStatusMsg(), true);
                }
                else
                {
                    ids = userGroupMemberPUSidSecSignId.getIdentities();
                }
            }
        }
        catch (Exception ex)
        {
            ( (AppController) getProcessMgr().getOwner()).showError(-1, ex.getMessage(), true);
            Logger.logException(ex);
        }

        if (ids != null)
        {
            memberTable.addObjects(ids);
            // An empty array is still passed to the table but then set to null, so it gets the
            // "keine Benutzer" message instead of a count of 0.
            if (ids.length == 0)
            {
                ids = null;
            }
            else
            {
                memberTable.scrollToRow(0);
                // "Benutzer" is the same in singular and plural, so s only changes the verb. Two
                // users give "Es wurden 2 Benutzer in der Datenbank gefunden."; one gives "Es
                // wurde 1 Benutzer in der Datenbank gefunden."
                String s = "n ";
                if (ids.length == 1)
                {
                    s = " ";
                }
                statusLabel.setText("Es wurde" + s + ids.length + " Benutzer in der Datenbank gefunden.");
            }
        }
        if (ids == null)
        {
            statusLabel.setText("Es wurden keine Benutzer in der Datenbank gefunden.");

        }

    }


    final void openMemberUserId()
    {
        // Reached only from the button listener after isNextEnabled has confirmed that a row is
        // selected.
        PersUsrIdSecSignId selectedUser = (PersUsrIdSecSignId)
                                          memberTable.getSelectedObject();
        UserId uid = new UserId();
        // Only the numeric user id is copied into a new UserId, which the AppController keeps as
        // the current user for the target screen.
        uid.setId(selectedUser.getUserIdId());

        AppController controller =
                        (AppController) getProcessMgr().getOwner();
        controller.setCurrentUserId(uid);


        // The user screen is looked up by name on the AppController and asked to show its menu
        // entry for arrivals from this panel.
        AbstractScreen r = controller.findScreen("benutzer");
        r.display("UserIdMenuFromGroupMembers");
    }

    /**
     * get Controller
     * @return Controller
     */
    public AdminDialogFactory getController()
    {
        return (AdminDialogFactory) super.getProcessMgr();
    }

    class LoadMembersThread extends Thread
    {
        @Override
        public void run()
        {
            Cursor cursor = getCursor();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The change button stays disabled while loadMembers fills the table.
            changeButton.setEnabled(false);
            loadMembers();
            changeButton.setEnabled(true);
            setCursor(cursor);
        }
    }

    class ButtonListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {

            Object source = e.getSource();
            // When no row is selected, isNextEnabled shows its prompt and openMemberUserId is not
            // called.
            if (source == changeButton && isNextEnabled())
            {
                openMemberUserId();
            }
        }
    }
}
