/*
 * A wizard page that shows a user group's data item rights as a checkbox table. onOpen builds the
 * page with fixed pixel bounds, and onShow refills the table from the RightsController for the
 * current group. onSave hands the checked and unchecked rows back to that controller, saves, and
 * then refills the table.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;

import welroren.workflow.bo.DataItemAccess;

/**
 * Shows the data item rights of the selected user group; the rights left unchecked are removed
 * when saving.
 */
public class UserGroupDataAccessPage extends WizardPanel {

  JLabel titleLabel = new JLabel();
  SelectableTable accessTable = new SelectableTable("listOfDataItemAccesses");
  JButton saveButton = new JButton();

  @Override
  public void onOpen() {
    super.onOpen();
    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(514, 500);

    titleLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    titleLabel.setBounds(15, 40, 490, 24);
    add(titleLabel);

    try {
      // A load failure is only logged, and the page still opens with the table in place.
      accessTable.load(getProcessMgr().getSecPkiClient().getOptions(), DataItemAccess.class, (Frame) getWindow(), true);
    } catch (SecSignerException e) {
      Logger.logException(e);
    }
    accessTable.setCheckEnabled(true);
    accessTable.setBounds(15, 80, 480, 280);
    add(accessTable);

    saveButton.setText("Speichern");
    saveButton.setBounds(15, 370, 120, 24);
    saveButton.addActionListener(this::onSave);
    add(saveButton);
  }

  public RightsController getController() {
    return (RightsController) super.getProcessMgr();
  }

  @Override
  public void onShow() {
    titleLabel.setText("Dateneinträge der Benutzergruppe '" + getController().getUserGroup().getName() + "':");
    accessTable.clear();
    List<DataItemAccess> accesses = getController().loadDataItemAccesses(getController().getUserGroup().getId().intValue());
    if (null != accesses) {
      accessTable.addObjects(accesses);
      // Every right starts checked, so the rows the user unchecks are the ones onSave passes on as
      // updates.
      accessTable.checkAll();
    }
  }

  final void onSave(ActionEvent e) {
    getController().setDataItemAccesses(accessTable.getCheckedRows());
    getController().setDataItemAccessUpdates(accessTable.getUncheckedRows());
    getController().saveDataItemAccesses();
    // Calling onShow reloads the rights from the controller, so the table shows what the save left
    // behind.
    onShow();
  }
}
