/*
 * Passes each click on the read-from-file button to UserCertificatePanel.readCertificateFromFile,
 * which stores the chosen certificate and then reloads the panel.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReadCertificateFileListener implements ActionListener {
   
   private UserCertificatePanel page;
   
   ReadCertificateFileListener(UserCertificatePanel page) {
      this.page = page;
   }
   
   @Override
   public void actionPerformed(ActionEvent e) {
      page.readCertificateFromFile(e);
   }
}
