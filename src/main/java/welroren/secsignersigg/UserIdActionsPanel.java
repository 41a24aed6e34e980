package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

import welroren.user.bo.Person;
import welroren.user.bo.UserId;

/**
 * Main Menu Panel for a single UserID
 *
 */
public class UserIdActionsPanel extends BottomButtonsLayout
{

  /** Marker for title Label */
  ImageLabel arrowImage = new ImageLabel();

  /** Title Label */
  JLabel titleLabel = new JLabel();

  /** Label for group membership */
  WrappedLabel groupLabel = new WrappedLabel();
  
  /** Label for status history */
  WrappedLabel historyLabel = new WrappedLabel();
  
  /** Label for status change */
  WrappedLabel statusChangeLabel = new WrappedLabel();
  
  /** Button for account activation / deactivation */
  IconButton activateButton = new IconButton();
  
  /** Button for status history view */
  IconButton historyButton= new IconButton();

  /** Button for group */
  IconButton groupsButton= new IconButton();
  /**
   * Opens the agent assignment screen; its label is agentLabel.
   */
  IconButton agentButton= new IconButton();

  /** Label for changing personal data */
  WrappedLabel personalDataLabel = new WrappedLabel();
  
  /**
   * Label for the agent button, placed on the same row at y 372.
   */
  WrappedLabel agentLabel = new WrappedLabel();
  
  /** Button for changing personal data */
  IconButton personalDataButton= new IconButton();
  
  /** Title of the status */
  JLabel statusTitleLabel = new JLabel();

  /** Status of the account */
  JLabel statusValueLabel = new JLabel();

  /** Info Label when for accounts assigned to the person */
  JLabel infoLabel = new JLabel(); 
  
  /** accounts */
  WrappedLabel accountsLabel = new WrappedLabel();
  IconButton   accountsButton= new IconButton();
 
  /** others */
  WrappedLabel pinAccessLabel = new WrappedLabel();
  WrappedLabel verifiersLabel = new WrappedLabel();
  WrappedLabel deleteLabel = new WrappedLabel();
  WrappedLabel externalIdLabel = new WrappedLabel();
  IconButton pinAccessButton = new IconButton();
  IconButton deleteButton = new IconButton();
  IconButton externalIdButton = new IconButton();
  
  /**
   * When true, the back action returns to the group member list of the tenant screen instead of
   * the search or survey.
   */
  private boolean groupMembersMode;
  
  /**
   * Constructor
   */
  public UserIdActionsPanel(boolean isGroupUserMode)
  {
    groupMembersMode = isGroupUserMode;
  }
  
  /** Factory to configure buttons */
  private ComponentFactory buttonFactory;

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
    
    /* Get button factory */
    buttonFactory = getProcessMgr().getSecPkiClient().getHandler();
    
    /* Load cursor and fonts */
    Cursor handCrs = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    Font   textFnt = new Font("Dialog", Font.PLAIN, 12);
    Font   bold    = new Font("Dialog", Font.BOLD, 12);
    
    /* Setup marker label */
    add(arrowImage);
    arrowImage.setBounds(0,36,13,11);

    /* Show title label */
    titleLabel.setText("Suchen von Benutzern mit einer Smartcard:");
    add(titleLabel);
    titleLabel.setForeground(Color.black);
    titleLabel.setFont(bold);
    titleLabel.setBounds(15,30,595,24);
    
    /* Status label */
    statusTitleLabel.setHorizontalAlignment(JLabel.LEFT);
    statusTitleLabel.setText("Status:");
    add(statusTitleLabel);
    statusTitleLabel.setForeground(Color.black);
    statusTitleLabel.setFont(textFnt);
    statusTitleLabel.setBounds(15,67,110,24);
    
    /* Show status value */
    statusValueLabel.setText("...");
    add(statusValueLabel);
    statusValueLabel.setForeground(Color.black);
    statusValueLabel.setFont(bold);
    statusValueLabel.setBounds(60,67,400,24);

    /* Show info label */
    infoLabel.setForeground(Color.black);
    infoLabel.setFont(textFnt);
    infoLabel.setBounds(15,97,595,24);
    add(infoLabel);
    
