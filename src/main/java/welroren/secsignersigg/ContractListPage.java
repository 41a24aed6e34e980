/*
 * Shows the contracts stored on the import medium chosen on the search page. onOpen builds a
 * fixed-position layout once. Each onShow or onResize installs a fresh, empty ImportTableModel and
 * starts a ContractLoadThread. That thread reads the selected medium from the
 * ImportMediumController and fetches its contracts through searchContracts. It then posts the
 * label, table and cursor updates back to the event thread.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import welroren.secpki.bo.ImportCont;
import welroren.secpki.bo.ImportMedium;

public class ContractListPage extends BottomButtonsLayout {

  private JLabel mediumLabel = new JLabel();
  private JLabel statusLabel = new JLabel();
  private ImageLabel arrowIcon = new ImageLabel();
  private JScrollPane resultScroll = new JScrollPane();
  private JTable contTable = new JTable();;
  private ImportTableModel tableModel;

  public void onOpen() {
    super.onOpen();
    buildLayout();
  }

  /**
   * With a null layout every component needs explicit bounds, and resources are read through the
   * process manager, so setProcessMgr has to be called before onOpen.
   */
  private final void buildLayout() {
    setLayout(null);
    setBackground(new Color(241, 245, 245));
    setSize(630, 507);
    mediumLabel.setToolTipText("");
    mediumLabel.setVerifyInputWhenFocusTarget(true);
    mediumLabel.setText("..");
    resultScroll.setBounds(new Rectangle(15, 70, 595, 386));
    this.add(mediumLabel);
    mediumLabel.setForeground(Color.black);
    mediumLabel.setFont(new Font("Dialog", Font.BOLD, 12));
    mediumLabel.setBounds(15, 30, 400, 24);
    statusLabel.setText("Es wurden noch keine Dokumente gesucht.");
    statusLabel.setForeground(Color.black);
    statusLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
    statusLabel.setBounds(new Rectangle(133, 462, 400, 24));
    this.add(arrowIcon);
    arrowIcon.setBounds(0, 36, 13, 11);
    this.add(resultScroll, null);
    this.add(statusLabel);
    resultScroll.getViewport().add(contTable, null);
    ResourceJar resJar = getProcessMgr().getSecPkiClient().getResources();    
    arrowIcon.setIconResolver(resJar);
    arrowIcon.setNormalIconPath("gfx/pfeil.gif");
  }

  public void onShow() {
    onResize();
  }

  public void onResize() {
    // A new model per call clears the previous rows at once, and every resize triggers another
    // remote load.
    tableModel = new ImportTableModel();
    contTable.setModel(tableModel);
    new ContractLoadThread().start();
  }

  public ImportMediumController getSearchData() {
    return (ImportMediumController) super.getProcessMgr();
  }
  
  class ContractLoadThread extends Thread {
    public void run() {
      
      // Runs off the event thread because searchContracts calls the remote API; the cursor,
      // labels and table are updated on the event thread.
      SwingUtilities.invokeLater(() -> {
        ContractListPage.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));      
        statusLabel.setText("Es werden die Information über importierte Akten gelesen.");
      });
      
      ImportMediumController ctrl = getSearchData();
      // The selection is stored by the search page's isNextEnabled; a null medium here would throw
      // on getImpMediumName.
      ImportMedium medium = ctrl.getSelectedMedium();
      SwingUtilities.invokeLater(() -> mediumLabel.setText("Import-Medium " + medium.getImpMediumName()));
      ImportCont conts[] = ctrl.searchContracts(medium.getId().intValue());
      
      SwingUtilities.invokeLater(() -> {
        // searchContracts returns null after it has already shown an error, and an empty array
        // when the response lists none; an empty result therefore gets the plural message with a
        // count of 0.
        if (null != conts) {
          tableModel.setContents(conts);
          String statusMsg = null;
          if (conts.length == 1) {
            statusMsg = "Es wurde eine Akte auf dem Import-Medium gefunden.";
          }
          else {
            statusMsg = "Es wurden " + conts.length + " Akten auf dem Import-Medium gefunden.";
          }
          statusLabel.setText(statusMsg);
        }
        else {
          statusLabel.setText("Es wurden keine Akten auf dem Import-Medium gefunden.");
        }      
      
        // The cursor reset sits in the same event-thread task as the label update, so it runs in
        // both branches.
        ContractListPage.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      });
      
    }
  }

}
