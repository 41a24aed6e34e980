/*
 * Lets an administrator pick user groups and users for the current tenant and writes a combined
 * group list to each chosen user. onOpen builds the fixed layout and the group table once. onShow
 * sets the tenant title and calls reload, which fills the group table from the owner's fetchStatus
 * response and the user table from the controller's readDefaultSettings. The assign button runs
 * onAssign, which calls assignGroups over the checked rows of both tables and moves the wizard on
 * only when no error message comes back.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserPersonCert;

/**
 * Panel for assigning existing users to selected user groups.
 */
public class AssignGroupsPanel
  extends WizardPanel
{
  /**
   * Set on every onShow from the controller's organization and used only to build the title text.
   */
  private String tenantName;

  JLabel titleLabel = new JLabel();
  JLabel keepGroupsLabel = new JLabel();
  ImageLabel arrowIcon = new ImageLabel();
  IconButton assignButton = new IconButton();
  /**
   * Selected by default in onOpen; assignGroups reads it to decide whether a user's current groups
   * are merged into the new set or replaced.
   */
  JCheckBox keepGroupsBox = new JCheckBox();

  JPanel groupPanel = new JPanel();
  JPanel userPanel = new JPanel();
  SelectableTable groupTable = new SelectableTable("listOfUserGroups");
  SelectableTable userTable = new SelectableTable("listOfUsersForGroupAssignment");

  public AssignGroupsPanel() {
    super();
  }

  /** Build the panel's components and listeners. */
  @Override
  public void onOpen() {
    super.onOpen();

    // With a null layout every component below needs explicit bounds, all placed inside the 630 by
    // 507 area set here.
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

    keepGroupsBox.setBackground(new Color(241, 245, 245));
    keepGroupsBox.setBounds(15, 45, 20, 20);
    keepGroupsBox.setSelected(true);
    add(keepGroupsBox);

    groupPanel.setLayout(null);
    groupPanel.setBackground(Color.white);
    groupPanel.setBounds(15, 80, 597, 154);
    add(groupPanel);

    userPanel.setLayout(null);
    userPanel.setBackground(Color.white);
    userPanel.setBounds(15, 246, 597, 210);
    add(userPanel);

    assignButton.setText("zuordnen");
    assignButton.setContentAreaFilled(true);
    assignButton.setOpaque(true);
    assignButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    assignButton.setBackground(Color.lightGray);
    assignButton.setBounds(533, 467, 80, 20);
    add(assignButton);

    //-----------------------------
    groupTable.setBounds(0, 0, groupPanel.getBounds().width, groupPanel.getBounds().height);
    // If loading the group table fails, the rest of onOpen is skipped, so the button icons and the
    // assign listener are not set up.
    try {
      groupTable.load(getProcessMgr().getSecPkiClient().getOptions(), UserGroup.class, (Frame)getWindow(), true);
    } catch (SecSignerException e) {
      Logger.logException(e);
      Logger.logInfo("SelectableTable init: "+e.getMessage());
      return;
    }
    // Selection only highlights a row; assignGroups works from the checked rows, which
    // setCheckEnabled turns on.
    groupTable.setTableSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    groupTable.setCheckEnabled(true);
    groupPanel.add(groupTable);

    //-----------------------------
    assignButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
    assignButton.setIconKey("gfx/b_zuordnen_off.gif");
    assignButton.setRolloverKey("gfx/b_zuordnen_on.gif");
    arrowIcon.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
    arrowIcon.setNormalIconPath("gfx/pfeil.gif");

    //-----------------------------
    // now add listeners
    AssignListener listener = new AssignListener();
    assignButton.addActionListener(listener);
  }

  /** Show the current tenant and reload the tables. */
  @Override
  public void onShow() {
    // Read on each show rather than once in onOpen, so the title follows whichever tenant the
    // controller currently holds.
    tenantName = getController().getOrg().getName();
    titleLabel.setText("Zuordnung von Benutzergruppen f\u00FCr den Mandanten '"+tenantName+"':");
    reload();
  }

  /** Get the controller object that manages this panel. */
  public AdminDialogFactory getController() {
    return (AdminDialogFactory)super.getProcessMgr();
  }

  /** Reload user groups and users from the SecPKI core. */
  public void reload() {
    // The saved cursor is put back at the end of the resp != null branch.
    Cursor sav = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // get List of UserGroup by this organization
    AppController app = (AppController)getProcessMgr().getOwner();
    UserGroupListResponse resp = app.fetchStatus();
    if (resp != null) {
      // Status code 0 counts as success; any other code leaves the group table as it was, but the
      // user table is still loaded.
      if (0 == resp.getStatusCode()) {
        List groups = resp.getGroups();
        if (null != groups) {
          showGroups(groups);
        }
      }

      // set up the table of users
      try {
        // The user table is loaded and placed into userPanel again on every reload, not once in
        // onOpen like the group table.
        userTable.load(getProcessMgr().getSecPkiClient().getOptions(), UserPersonCert.class, (Frame)getWindow(), true);
      } catch (SecSignerException e) {
        Logger.logException(e);
        Logger.logInfo("SelectableTable init: "+e.getMessage());
        return;
      }
      userTable.setTableSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      userTable.setCheckEnabled(true);
      userTable.setBounds(0, 0, userPanel.getBounds().width, userPanel.getBounds().height);
      userPanel.add(userTable);
      userPanel.repaint();
      try {
        // Printing onto the table's own Graphics forces an immediate paint; getGraphics can yield
        // null before the table is shown, so any exception here is swallowed.
        userTable.print(userTable.getGraphics());
      } catch (Exception e) {
        // painting errors are ignored
      }
      loadUsers();

      setCursor(sav);
    }
  }

  private final void showGroups(List<UserGroup> groups) {
    try {
      // Exceptions from refresh or addObjects are logged and not passed on, so reload carries on
      // to the user table.
      groupTable.refresh();
      if (groups != null) {
        groupTable.addObjects(groups);
      }

    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  protected void loadUsers() {
    try {
      userTable.refresh();
      List persons = null;
      // A null response or a non-zero status leaves persons null, and that null is still handed to
      // addObjects.
      UserPersonCertListResponse resp = getController().readDefaultSettings();
      if (resp != null) {
        if (0 == resp.getStatusCode()) {
          persons = resp.getPersonCerts();
        }
      }
      userTable.addObjects(persons);
      userTable.repaint();

    } catch (Exception e) {
      Logger.logException(e);
    }
  }

  /** This panel may always be closed. */
  public boolean canClose() {
    return true;
  }

  // ----------------------------------------------
  // Action handling
  // ----------------------------------------------

  // Assign selected users to selected groups.
  final void onAssign(ActionEvent evt) {
    // assignGroups returns null on success or the German error text of a failed user update.
    String error = assignGroups();
    // The panel moves on only when assignGroups returns no error message.
    if (error != null) {
      ((AppController)getProcessMgr().getOwner()).showError(-1, error, true);
      return;
    }
    super.onNextClicked(evt);
  }

  /** Call core Service to assign users to groups.
  */
  protected String assignGroups() {

    String error = null;
    List groups = groupTable.getCheckedRows();    /* get the list of selected UserGroup objects */
    List users = userTable.getCheckedRows();      /* get list of selected UserPersonCert objects */
    // A null checked-row list counts as zero users, so nothing is sent.
    int count = null == users ? 0 : users.size();
    for (int i = 0; i < count; i++) {
      // loop in persons to add groups
      UserPersonCert person = (UserPersonCert)users.get(i);
      Long id = person.getUserIdId();
      UserId userId = getController().getUserId(id.intValue());
      // Users for whom the controller returns no UserId are skipped without an error message.
      if (null != userId) {
        // calculate total group number
        int groupCount = groups.size();
        UserGroup[] oldGroups = userId.getUserGroups();
        int oldCount = null == oldGroups ? 0 : oldGroups.length;
        // The set drops duplicate names: with old groups {A, B}, checked groups {B, C} and the box
        // ticked, the set is {A, B, C}; unticked it is {B, C}.
        HashSet grpSet = new HashSet();
        if (keepGroupsBox.isSelected()) {
          for (int g = 0; g < oldCount; g++) {
            grpSet.add(oldGroups[g].getName());
          }
        }
        for (int g = 0; g < groupCount; g++) {
          grpSet.add((((BusinessObject)groups.get(g)).getName()));
        }
        // The whole name set is sent in one call, so the user ends up with exactly these groups.
        KeyResponse resp = getController().updateUserRoles(id.intValue(), (String[])grpSet.toArray(new String[0]));
        if (resp != null) {
          if (0 != resp.getStatusCode()) {
            // The loop keeps going after a failure and each failure overwrites error, so the
            // returned text names the last user whose update failed.
            error = "Dem Nutzer mit der User-ID '"+id+"' konnten keine Benutzergruppen zugeordnet werden: "+resp.getStatusMsg();
          }
        } else {
          error = "Dem Nutzer mit der User-ID '"+id+"' konnten keine Benutzergruppen zugeordnet werden: SecPKI hat kein Response-Objekt gesendet.";
        }
      }
    }
    return error;
  }

  /** Handle ActionEvents of buttons */
  class AssignListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent evt) {
      Object source = evt.getSource();
      // Only the assign button is handled; events from any other source are ignored.
      if (source == assignButton) {
        onAssign(evt);
      }
    }
  }

}