    /* Setup menu item to change and update the group rights */
    groupLabel.setText("Zugehörigkeit zu Benutzergruppen ändern:");
    groupLabel.setHorizontalAlignment(JLabel.LEFT);
    groupLabel.setLayout(null);
    add(groupLabel);
    groupLabel.setForeground(Color.black);
    groupLabel.setFont(textFnt);
    groupLabel.setBounds(15, 192, 320, 36);
    /* Button */
    String title = "Benutzergruppen";
    // Each button is replaced by the factory's instance here, so listeners must be attached after
    // this point, as done at the end of onOpen.
    groupsButton = buttonFactory.createButtonWithFallback(null,null,title,128);
    groupsButton.setCursor(handCrs);
    groupsButton.setBounds(348,192,128,20);
    add(groupsButton);
    
    /* Setup menu item to view the status history */
    historyLabel.setText("Eine Historie der Stati des Zugangs ansehen:");
    historyLabel.setHorizontalAlignment(JLabel.LEFT);
    historyLabel.setLayout(null);
    add(historyLabel);
    historyLabel.setForeground(Color.black);
    historyLabel.setFont(textFnt);
    historyLabel.setBounds(15, 228, 320, 36);
    /* Button */
    title = "Statushistorie";
    historyButton = buttonFactory.createButtonWithFallback(null,null,title,128);
    historyButton.setCursor(handCrs);
    historyButton.setBounds(348,228,128,20);
    add(historyButton);
    
    /* Setup status change */
    statusChangeLabel.setText("Den Status des Zugangs ändern:");
    statusChangeLabel.setHorizontalAlignment(JLabel.LEFT);
    statusChangeLabel.setLayout(null);
    add(statusChangeLabel);
    statusChangeLabel.setForeground(Color.black);
    statusChangeLabel.setFont(textFnt);
    statusChangeLabel.setBounds(12,264, 320, 36);
    /* Button */
    title = "Account aktivieren";
    activateButton = buttonFactory.createButtonWithFallback(null,null,title,128);
    activateButton.setCursor(handCrs);
    activateButton.setBounds(348,264,128,20);
    add(activateButton);
    
    /* Label */
    personalDataLabel.setText("Die Personendaten des Benutzers ändern:");
    personalDataLabel.setHorizontalAlignment(JLabel.LEFT);
    personalDataLabel.setLayout(null);
    add(personalDataLabel);
    personalDataLabel.setForeground(Color.black);
    personalDataLabel.setFont(textFnt);
    personalDataLabel.setBounds(12, 300, 320, 36);
    
    /* Button to change personal data */
    title = "Personendaten";
    personalDataButton = buttonFactory.createButtonWithFallback(null,null,title,128);
    personalDataButton.setCursor(handCrs);
    personalDataButton.setBounds(348,300,128,20);
    add(personalDataButton);
    
    /* Setup menu item to view the accounts */
    accountsLabel.setText("Zugänge des Benutzes:");
    accountsLabel.setHorizontalAlignment(JLabel.LEFT);
    accountsLabel.setLayout(null);
    add(accountsLabel);
    accountsLabel.setForeground(Color.black);
    accountsLabel.setFont(textFnt);
    accountsLabel.setBounds(12, 336, 320, 36);
    /* Button */
    title = "Accounts";
    accountsButton = buttonFactory.createButtonWithFallback(null,null,title,128);
    accountsButton.setCursor(handCrs);
    accountsButton.setBounds(348,336,128,20);
    add(accountsButton);

    /* Agent button */
    title = "Agent";
    agentButton = buttonFactory.createButtonWithFallback(null,null,title,128);
    agentButton.setCursor(handCrs);
    agentButton.setBounds(348,372,128,20);
    add(agentButton);
    agentLabel.setText("Nutzer als Benutzergruppen-Agent zuordnen:");
    agentLabel.setHorizontalAlignment(JLabel.LEFT);
    agentLabel.setLayout(null);
    agentLabel.setForeground(Color.black);
    agentLabel.setFont(textFnt);
    agentLabel.setBounds(12,372,320,36);
    add(agentLabel);
    
    // Moves the inherited close button to the bottom left, opposite the layout's other bottom
    // buttons.
    backButton.setLocation(12,467);
    
