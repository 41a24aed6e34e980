/*
 * Passes each click on the delete button to UserCertificatePanel.deleteCertificate, which asks for
 * confirmation before clearing the certificate.
 */
package welroren.secsignersigg;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DeleteCertificateListener implements ActionListener {
   
   private UserCertificatePanel page;
   
   DeleteCertificateListener(UserCertificatePanel page) {
      this.page = page;
   }
   
   @Override
   public void actionPerformed(ActionEvent e) {
      page.deleteCertificate(e);
   }
}
