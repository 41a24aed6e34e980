/*
 * Forwards every change event of the encryption radio button to
 * UserCertificatePanel.onEncryptionSelected, which decides whether a reload is needed.
 */
package welroren.secsignersigg;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class EncryptionSelectListener implements ChangeListener {
   
   private UserCertificatePanel page;
   
   EncryptionSelectListener(UserCertificatePanel page) {
      this.page = page;
   }
   
   @Override
   public void stateChanged(ChangeEvent e) {
      page.onEncryptionSelected(e);
   }
}