    /* Access functions over pin access */
    pinAccessLabel.setText("Verfügungen über Pin-Zugänge:");
    pinAccessLabel.setHorizontalAlignment(JLabel.LEFT);
    pinAccessLabel.setLayout(null);
    pinAccessLabel.setForeground(Color.black);
    pinAccessLabel.setFont(textFnt);
    pinAccessLabel.setBounds(12, 408, 320, 36);
    // The PIN access label and the verifiers label share the bounds at y 408 and start hidden;
    // onResize decides what is shown. The verifiers label is always kept hidden there.
    pinAccessLabel.setVisible(false);
    add(pinAccessLabel);
    
    /* Assigned verifiers */
    verifiersLabel.setText("Liste der Verfüger für diesen Zugang:");
    verifiersLabel.setHorizontalAlignment(JLabel.LEFT);
    verifiersLabel.setLayout(null);
    verifiersLabel.setForeground(Color.black);
    verifiersLabel.setFont(textFnt);
    verifiersLabel.setBounds(12, 408, 320, 36);
    verifiersLabel.setVisible(false);
    add(verifiersLabel);
    
    /* Button to open the pin access survey */
    title = "Verfügungen";
    pinAccessButton = buttonFactory.createButtonWithFallback(null,null,title,128);
    pinAccessButton.setCursor(handCrs);
    pinAccessButton.setVisible(false);
    pinAccessButton.setBounds(348,408,128,20);
    add(pinAccessButton);
    
    /* Assign external id */
    externalIdLabel.setText("Externe SecSign IDs zuordnen:");
    externalIdLabel.setHorizontalAlignment(JLabel.LEFT);
    externalIdLabel.setLayout(null);
    externalIdLabel.setForeground(Color.black);
    externalIdLabel.setFont(textFnt);
    externalIdLabel.setBounds(12, 444, 320, 36);
    // The external id item starts hidden and is shown in onResize only for type 1 accounts.
    externalIdLabel.setVisible(false);
    add(externalIdLabel);
    
    /* Button to open the external id assignment */
    title = "Externe SecSign IDs";
    externalIdButton = buttonFactory.createButtonWithFallback(null,null,title,128);
    externalIdButton.setCursor(handCrs);
    externalIdButton.setBounds(348,444,128,20);
    externalIdButton.setVisible(false);
    add(externalIdButton);
    
    /* delete user id */
    deleteLabel.setText("UserID löschen:");
    deleteLabel.setHorizontalAlignment(JLabel.LEFT);
    deleteLabel.setLayout(null);
    deleteLabel.setForeground(Color.black);
    deleteLabel.setFont(textFnt);
    deleteLabel.setBounds(12, 480, 320, 36);
    // Delete starts hidden, and no shown code ever makes it visible.
    deleteLabel.setVisible(false);
    add(deleteLabel);
    
    /* Button to delete the user id */
    title = "löschen";
    deleteButton = buttonFactory.createButtonWithFallback(null,null,title,128);
    deleteButton.setCursor(handCrs);
    deleteButton.setBounds(348,480,150,20);
    deleteButton.setVisible(false);
    add(deleteButton);
    
    /* Assign icon resolver */
    ResourceJar resolver = 
      getProcessMgr().getSignerContext().getResources();
    
    /* Assign icon resolver and status icons */
    arrowImage.setIconResolver   (resolver);
    arrowImage.setNormalIconPath ("gfx/pfeil.gif");
    
