/*
 * Edits the name and description of a DataItem treated as a data access right, as one page of the
 * admin flow. onOpen lays out a fixed-position form. onShow takes the current item from the
 * controller's import model and fills the fields. The save button validates through isNextEnabled,
 * then hands the write to a background thread. The holder and dataItem fields are only set in
 * onShow, so onShow has to run before any validation or save reads them.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

import welroren.workflow.bo.DataItem;

public class AccessRightEditPage extends BottomButtonsLayout {

  /**
   * Import model supplied by the controller in onShow; its flag decides whether saving first needs
   * a confirmation dialog.
   */
  private DataItemHolder holder;
  /**
   * Item shown and edited by this page; the save thread writes the field text back into this same
   * object before sending it.
   */
  private DataItem dataItem;
  JTextField objectField = new JTextField();
  JTextField descriptionField = new JTextField();
  IconButton saveButton = new IconButton();
  JLabel objectLabel = new JLabel();
  JLabel descriptionLabel = new JLabel();
  JLabel titleLabel = new JLabel();
  ImageLabel arrowIcon = new ImageLabel();

  @Override
  public void onOpen() {
    super.onOpen();
    // construction part
    setLayout(null);
    setBackground(new Color(0xf1f5f5));
    setSize(630, 507);
    add(objectField);
    objectField.setBounds(108, 72, 500, 24);
    add(descriptionField);
    descriptionField.setBounds(108, 108, 500, 24);

    saveButton.setText("Speichern");
    saveButton.setActionCommand("Speichern");
    saveButton.setContentAreaFilled(true);
    saveButton.setOpaque(true);
    saveButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    add(saveButton);
    saveButton.setBackground(Color.lightGray);
    saveButton.setBounds(528, 468, 80, 16);

    objectLabel.setText("Objekt:");
    add(objectLabel);
    objectLabel.setForeground(Color.black);
    objectLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    objectLabel.setBounds(15, 72, 80, 24);
    descriptionLabel.setText("Beschreibung:");
    add(descriptionLabel);
    descriptionLabel.setForeground(Color.black);
    descriptionLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    descriptionLabel.setBounds(15, 108, 80, 24);
    titleLabel.setText("Legen Sie einen neues Datanzugriffsrecht an:");
    add(titleLabel);
    titleLabel.setForeground(Color.black);
    titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    titleLabel.setBounds(15, 30, 500, 24);
    add(arrowIcon);
    arrowIcon.setBounds(0, 36, 13, 11);

    // The arrow and both save-button icons come from the client's resource resolver, so the
    // process manager and its client must be reachable when the page opens.
    arrowIcon.setIconResolver(getProcessMgr().getSecPkiClient().getResources());
    arrowIcon.setNormalIconPath("gfx/pfeil.gif");

    saveButton.setResolver(getProcessMgr().getSecPkiClient().getResources());
    saveButton.setIconKey("gfx/b_speichern_off.gif");
    saveButton.setRolloverKey("gfx/b_speichern_on.gif");

    SaveButtonListener saveListener = new SaveButtonListener();
    saveButton.addActionListener(saveListener);
  }

  @Override
  public void onShow() {
    // Reloaded on every show, so the fields reflect the holder's current item rather than the one
    // from an earlier visit.
    holder = getController().getImportModel();
    this.dataItem = holder.getDataItem();
    objectField.setText(this.dataItem.getName());
    descriptionField.setText(this.dataItem.getDescription());
    // A null id marks an item that has not been stored yet, and the title switches between the
    // create wording and the detail wording on that basis.
    if (this.dataItem.getId() == null) {
      titleLabel.setText("Legen Sie ein neues Datanzugriffrecht an:");
    } else {
      titleLabel.setText("Detaildaten des Datenzugriffsrechts:");
    }
    objectField.requestFocus();
  }

  @Override
  public boolean isNextEnabled() {
    // The description is checked before the object, so when both are empty the check stops at the
    // description.
    if (!checkNotEmpty(descriptionField.getText(),
        "die Beschreibung eines Datenzugriffsrechts")) {
      return false;
    }
    if (!checkNotEmpty(objectField.getText(),
        "das Objekt, auf das Zugriff gew\u00e4hrt wird")) {
      return false;
    }

    // When the holder's flag is set, the result is the user's answer to the confirmation dialog;
    // cancelling returns false and no save thread is started.
    if (holder.getFlag()) {
      String title = "Datenzugriffsrecht \u00e4ndern";
      String msg = "Dieses Datenzugriffsrecht ist in Verwendung. Wollen Sie es wirklich \u00e4ndern?";
      MessageDialog msgDialog = new MessageDialog(
          (java.awt.Frame) getWindow(), title, msg, null, null,
          true);
      msgDialog.setVisible(true);
      return msgDialog.isConfirmed();
    }
    return true;
  }

  public SecPKIAdminPages getController() {
    return (SecPKIAdminPages) super.getProcessMgr();
  }

  /**
   * Validation and any confirmation dialog run on the calling thread; only after they pass does
   * the save move to a separate thread.
   */
  final void onSaveClicked(ActionEvent e) {
    // if we have the user reaction
    if (isNextEnabled()) {
      SaveAccessRightThread saveThread = new SaveAccessRightThread();
      saveThread.setPriority(Thread.NORM_PRIORITY);
      saveThread.start();
    }
  }

  class SaveAccessRightThread extends Thread {
    @Override
    public void run() {
      // The wait cursor and the disabled save and back buttons last for the whole request and are
      // restored once it returns.
      Cursor previousCursor = getCursor();
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      saveButton.setEnabled(false);
      getBackButton().setEnabled(false);

      // The field text is written into the item loaded in onShow just before it is sent.
      dataItem.setName(objectField.getText());
      dataItem.setDescription(descriptionField.getText());
      if (dataItem.getId() == null) {
        getController().sendDataItemSave(dataItem);
      } else {
        getController().sendDataItemDelete(dataItem);
      }
      saveButton.setEnabled(true);
      getBackButton().setEnabled(true);
      // Once the request returns, the flow moves on to the ImportDataItemList process.
      selectProcess("ImportDataItemList");
      setCursor(previousCursor);
    }
  }

  class SaveButtonListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Only events whose source is the save button start a save.
      if (e.getSource() == saveButton) {
        onSaveClicked(e);
      }
    }
  }

}
