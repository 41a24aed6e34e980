/*
 * Forwards every change event of the signature radio button to
 * UserCertificatePanel.onSignatureSelected, which decides whether a reload is needed.
 */
package welroren.secsignersigg;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class SignatureSelectListener implements ChangeListener {
   
   private UserCertificatePanel page;
   
   SignatureSelectListener(UserCertificatePanel page) {
      this.page = page;
   }
   
   @Override
   public void stateChanged(ChangeEvent e) {
      page.onSignatureSelected(e);
   }
}