    /* Listener for buttons */
    ActionDispatcher ad = new ActionDispatcher();
    historyButton.addActionListener(ad);
    groupsButton.addActionListener(ad);
    personalDataButton.addActionListener(ad);
    activateButton.addActionListener(ad);
    accountsButton.addActionListener(ad);
    pinAccessButton.addActionListener(ad);
    deleteButton.addActionListener(ad);
    agentButton.addActionListener(ad);
    externalIdButton.addActionListener(ad);
  }
  
  /**
   * Update the label content after it is displayed
   */
  @Override
  public void onShow()
  {
    onResize();
  }
 
  /**
   * Reload the user id and update the labels
   */
  @Override
  public void onResize()
  {
    /* Run status request*/
    Cursor oldCrs = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    /* Get status */
    AppController ac = (AppController) getProcessMgr().getOwner();
    UserAdminPage con = getController();
    
    /* Reload user id with full list of references */
    int userId = con.getUserId().getId().intValue();
    UserIdResponse userIdResp = ac.fetchUserId(userId, true, true, true,true,true);
    if ( null != userIdResp && 0 == userIdResp.getStatusCode() )
    {
      /* Error free load */
      UserId userIdData = userIdResp.getUserId();
      con.selectUserId(userIdData);
    }
    UserId userId2 = con.getUserId();
    
    if ( null != userId2 )
    {
      /* Status value */
      if ( null != userId2.getUserStatus().getUserStatusTypeId() )
      {
        switch ( userId2.getUserStatus().getUserStatusTypeId().intValue() )
        {
          /* Only activate */
          case 0 :
            buttonFactory.applyTextButton(activateButton,"Account aktivieren", 128);
            activateButton.setEnabled(true);
            statusValueLabel.setText("Der Zugang ist NICHT aktiv.");
            break;
          /* Only deactivate */
          case 1 : 
            buttonFactory.applyTextButton(activateButton,"Account sperren", 128);
            statusValueLabel.setText("Der Zugang ist aktiv.");
            
            /* Button only active, when this account is not the login account */
            UserId currentUserId = getProcessMgr().getSecPkiClient().getUserId();
            // Stops the logged-in user from blocking their own account. With no current user, the
            // button stays enabled.
            activateButton.setEnabled
              (
                null == currentUserId ||
                currentUserId.getId().intValue() != userId2.getId().intValue()
              );
            break;
          /* Only activate */
          case 2 :
            buttonFactory.applyTextButton(activateButton,"Account entsperren", 128);
            activateButton.setEnabled(true);
            statusValueLabel.setText("Der Zugang ist gesperrt.");
            break;
          default :
            // Unknown status codes keep the previous button text.
            statusValueLabel.setText("Unbekannter Status des Zugangs."); 
        }
      }
      
      /* Pin access is only shown for X509 and mobile accounts */ 
      pinAccessLabel.setVisible(false);
      pinAccessButton.setVisible(false);
      verifiersLabel.setVisible(false);
      externalIdButton.setVisible(false);
      externalIdLabel.setVisible(false);
      
      Long type = userId2.getUserIdTypeId();
      
      /* Determine account display */
      if ( null == type )
      {
        Logger.error("userID type is null");
      }
      else
      {
        /* Get current tenant */
        String tenant = getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName();
        
        long typeVal = type.longValue();
        
        /* External SecSign IDs can only be assigned to X509 accounts */
        if ( typeVal == 1 )
        {
          externalIdButton.setVisible(true);
          externalIdLabel.setVisible(true);
        }
        
        if ( typeVal == 1 ||
             typeVal == 17 )
        {
          /* Show pin access item */
          pinAccessLabel.setVisible(true);
          pinAccessButton.setVisible(true);
          
          /* Title with account name */
          Person person = userId2.getPerson();
          String title = "Verwaltung des ";
          String name;
          if ( typeVal  == 1 )
          {
            title += "X509-Zertifikat-Zugangs '";
            name  = person.getFirstName() + " " + person.getLastName(); 
          }
          else
          {
            title += "mobilen Zugangs der SecSign ID '";
            name = getController().getExtAccountName();
          }
          title += name + "' für den Mandanten '"+tenant+"':";
          titleLabel.setText(title);
          
          /* Check also whether the person is assigned to other UserIDs */
          Long personId = person.getId();
          if ( null != personId )
          {
            int personIdInt = personId.intValue();
            Integer[] userIds = getController().getUserIdsForPerson(personIdInt);
            int userCount = null == userIds ? 0 : userIds.length;
            // A count of 1 means only this user id uses the person, so no notice is shown.
            // Example: ids {4,9} give "4, 9". The info label is never cleared, so earlier text can
            // remain.
            if ( userCount > 1 )
            {
              /* Collect all other user ids */
              String ids = "" + userIds[0];
              for ( int i = 1; i < userCount; i++ )
              {
                ids += ", " + userIds[i];
              }
              infoLabel.setText("Die Personendaten dieses Nutzers sind den UserIds " + ids + " zugeordnet.");
            }
          }
          
        }
        else if ( typeVal  == 4 )
        {
          /* Set the account name into the user id context */
          String account = userId2.getPin().getExtAccountName();
          // Stores the PIN account name in the controller's context so later screens can use it.
          getController().setAccount(account);

          /* PIN account */
          String title = "Verwaltung des Pin-Zugangs '" + account + "' für den Mandanten '"+tenant+"':";
          titleLabel.setText(title);
        }
      }
    }
    setCursor(oldCrs);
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
   * Open status history
   */
  final void openStatusHistory()
  {
    selectProcess("UserStatusHistorie");
  }
  
  /**
   * Open group access panel
   */
  final void openGroupAccess()
  {
    selectProcess("UserIdGroupAccess");
  }
  
  /**
   * Open group agents panel
   */
  final void openGroupAgents()
  {
    selectProcess("UserIdGroupAgents");
  }
  
  /**
   * Open edit person panel
   */
  final void openEditPerson()
  {
    selectProcess("EditPerson");
  }
  
  /**
   * Open status edit panel
   */
  final void openUserStatus()
  {
    selectProcess("UserStatus");
  }
  
  /**
   * Open accounts panel
   */
  final void openAccounts()
  {
    UserId userId = getController().getUserId();
    if ( null != userId )
    {
      Long type = userId.getUserIdTypeId();
      if ( null == type )
      {
        Logger.error("userID type is null");
      }
      else
      {
        long typeVal = type.longValue();
        // Types 1 and 17 open the certificate view and type 4 opens the account survey. Other
        // types do nothing.
        if ( typeVal == 1 ||
             typeVal == 17 )
        {
          selectProcess("UserIdUserCertificate");
        }
        else if ( typeVal == 4 )
        {
          selectProcess("UserIdAccountSurvey");
        }
      }
    }
  }  
  
  /**
   * Overwrite back action
   */
  @Override
  public void runBackAction()
  {
    /* In group members mode go back to userGroupMembers panel */
    if ( groupMembersMode )
    {
      getProcessMgr().getOwner().findScreen("mandant").display("UserGroupMembers");
    }
    else
    {
      /* Return to the survey only when the last search found more than one entry */
      if ( null != getController().consumeCachedStatus() )
      {
        if ( getController().consumeCachedStatus().getPersonCerts().size() == 1 )
        {
          selectProcess("UserIdSearch");
        }
        else
        {
          selectProcess("UserIdSurvey");
        }
      }
      else
      {
        selectProcess("UserIdSearch");
      }
    }
  }
  
  /**
   * Open pin access panel
   */
  final void openPinAccess()
  {
    selectProcess("UserIdPinAccessSurvey");
  }
  
  /**
   * Delete user id controlled by message dialog
   */
  final void deleteUserId()
  {
    UserId userId = getController().getUserId();
    MessageDialog dlg = new MessageDialog((Frame) 
       getWindow(), 
       "Benutzer löschen", 
       "Sollen die UserID "+userId.getId() + ", sowie alle anderen Objekte, " + 
       "die eine Referenz darauf haben, tatsächlich gelöscht werden?",
       null, 
       null,
       true);
    dlg.setVisible(true);
    if ( dlg.isConfirmed() )
    {
      getController().deleteUserId(userId);
    }
  }
  
  /**
   * Call to open assignment survey of external secsign ids
   */
  final void openExtSecSignId()
  {
    selectProcess("UserIdExtSecSignID");
  }
  
  /**
   * Listener for all button actions
   */
  class ActionDispatcher implements ActionListener
  {
    /**
     * Action performed
     * @param e
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
      Object src = e.getSource();
      if ( src == historyButton  )
      {
        openStatusHistory();
      }
      else if ( src == groupsButton )
      {
        openGroupAccess();
      }
      else if ( src == agentButton )
      {
        openGroupAgents();
      }
      else if ( src == personalDataButton )
      {
        openEditPerson();
      }
      else if ( src == activateButton )
      {
        openUserStatus();
      }
      else if ( src == accountsButton )
      {
        openAccounts();
      }
      else if ( src == pinAccessButton )
      {
        openPinAccess();
      }
      else if ( src == deleteButton )
      {
        deleteUserId();
      }
      else if ( src == externalIdButton )
      {
        openExtSecSignId();
      }
    }
  }
}
