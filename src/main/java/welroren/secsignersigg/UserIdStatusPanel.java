/*
 * Locks, unlocks or activates the user id held by the admin service. onOpen builds three action
 * buttons on identical bounds, all hidden and disabled. onShow reads the selected user id's status
 * type and shows exactly one button for type 1, 2 or 0, fills the header from the id type, and
 * prefills the comment with the action, the acting user and the current time. A button click
 * dispatches to lockAccount, unlockAccount or activateAccount. Each of these revalidates through
 * isNextEnabled and then starts a thread that writes the new status with the comment. Lock writes
 * status 2; unlock and activate write status 1. The thread then reselects the id and opens
 * "UserIdMenu".
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import welroren.user.bo.Person;
import welroren.user.bo.UserId;

public class UserIdStatusPanel extends BottomButtonsLayout {

  /**
   * Formats the current time as day.month.year hours:minutes for the end of the prefilled comment.
   */
  SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

  IconButton lockButton = new IconButton();

  JLabel headerLabel = new JLabel();

  ImageLabel headerArrow = new ImageLabel();

  JLabel reasonLabel = new JLabel();

  IconButton unlockButton = new IconButton();

  IconButton activateButton = new IconButton();

  JLabel reasonTitleLabel = new JLabel();

  ImageLabel reasonArrow = new ImageLabel();

  JPanel reasonPanel = new JPanel();

  JTextArea reasonArea = new JTextArea();

  /**
   * The read-only area shows the stored status description; it is visible only for status type 2.
   */
  JScrollPane reasonScroll = new JScrollPane(reasonArea,
      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
      JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

  JPanel commentPanel = new JPanel();

  JTextArea commentArea = new JTextArea();

  /**
   * Its text is checked for content and then sent as the comment of the status update.
   */
  JScrollPane commentScroll = new JScrollPane(commentArea,
      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
      JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

  public UserIdStatusPanel() {
    super();
  }

  @Override
  public void onOpen()
  {
    super.onOpen();

    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(630, 507);

    // The client handler's ComponentFactory styles the three text buttons the same way.
    ComponentFactory f=getProcessMgr().getSecPkiClient().getHandler();
    f.applyTextButton(lockButton,"Account sperren",128);
    lockButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    lockButton.setEnabled(false);
    this.add(lockButton);
    // All three buttons share these bounds and start hidden; onShow reveals only the one that
    // matches the status.
    lockButton.setBounds(468, 467, 150, 24);
    lockButton.setVisible(false);

    headerLabel.setText("Sperrung des Kundenzugangs:");
    this.add(headerLabel);
    headerLabel.setForeground(Color.black);
    headerLabel.setFont(new Font("Dialog", 1, 12));
    headerLabel.setBounds(15, 30, 580, 24);

    this.add(headerArrow);
    headerArrow.setBounds(0, 36, 13, 11);

    reasonLabel.setText("Bitte erfassen Sie den Sperrgrund:");
    this.add(reasonLabel);
    reasonLabel.setForeground(Color.black);
    reasonLabel.setFont(new Font("Dialog", 0, 12));
    reasonLabel.setBounds(15, 60, 300, 24);

    f.applyTextButton(unlockButton,"Account entsperren",128);
    unlockButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    unlockButton.setEnabled(false);
    this.add(unlockButton);
    unlockButton.setBounds(468, 467, 150, 24);
    unlockButton.setVisible(false);

    f.applyTextButton(activateButton,"Account aktivieren",128);
    activateButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    activateButton.setEnabled(false);
    this.add(activateButton);
    activateButton.setBounds(468, 467, 150, 24);
    activateButton.setVisible(false);

    reasonTitleLabel.setText("Sperrgrund des Kundenzugangs:");
    this.add(reasonTitleLabel);
    reasonTitleLabel.setForeground(Color.black);
    reasonTitleLabel.setFont(new Font("Dialog", 1, 12));
    reasonTitleLabel.setBounds(15, 264, 580, 24);
    reasonTitleLabel.setVisible(false);

    this.add(reasonArrow);
    reasonArrow.setBounds(0, 270, 13, 11);
    reasonArrow.setVisible(false);

    reasonPanel.setLayout(null);
    this.add(reasonPanel);
    reasonPanel.setBackground(new Color(204, 204, 204));
    reasonPanel.setBounds(15, 288, 600, 168);

    reasonArea.setEditable(false);
    reasonScroll.setBounds(1, 1, 598, 166);
    reasonPanel.add(reasonScroll);

    commentPanel.setLayout(null);
    commentPanel.setBackground(new Color(204, 204, 204));
    // The comment panel sits under reasonLabel, and the reason panel further down at y 288 below
    // reasonTitleLabel.
    commentPanel.setBounds(15, 84, 600, 168);

    commentScroll.setBounds(1, 1, 598, 166);
    commentPanel.add(commentScroll);
    this.add(commentPanel);

    reasonArrow.setIconResolver(getProcessMgr().getSignerContext().getResources());
    reasonArrow.setNormalIconPath("gfx/pfeil.gif");


    headerArrow.setIconResolver(getProcessMgr().getSignerContext().getResources());
    headerArrow.setNormalIconPath("gfx/pfeil.gif");

    StatusButtonListener actionListener = new StatusButtonListener();
    lockButton.addActionListener(actionListener);
    unlockButton.addActionListener(actionListener);
    activateButton.addActionListener(actionListener);
  }

  @Override
  public void onShow() {
    // If there is no user id or no status type, only the focus request runs, and the buttons keep
    // the state left by onOpen or the previous show.
    UserId uId = getAdminService().getUserId();
    if (uId != null
        && uId.getUserStatus().getUserStatusTypeId() != null) {
      Long userIdTypeIdLong=uId.getUserIdTypeId();
      // A missing id type returns early, before any button is changed or the comment is prefilled.
      if (null == userIdTypeIdLong){
        Logger.logInfo("userID type is null");
        commentArea.requestFocus();
        return;
      }
      long userIdTypeId=userIdTypeIdLong.longValue();
      // Stays "Änderung" when the status type is none of 0, 1 or 2; then no button changes but the
      // comment is still prefilled with this word.
      String action = "Änderung";
      switch (uId.getUserStatus().getUserStatusTypeId().intValue()) {
        case 1:
          lockButton.setEnabled(true);
          lockButton.setVisible(true);
          unlockButton.setEnabled(false);
          unlockButton.setVisible(false);
          activateButton.setEnabled(false);
          activateButton.setVisible(false);
          reasonTitleLabel.setVisible(false);
          reasonArea.setVisible(false);
          reasonArrow.setVisible(false);
          reasonPanel.setVisible(false);
          reasonLabel.setText("Bitte erfassen Sie den Sperrgrund:");
          String tenantDisplayName = getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName();
          // Type 1 names the access by the person's first and last name and type 17 by the admin
          // service's external account name. Type 4 uses the PIN's external account name. Any
          // other type leaves the header text unchanged.
          if (userIdTypeId == 1 || userIdTypeId == 17) {
            String accessText = (userIdTypeId == 1 ? "X509-Zertifikat-Zugangs '" : "mobilen Zugangs der SecSign ID '");
            String local = userIdTypeId == 1 ? (uId.getPerson().getFirstName() + " "
                  + uId.getPerson().getLastName()) : getAdminService().getExtAccountName();
            this.headerLabel.setText("Sperrung des " + accessText + local
                + "' für den Mandanten '" + tenantDisplayName + "':");
          } else if (userIdTypeId == 4) {
            this.headerLabel.setText("Sperrung des Pin-Zugangs '"
                + uId.getPin().getExtAccountName()
                + "' für den Mandanten '" + tenantDisplayName + "':");
          }
          action = "Sperrung";
          break;
        case 2:
          lockButton.setEnabled(false);
          lockButton.setVisible(false);
          unlockButton.setEnabled(true);
          unlockButton.setVisible(true);
          activateButton.setEnabled(false);
          activateButton.setVisible(false);
          reasonTitleLabel.setVisible(true);
          reasonArea.setVisible(true);
          reasonArrow.setVisible(true);
          reasonPanel.setVisible(true);
          // Any exception while reading the stored description is ignored, so the area may keep
          // the text from an earlier show.
          try {
            reasonArea.setText(uId.getUserStatus().getStatusDescription());
          } catch (Exception ignore) {
          }
          reasonLabel.setText("Bitte erfassen Sie den Entsperrgrund:");
          tenantDisplayName = getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName();
          if (userIdTypeId == 1 || userIdTypeId == 17) {
            String accessText = (userIdTypeId == 1 ? "X509-Zertifikat-Zugangs '" : "mobilen Zugangs der SecSign ID '");
            String local = userIdTypeId == 1 ? (uId.getPerson().getFirstName() + " "
                  + uId.getPerson().getLastName()) : getAdminService().getExtAccountName();
            this.headerLabel.setText("Entsperrung des " + accessText + local
                + "' für den Mandanten '" + tenantDisplayName + "':");
          } else if (userIdTypeId == 4) {
            this.headerLabel.setText("Entsperrung des Pin-Zugangs '"
                + uId.getPin().getExtAccountName()
                + "' für den Mandanten '" + tenantDisplayName + "':");
          }
          action = "Entsperrung";
          break;
        case 0:
          lockButton.setEnabled(false);
          lockButton.setVisible(false);
          unlockButton.setEnabled(false);
          unlockButton.setVisible(false);
          activateButton.setEnabled(true);
          activateButton.setVisible(true);
          reasonTitleLabel.setVisible(false);
          reasonArea.setVisible(false);
          reasonArrow.setVisible(false);
          reasonPanel.setVisible(false);
          reasonLabel.setText("Bitte erfassen Sie den Aktivierungsgrund:");
          tenantDisplayName = getProcessMgr().getSecPkiClient().getSecCom().getOrgShortName();
          // Unlike the lock and unlock cases, activation names both type 1 and type 17 by the
          // person's first and last name.
          if (userIdTypeId == 1 || userIdTypeId == 17) {
            String authType = (userIdTypeId == 1 ? "X509-Zertifikat-" : "mobilen ");
            this.headerLabel.setText("Aktivierung des " + authType + "Zugangs '"
                + (uId.getPerson().getFirstName() + " "
                + uId.getPerson().getLastName())
                + "' für den Mandanten '" + tenantDisplayName + "':");
          } else if (userIdTypeId == 4) {
            this.headerLabel.setText("Aktivierung des Pin-Zugangs '"
                + uId.getPin().getExtAccountName()
                + "' für den Mandanten '" + tenantDisplayName + "':");
          }
          action = "Aktivierung";
          break;
        }
        // The acting user is the client's own user id, not the user id being edited.
        UserId aUser = getAdminService().getSecPkiClient().getUserId();
        if (null != aUser) {
          Person aPerson = aUser.getPerson();
          // With no person the name is null. A name shorter than 2 characters, such as the single
          // space from two empty name parts, also falls back to the id-only form, e.g. "den
          // Benutzer mit der UserID 42".
          String aUserName = (null == aPerson ) ? null : (aPerson.getFirstName() + " " + aPerson.getLastName());
          aUserName = null != aUserName && aUserName.length() >= 2
              ? (aUserName + " (UserID: " + aUser.getId() + ")")
              : ("den Benutzer mit der UserID " +  aUser.getId());
          // Yields text like "Sperrung durch <first> <last> (UserID: 42) " followed by the
          // formatted time. The comment can be edited before sending.
          commentArea
              .setText(action + " durch " + aUserName + " " + dateFormat.format(new Date()));
        }
      }
      commentArea.requestFocus();
  }

  @Override
  public boolean isNextEnabled() {
    // Returns true only for status types 0, 1 and 2 with a non-empty comment and a confirmed
    // dialog. No user id, no status type or any other type gives false.
    UserId uId = getAdminService().getUserId();
    if (uId != null
        && uId.getUserStatus().getUserStatusTypeId() != null) {
      switch (uId.getUserStatus().getUserStatusTypeId().intValue()) {
        case 1:
          if (!checkNotEmpty(commentArea.getText(), "den Sperrgrund"))
            return false;
          MessageDialog md = new MessageDialog((java.awt.Frame)getWindow(),
              "Zugang sperren", "Soll der Zugang wirklich gesperrt werden?",
              null, null, true);
          md.setVisible(true);
          return md.isConfirmed();
        case 2:
          if (!checkNotEmpty(commentArea.getText(), "den Entsperrgrund"))
            return false;
          MessageDialog md2 = new MessageDialog((java.awt.Frame)getWindow(),
              "Zugang entsperren", "Soll der Zugang wirklich entsperrt werden?",
              null, null, true);
          md2.setVisible(true);
          return md2.isConfirmed();
        case 0:
          if (!checkNotEmpty(commentArea.getText(), "den Aktivierungsgrund"))
            return false;
          MessageDialog md3 = new MessageDialog((java.awt.Frame)getWindow(),
              "Zugang aktivieren", "Soll der Zugang wirklich aktiviert werden?",
              null, null, true);
          md3.setVisible(true);
          return md3.isConfirmed();
        }
    }
    return false;
  }

  public UserAdminPage getAdminService() {
    return (UserAdminPage) super.getProcessMgr();
  }

  /**
   * Validation and its modal dialogs finish on the calling thread before the update thread starts.
   */
  final void lockAccount() {
    if (isNextEnabled()) {
      new LockThread().start();
    }
  }

  final void unlockAccount() {
    // unlocking sets the same status as activation
    activateAccount();
  }

  final void activateAccount() {
    if (isNextEnabled()) {
      new ActivateThread().start();
    }
  }

  /**
   * Copies only the id into a fresh UserId, writes status 2 with the current comment text, and
   * reselects that id before switching to "UserIdMenu". The update's result is not checked, and
   * the cursor is restored to what it was before.
   */
  class LockThread extends Thread {
    @Override
    public void run() {
      Cursor oldCursor = getCursor();
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      UserId uId = new UserId();
      uId.setUserIdId(getAdminService().getUserId().getId());
      getAdminService().updateUserStatus(uId.getId().intValue(), 2,
          commentArea.getText());
      getAdminService().selectUserId(uId);
      selectProcess("UserIdMenu");
      setCursor(oldCursor);
    }
  }

  /**
   * Same sequence as LockThread but writes status 1, so activation and unlocking end in the same
   * status.
   */
  class ActivateThread extends Thread {
    @Override
    public void run() {
      Cursor oldCursor = getCursor();
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      UserId uId = new UserId();
      uId.setUserIdId(getAdminService().getUserId().getId());
      getAdminService().updateUserStatus(uId.getId().intValue(), 1,
          commentArea.getText());
      getAdminService().selectUserId(uId);
      selectProcess("UserIdMenu");
      setCursor(oldCursor);
    }
  }

  /**
   * One listener is shared by the three buttons and dispatches by event source; only the visible,
   * enabled button can fire.
   */
  class StatusButtonListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (source == lockButton)
        lockAccount();
      else if (source == unlockButton)
        unlockAccount();
      else if (source == activateButton)
        activateAccount();
    }
  }
}
