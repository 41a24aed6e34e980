package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import welroren.secpki.api.SecPKIApiException;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;

/**
 * Panel to select the usergroups where a user shall be assigned as agent
 * 
 */
public class UserGroupAgentPanel extends BottomButtonsLayout
{

  /**
   * Snapshot of the rows checked right after the panel was loaded; the save thread diffs it
   * against the current checks and removes matched entries from this list in place.
   */
  private List selectedGroups;
  /**
   * Taken from the controller's user id in onShow and passed to the agent lookup and to the save
   * call.
   */
  private Long userId;
  
  /** Instruction to assign the group */
  JLabel infoLabel = new JLabel();
  
  /** Marker for info Label */
  ImageLabel arrowImage = new ImageLabel();
    
  /** Save button */
  IconButton saveButton = new IconButton();
    
  /** Table of user groups */
  JPanel tablePanel = new JPanel();
  StyledLabel groupTable = new StyledLabel("listOfUserGroups");
  
  /**
   * User open the panel for the first time
   */
  @Override
  public void onOpen()
  {
    super.onOpen();
    
    /* Set layout mode */
    setLayout(null);
    setBackground(new Color(0xf1f5f5));
    setSize(630,507);
    
    /* Show info label */
    infoLabel.setText("Zuordnung des Nutzers als Agent für Benutzergruppen");
    add(infoLabel);
    infoLabel.setForeground(Color.black);
    infoLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    infoLabel.setBounds(15,15,580,24);

    /* Show marker label */
    add(arrowImage);
    arrowImage.setBounds(0,21,13,11);
    
    /* Setup save button */
    saveButton.setText("Speichern");
    saveButton.setActionCommand("Speichern");
    saveButton.setContentAreaFilled(true);
    saveButton.setOpaque(true);
    saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    add(saveButton);
    saveButton.setBackground(Color.lightGray);
    saveButton.setBounds(533,467,80,20);
    
    /* Add table panel */
    tablePanel.setLayout(null);
    add(tablePanel);
    tablePanel.setBackground(Color.white);
    tablePanel.setBounds(15,84,597,372);

    groupTable.setBounds(0,0,tablePanel.getBounds().width,tablePanel.getBounds().height);
    
    /* Load table */
    try
    {
      // If loading fails, onOpen returns here, so the table is never added to the panel and the
      // save listener is never registered.
      groupTable.load(getProcessMgr().getSignerContext().getOptions(), UserGroup.class, (Frame) getWindow(), true);
    }
    catch (SecSignerException se)
    {
      Logger.exception(se);
      Logger.error("SelectableTable init: " + se.getMessage());
      return;
    }
    groupTable.setTableSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    groupTable.setCheckEnabled(true);
    tablePanel.add(groupTable);
    
    /* Assign icon resolver */
    saveButton.setResolver(getProcessMgr().getSignerContext().getResources());
    saveButton.setIconKey("gfx/b_speichern_off.gif");
    saveButton.setRolloverKey("gfx/b_speichern_on.gif");
    
    /* Assign icon resolver and status icons */
    arrowImage.setIconResolver(getProcessMgr().getSignerContext().getResources());
    arrowImage.setNormalIconPath("gfx/pfeil.gif");
    
    /* Listener for save button */
    UserGroupAgentPanel.SaveActionListener al = new UserGroupAgentPanel.SaveActionListener();
    saveButton.addActionListener(al);
  }  
  
  /**
   * Update the panel content after it is displayed
   */
  @Override
  public void onShow()
  {
    // This runs before refreshContent, so userId is already set when onResize asks for the agent
    // group ids.
    UserId userId = getController().getUserId();
    this.userId = userId.getId();
    Long type = userId.getUserIdTypeId();
    if ( null == type )
    {
      Logger.error("userID type is null");
    }
    else
    {
      /* Get current tenant */
      String tenant = getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName();
      
      /* Branch according to account type */
      long typeVal = type.intValue();
      // Type 1 and type 17 accounts are named by the person's first and last name. Type 4 accounts
      // are named by the PIN's external account name. Any other type leaves the default label text
      // in place.
      if ( typeVal == 1 ||
           typeVal == 17 )
      {
        String name = userId.getPerson().getFirstName() + " " + userId.getPerson().getLastName();
        infoLabel.setText("Zuordnung des Nutzers '"+ name +"' als Agent für Benutzergruppen des Mandanten '"+tenant+"':"); 
      }
      else if ( typeVal == 4 )
      {
        String account = userId.getPin().getExtAccountName();
        infoLabel.setText("Zuordnung des Nutzers '"+ account +"' als Agent für Benutzergruppen des Mandanten '"+tenant+"':"); 
      }
    }
    
    onResize();
  }
  
