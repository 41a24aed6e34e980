/*
 * Assigns user groups to users of the current client, with groups in the upper table and users in
 * the lower one, both with check boxes. onOpen builds the layout and the group table definition.
 * onShow sets the title from the client's short name and calls onResize, which loads the groups
 * from the owner's status response and the users from the user administration manager. The next
 * button is relabelled as the assign action: onNextClicked runs assignGroups, which sends one role
 * update per checked user with the checked group names, optionally merged with that user's
 * existing groups.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserPersonCert;

public class UserGroupAssignPage extends BottomButtonsLayout {

    /**
     * Short organisation name shown in the title; it is read in onShow.
     */
    private String clientName;

    JLabel titleLabel = new JLabel();
    JLabel keepGroupsLabel = new JLabel();
    ImageLabel arrowIcon = new ImageLabel();
    JCheckBox keepGroupsCheckBox = new JCheckBox();
    JPanel groupPanel = new JPanel();
    JPanel userPanel = new JPanel();
    StyledLabel groupTable = new StyledLabel("listOfUserGroups");
    StyledLabel userTable = new StyledLabel("listOfUsersForGroupAssignment");

    public UserGroupAssignPage() {
    }

    @Override
    public void onOpen() {
        super.onOpen();
        setLayout(null);
        setBackground(new Color(241, 245, 245));
        setSize(630, 507);

        arrowIcon.setBounds(0, 21, 13, 11);
        add(arrowIcon);

        titleLabel.setText("Zuordnung zu Benutzergruppen");
        titleLabel.setForeground(Color.black);
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        titleLabel.setBounds(15, 15, 580, 24);
        add(titleLabel);
        keepGroupsLabel.setText("Bisherige Benutzergruppen beibehalten");
        keepGroupsLabel.setForeground(Color.red);
        keepGroupsLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        keepGroupsLabel.setBounds(40, 45, 574, 24);
        add(keepGroupsLabel);

        keepGroupsCheckBox.setBackground(new Color(241, 245, 245));
        keepGroupsCheckBox.setBounds(15, 45, 20, 20);
        // Checked by default, so existing groups are kept unless the user clears the box;
        // assignGroups reads it for each user.
        keepGroupsCheckBox.setSelected(true);
        add(keepGroupsCheckBox);

        groupPanel.setLayout(null);
        groupPanel.setBackground(Color.white);
        groupPanel.setBounds(15, 80, 597, 154);
        add(groupPanel);
        userPanel.setLayout(null);
        userPanel.setBackground(Color.white);
        userPanel.setBounds(15, 246, 597, 210);
        add(userPanel);

        // The inherited next button is reused as the assign button, so a click on it ends up in
        // onNextClicked.
        IconButton nextButton = getNextButton();
        nextButton.setText("zuordnen");
        nextButton.setActionCommand("zuordnen");
        nextButton.setContentAreaFilled(true);
        nextButton.setOpaque(true);
        nextButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        nextButton.setBackground(Color.lightGray);
        nextButton.setBounds(533, 467, 80, 20);
        add(nextButton);

        // The table fills its white panel exactly, 597 by 154 pixels.
        groupTable.setBounds(0, 0, groupPanel.getBounds().width, groupPanel.getBounds().height);
        try {
            groupTable.load(getProcessMgr().getSecPkiClient().getOptions(), UserGroup.class, (Frame)getWindow(), true);
        } catch (SecSignerException e) {
            Logger.logException(e);
            Logger.logInfo("SelectableTable init: " + e.getMessage());
            return;
        }
        groupTable.setTableSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        groupTable.setCheckEnabled(true);
        groupPanel.add(groupTable);

        nextButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
        nextButton.setIconKey("gfx/b_zuordnen_off.gif");
        nextButton.setRolloverKey("gfx/b_zuordnen_on.gif");
        arrowIcon.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
        arrowIcon.setNormalIconPath("gfx/pfeil.gif");
    }

    @Override
    public void onShow() {
        clientName = getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName();
        titleLabel.setText("Zuordnung von Benutzergruppen für den Mandanten '" + clientName + "':");
        onResize();
    }

    public UserAdminPage getAdminPage() {
        return (UserAdminPage)super.getProcessMgr();
    }

    @Override
    public void onResize() {
        // Loading runs under a wait cursor; the previous cursor is saved first so it can be put
        // back.
        Cursor oldCursor = getCursor();
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Groups are filled only when the response exists with status 0 and a non-null list. The
        // user table is loaded whenever a response exists, even with a non-zero status.
        UserGroupListResponse response = ((AppController)getProcessMgr().getOwner()).fetchStatus();
        if (null != response) {
            if (0 == response.getStatusCode()) {
                List groups = response.getGroups();
                if (null != groups) {
                    fillGroupTable(groups);
                }
            }

            try {
                // The user table definition is loaded here and not in onOpen, so each call of
                // onResize loads it again and adds it to the user panel.
                userTable.load(getProcessMgr().getSecPkiClient().getOptions(), UserPersonCert.class, (Frame)getWindow(), true);
            } catch (SecSignerException e) {
                Logger.logException(e);
                Logger.logInfo("SelectableTable init: " + e.getMessage());
                return;
            }
            userTable.setTableSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            userTable.setCheckEnabled(true);

            userTable.setBounds(0, 0, userPanel.getBounds().width, userPanel.getBounds().height);
            userPanel.add(userTable);

            loadAssignedUsers();

            setCursor(oldCursor);
        }
    }

    private final void fillGroupTable(List<UserGroup> groups) {
		try {
            groupTable.refresh();
            if (groups != null) {
                groupTable.addObjects(groups);
            }
		} catch (Exception ex) {
            Logger.logException(ex);
		}
    }

    protected void loadAssignedUsers() {
        try {
            userTable.refresh();
            List users = getAdminPage().getUserGroups();
            userTable.addObjects(users);
            // Every listed user starts checked, so assigning without touching the list updates all
            // of them.
            userTable.checkAll();
            userTable.repaint();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    public boolean isNextEnabled() {
        // Always enabled. With nothing checked, assignGroups returns null and the page goes back
        // unchanged.
        return true;
    }

    @Override
    public void onNextClicked(ActionEvent event) {
        String info = assignGroups();
        // On failure the returned message is shown and the page stays open; otherwise it leaves
        // by the back path.
        if (null != info) {
            ((AppController)getProcessMgr().getOwner()).showError(-1, info, true);
            return;
        }
        super.onBackClicked(event);
    }

    protected String assignGroups() {
        String info = null;
        List groups = groupTable.getCheckedRows();
        List users = userTable.getCheckedRows();
        // A null list of checked users counts as zero, so no update is sent.
        int nUserCount = (null == users) ? 0 : users.size();
        Long userId;
        UserId userIdObj;
        for (int i = 0; i < nUserCount; i++) {
            userId = ((UserPersonCert)users.get(i)).getUserIdId();
            userIdObj = getAdminPage().findUserId(userId.intValue());
            // Users whose id the manager does not find are skipped without a message.
            if (null != userIdObj) {
                int nGroupCount = groups.size();
                UserGroup[] oldGroups = userIdObj.getUserGroups();
                int nOldGroups = (null == oldGroups) ? 0 : oldGroups.length;

                // The set removes duplicate names. With old groups A and B, checked groups B and C
                // and the box selected, the update sends A, B and C; with the box cleared it sends
                // B and C. The order of the sent array follows the HashSet, not the tables.
                HashSet<String> roleSet = new HashSet<String>();
                if (keepGroupsCheckBox.isSelected()) {
                    for (int j = 0; j < nOldGroups; j++) {
                        roleSet.add(oldGroups[j].getName());
                    }
                }
                for (int j = 0; j < nGroupCount; j++) {
                    roleSet.add(((BusinessObject)groups.get(j)).getName());
                }

                KeyResponse response = getAdminPage().updateUserRoles(userId.intValue(), roleSet.toArray(new String[0]));
                // A failure does not stop the loop, and each later failure overwrites info, so
                // only the last error is returned and shown.
                if (null != response) {
                    if (0 != response.getStatusCode()) {
                        info = "Dem Nutzer mit der User-ID '" + userId + "' konnten keine Benutzergruppen zugeordnet werden: " + response.getStatusMsg();
                    }
                } else {
                    info = "Dem Nutzer mit der User-ID '" + userId + "' konnten keine Benutzergruppen zugeordnet werden: SecPKI hat kein Response-Objekt gesendet.";
                }
            }
        }
        // null means every update for a found user succeeded, or there was nothing to update.
        return info;
    }
}