  /**
   * Fetch the list of usergroups and ids assigned to the user
   */
  @Override
  public void onResize()
  {
    Cursor oldCrs = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    /* Run usergroup remote call */
    UserGroupListResponse groupList = ((AppController) getController().getOwner()).fetchStatus();
    // A status code of 0 is treated as success. On any other code, or a null response, the table
    // and selectedGroups stay as they were.
    if ( null != groupList && 0 == groupList.getStatusCode() )
    {
      /* Setup table for list of groups */
      List groups = groupList.getGroups();
      fillGroupTable(groups);
      
      /* Select the groups the user is already agent of */
      try
      {
        Long[] agentGroupIds = getController().getAgentGroupIds(userId);
        int agentGroupLen = null == agentGroupIds ? 0 : agentGroupIds.length;
        // Nested scan compares every agent id with every group, so the cost is ids times groups.
        // Ids that match no listed group are skipped without notice.
        for ( int i = 0; i < agentGroupLen; i++ )
        {
          Iterator iter = groups.iterator();
          while (iter.hasNext())
          {
            UserGroup group = (UserGroup) iter.next();
            if ( group.getId().equals(agentGroupIds[i])  )
            {
              groupTable.selectObject(group);
            }
          }
        }
      }
      catch (SecPKIApiException pse)
      {
        String msg = pse.getMessage();
        MessageDialog dlg = new MessageDialog((Frame) getWindow(),"Fehler beim Lesen der Zuordnung Benutzergruppen - Agenten: " + ( null == msg ? "" + pse : msg));
        dlg.setVisible(true);
        Logger.exception(pse);
      }
      
      // Read after preselection, so the baseline holds exactly the groups the user was already
      // agent of. If the agent lookup failed, the baseline can be empty while the table still
      // shows groups.
      selectedGroups = groupTable.getCheckedRows();
    }
    setCursor(oldCrs);
  }
  
  /**
   * Fill the groups table with entries
   * @param groups
   */
  private final void fillGroupTable(List groups)
  {
    try
    {
      /* Empty table */
      groupTable.refresh();
      if ( null != groups )
      {
        /* Fill table with new objects */
        groupTable.addObjects(groups);
        if ( ! groups.isEmpty() )
        {
          try
          {
            // Only reached for a non-empty list, since row 0 does not exist otherwise. A scroll
            // failure is ignored because the rows are already filled.
            groupTable.scrollToRow(0);
          }
          catch (Exception ee) { /** ignore **/ }
        }
      }
    }
    catch (Exception e)
    {
      Logger.exception(e);
    }
  }
  
  /**
   * Get reference to the controller object
   * @return
   */
  public UserAdminPage getController()
  {
    return (UserAdminPage) super.getProcessMgr();
  }
  
  /**
   * Permit to click forward
   */
  @Override
  public boolean isNextEnabled()
  {
    return true;
  }
  
  /**
   * Action listener listening to all action issued in the buttons
   */
  class SaveActionListener implements ActionListener
  {
    /**
     * Process a button action
     * @param ae
     */
    @Override
    public void actionPerformed (ActionEvent ae)
    {
      if ( ae.getSource() == saveButton )
      {
        onSaveClicked(ae);
      }
    }
  }
  
  /**
   * Start saving the assignment
   * @param ae
   */
  final void onSaveClicked(ActionEvent ae)
  {
    /* Run save in separate thread */
    UserGroupAgentPanel.SaveThread saveThread = new UserGroupAgentPanel.SaveThread();
    saveThread.setPriority(Thread.NORM_PRIORITY);
    saveThread.start();
  }
  
  /**
   * Save operation is run as separate thread
   */
  class SaveThread extends Thread
  {
    /**
     * Runs off the event thread, so a long save call does not block the UI. Save and close are
     * disabled meanwhile and re-enabled at the end, whether or not the user confirmed.
     */
    @Override
    public void run()
    {
      Cursor oldCrs = getCursor();
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      saveButton.setEnabled(false);
      getBackButton().setEnabled(false);

      MessageDialog dlg = new MessageDialog((Frame) 
                                            getWindow(), 
                                            "Daten ändern.", 
                                            "Soll die Zuordnung des Benutzers geändert werden ?",
                                            null, 
                                            null,
                                            true);
      dlg.setVisible(true);
      if ( dlg.isConfirmed() )
      {
        // Both lists are changed in place below; prevItems is the selectedGroups field itself.
        List prevItems    = selectedGroups;
        List currentItems = groupTable.getCheckedRows();

        /* Remove all doubly selected groups */
        Iterator prevIter = prevItems.iterator();
        while ( prevIter.hasNext() )
        {
          UserGroup prevItem = (UserGroup) prevIter.next();

          Iterator currIter = currentItems.iterator();
          while ( currIter.hasNext() )
          {
            UserGroup currItem = (UserGroup) currIter.next();

            // Ids are compared as int values, so groups found in both lists drop out of both.
            // Example: before {3,5}, now {5,7} leaves prevItems {3} and currentItems {7}.
            if ( currItem.getId().intValue() == prevItem.getId().intValue() )
            {
              /* Remove this entry */
              prevIter.remove(); 
              currIter.remove();

              /* Continue with next previous item */
              break;
            }
          }
        }
        
        /* Create lists with selected and unselected ids */
        List selectedIds = new ArrayList();
        List unselectedIds = new ArrayList();
        
        // Groups that remain only in the old snapshot were unchecked, so they go to the remove
        // list. Groups that remain only in the current checks go to the add list.
        for ( Iterator iter = prevItems.iterator(); iter.hasNext(); )
        {
          BusinessObject bo = (BusinessObject) iter.next();
          unselectedIds.add(bo.getId());
        }
        for ( Iterator iter = currentItems.iterator(); iter.hasNext(); )
        {
          BusinessObject bo = (BusinessObject) iter.next();
          selectedIds.add(bo.getId());
        }
        
        /* Save */
        if (getController().updateUserGroupAgents(userId, selectedIds, unselectedIds))
        {
          // The panel leaves for the user menu only when the update reports success. On failure
          // the panel stays and the buttons are re-enabled.
          selectProcess("UserIdMenu");
        }
      }
      saveButton.setEnabled(true);
      getBackButton().setEnabled(true);
      setCursor(oldCrs);
    }
  }
  
}
